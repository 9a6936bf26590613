/*
 * Shows a playlist of audio tracks defined in resource arrays and drives a bound AudioService
 * through start intents and direct calls, reflecting playback state in the list, seek bar and
 * transport buttons. When the tracks can be expanded, onCreate asks Audio289679_PlaylistManager to
 * load a saved copy, and that manager's broadcasts later replace `playlist` and hand it to the
 * service; otherwise the playlist is built directly. onStart binds AudioService and
 * AudioCacheService and registers the broadcast receivers, and onStop undoes each of these.
 * Shuffle and repeat choices are kept in a named SharedPreferences file and applied to both the
 * local and the service playlist. Context-menu actions pass through write-settings and storage
 * permission checks before starting SetRingtoneService, and the track-info dialogs fetch details
 * with background tasks.
 */
package com.cymelia.gsdcysdvcytccft;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio289679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent named
	 * "material" can be reached from this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private static boolean enabled = true;

	// UI related members
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row in savePlaylistState and to scroll back to it in
	 * refreshAdapter.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the swatch's vibrant colour in onToolbarSwatchReady and painted behind the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; it stays null when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
	 * the refresh item once it is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the menu; it is true only for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it in once.
	 */
	int appNameResId = -1;

	/**
	 * True while the track-info dialog is open; its OK button and cancel clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Together with pendingRequestTrack, this remembers which set-as-sound action
	 * (REQUEST_SET_AS_*) and which track are waiting on a permission answer; -1 means nothing is
	 * pending. The type also serves as the permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track index for the pending request; -1 when none.
	 */
	private int pendingRequestTrack = -1;

	// Service related members
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The activity's playlist. When it matches the service's playlist, onServiceConnected replaces
	 * it with the service's own instance, so both sides then share one object and its current
	 * index.
	 */
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Reused so that a new message replaces the one on screen instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Start values only; applyThemeColors overwrites activeColor and inactiveColor from the theme
	 * or the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Set once cacheConnection connects; each cache action calls it directly when it is set and
	 * otherwise falls back to an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheObserver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * A running cache sync task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * These flags decide which context-menu entries are added and whether selecting one does
	 * anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Each REQUEST_SET_AS_* value is used as both a pendingRequestType and the request code for
	 * the storage permission, so onRequestPermissionsResult can map a result back to the sound
	 * type.
	 */
	private static final int REQUEST_SET_AS_RINGTONE = 1;
	private static final int REQUEST_SET_AS_NOTIFICATION = 2;
	private static final int REQUEST_SET_AS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * request when this code returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Reads the repeat mode from the "REPEAT_MODE" key of the named preferences file. Because the
	 * default is OFF's name, a missing key yields OFF; a stored name must be one of the RepeatMode
	 * constants or valueOf throws IllegalArgumentException. The playlist, then the service, then
	 * OFF are consulted only if no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// Do we have it in SharedPreferences?
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (settings != null)
		{
			String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		// If not, get it from the playlist
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				// If not, get it from the audioService
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				// If that's not set, return the default repeat mode
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL; a stored
	 * name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// Do we have it in SharedPreferences?
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (settings != null)
		{
			String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		// If not, get it from the playlist
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// If not, get it from the audioService
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				// If that's not set, return the default shuffle mode
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * True only when the service and the playlist both exist and `playlist.matches` the service's
	 * playlist. Playback state is not checked, so a paused or stopped service holding a matching
	 * playlist still counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			playing = playlist.matches(audioServicePlaylist);
		}

		return playing;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences (getPreferences,
	 * not the named file used for modes). RecyclerView.NO_POSITION (-1), which is returned when no
	 * row is fully visible, is saved as 0. Nothing is written before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences settings = getPreferences(0);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The playback state and current index are written only when a playlist
						// exists; the scroll index is always written.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the preferences
	 * file, in that order, so the next getRepeatMode call reads the new value. Menu callers pass
	 * null and get no toast; the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Update the repeat mode in SharedPreferences
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
	 * when the mode is SHUFFLE, then repaints the indicator and stores the mode under
	 * "PLAYLIST_MODE". Switching back to SEQUENTIAL only changes the mode field here; no
	 * reordering happens in this method.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		else
		{
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when hasSameOrder reports an order
				// different from the local playlist; with no local playlist it is always shuffled.
				boolean shuffleServicePlaylist = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (shuffleServicePlaylist)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		// Update the shuffle or sequential mode in SharedPreferences
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Builds a fresh playlist description with the PlaylistExpander (path, AUTOMATIC source, the
	 * stored modes and this class name) and stores it as the manager's current playlist before
	 * starting the EXPAND action, so the manager works on that object. The resource array IDs tell
	 * it where the tracks come from, and SAVE_AFTER_EXPANDING asks it to save the result to the
	 * same json file that loadPlaylist reads. The refresh spinner starts here and is hidden on
	 * PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289679_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289679/playlist_772900_703316_289679";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio289679_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289679_track_files);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289679_track_titles);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289679_track_descriptions);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289679_track_types);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289679_playlist.json");
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Settings.System.canWrite only exists from API 23 (M); on older versions this returns true
	 * without any check.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Records the pending action, then asks the user before opening the system write-settings
	 * screen for this package. The answer arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which continues with ensureStoragePermission. Declining or
	 * cancelling clears the pending action so a later result cannot act on it.
	 */
	private void requestWriteSettingsPermission(int type, int track)
	{
		pendingRequestType = type;
		pendingRequestTrack = track;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								myIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
								startActivityForResult(myIntent, REQUEST_WRITE_SETTINGS);
								break;

							// showPermissionDialog wires this one listener to both buttons, so the
							// default branch handles the cancel button.
							default:
								// No thanks
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// No thanks
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				}
		);
	}

	/**
	 * Stores the pending action, then either requests WRITE_EXTERNAL_STORAGE (after a rationale
	 * dialog when the platform asks for one) or, if it is already granted, performs the action at
	 * once. The request code is the action type, so onRequestPermissionsResult knows which sound
	 * to set; for example type 2 (REQUEST_SET_AS_NOTIFICATION) with track 5 ends in
	 * setItemAsSound(5, TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermission(int type, int track)
	{
		pendingRequestType = type;
		pendingRequestTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
		 				@Override
		 				public final void onClick(DialogInterface dialog, int which)
		 				{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio289679.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestType);
								break;

							default:
								// No thanks
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							}
		 				}
		 				},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// No thanks
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				type);
			}
		}
		else
		{
			// An unrecognised type does nothing here, but the pending values are still cleared
			// below.
			switch (type)
			{
			case REQUEST_SET_AS_RINGTONE:
				setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_AS_NOTIFICATION:
				setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_AS_ALARM:
				setItemAsSound(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips currentTimeView between visible and invisible and then toggles blinkOn,
		// giving a blinking time while paused. Callers stop it and force the view visible on every
		// state other than Paused.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * The last stream address whose metadata lookup failed, or the html reported by
	 * MetadataTask.onError for codes -1 and -3. isNewBadHtml compares against it so the same
	 * address is not queried again; it is saved across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart or playTrack succeeds. It binds the transport controls,
		// restarts the blinker if our playlist is paused, then reconciles playlists. A non-empty
		// service playlist that matches ours replaces ours so both share one object; an empty or
		// missing service playlist receives ours; a non-empty one that does not match is left
		// alone. Finally the indicators are repainted from the stored modes.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// Assumes the binder is a ServiceBinder whose serviceRef still points at the service.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			bindPlaybackControls();

			if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.matches(audioServicePlaylist))
					{
						// From here the activity and the service share this object, so index
						// changes made by either one are seen by the other.
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						// Every path in this class that hands the service a playlist also sets
						// startIndex to 0, and most of them turn autoplay off.
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that was waiting for the connection starts playback from the first
				// track.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCacheFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * True from a successful connection until onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued, before the connection arrives, so onStart and playTrack do
	 * not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarted = false;
	private boolean pendingRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in every onPause.
	 */
	private boolean retainingConfig;

	private AudioService audioService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity; dialog changes from task callbacks are
	 * posted through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry uses the track index as its item ID and the action as its group ID;
		// onContextItemSelected reads both back. No entries are added for an invalid index.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Only add "Track Info" if the item is valid
				menu.setHeaderTitle(audioItem.title);

				menu.add(TRACK_INFO_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, so devices reporting no phone type never
			// see it.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(SET_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(SET_NOTIFICATION_SOUND_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(SET_ALARM_SOUND_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(SHARE_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track index written by onCreateItemContextMenu; items with ID -1 go
		// straight to the superclass, as do groups this switch does not handle.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			 {
			case TRACK_STOP_GROUP:
				// Stop, pause and reset act on playback only when this playlist is the service's
				// and the chosen row is its current track; otherwise the item is consumed without
				// effect.
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			case TRACK_PAUSE_GROUP:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			case TRACK_PLAY_GROUP:
			case TRACK_RESUME_GROUP:
				{
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				}
				return true;

			case TRACK_RESET_GROUP:
				// A reset seeks the current track to zero and, when the cache service is bound,
				// clears the saved progress for that URI. The list is redrawn only if one of those
				// two things could have happened.
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					if (isCurrent || audioCacheService != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case TRACK_DOWNLOAD_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live streams and items that are not downloadable are skipped. With the cache
					// service bound, download is called directly, and its third argument matches
					// the AUTOPLAY extra sent when unbound: true here, false for
					// TRACK_QUEUE_GROUP.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case TRACK_QUEUE_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				return true;

			case TRACK_CANCEL_GROUP:
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case TRACK_DELETE_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			case TRACK_INFO_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The chosen item is kept so that onPrepareDialog for
						// GET_TRACK_INFO_DIALOG can start the lookup; the progress dialog stays up
						// until showTrackInfo removes it.
						pendingTrackItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				return true;

			case SET_RINGTONE_GROUP:
				// Two gates in order: the write-settings permission first (requested through the
				// system screen if missing), then storage. The same pattern repeats for
				// notification and alarm sounds.
				if (ringtoneEnabled)
				{
					// Make sure we can write to settings
					if (canWriteSettings())
					{
						// Make sure we have permission to save files
						ensureStoragePermission(REQUEST_SET_AS_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, trackIndex);
					}
				}
				return true;

			case SET_NOTIFICATION_SOUND_GROUP:
				if (notificationEnabled)
				{
					// Make sure we can write to settings
					if (canWriteSettings())
					{
						// Make sure we have permission to save files
						ensureStoragePermission(REQUEST_SET_AS_NOTIFICATION, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION, trackIndex);
					}
				}
				return true;

			case SET_ALARM_SOUND_GROUP:
				if (alarmEnabled)
				{
					// Make sure we can write to settings
					if (canWriteSettings())
					{
						// Make sure we have permission to save files
						ensureStoragePermission(REQUEST_SET_AS_ALARM, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_AS_ALARM, trackIndex);
					}
				}
				return true;

			case SHARE_GROUP:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null)
						{
							// describeTrack wraps its text in the listening_to string; the
							// app-name fallback is used only when that result is empty.
							String trackText = describeTrack(shareItem);
							if (trackText.length() == 0)
							{
								trackText = AppNameHelper.getAppName(this, appNameResId);
								trackText = getString(R.string.listening_to, trackText);
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;

			default:
				break;
			}
		}

		return super.onContextItemSelected(item);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

					// The STATE extra must name a PlaybackState constant; a missing or unknown
					// name makes valueOf throw.
					AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
					switch (currentState)
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stop clears the title unless it already shows the no_track text; a
							// null statusText leaves the title as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							bindPlaybackControls();
							updatePlayButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
					// An empty or missing title becomes the no_track text. While the service is
					// stopped, a real title is blanked unless the current text is already
					// no_track.
					if (trackName == null || trackName.length() == 0)
					{
						trackName = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackName = "";
						}
					}
					setTrackTitle(trackName);
				}
				else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
						&& "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isSamePlaylist = true;
				// && binds tighter than ||, so this reads: no service, or a service playlist that
				// exists but does not match ours. A service with no playlist therefore counts as
				// the same playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					isSamePlaylist = false;
				}

				// The modes are read before the replacement so the loaded playlist takes the
				// stored modes rather than whatever it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded Playlist
				Playlist loadedPlaylist = Audio289679_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isSamePlaylist)
					{
						// isSamePlaylist can only be true when audioService is non-null, so this
						// call cannot dereference null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlaybackControls();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load the playlist manually
				expandPlaylist();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					isSamePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the expanded Playlist
				Playlist expandedPlaylist = Audio289679_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if (!"com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// triggers any action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign the field `playlist` before calling, so the equals test below
		// compares the service's playlist with the new one. If the service's playlist is a
		// different object that does not match, the method returns without handing anything over.
		// Otherwise the service's track is located in the new playlist: its current index is
		// reused when it still points to the service's current item, else the item is searched by
		// identity and then by URI. Example: service index 4 holds an older item while the service
		// plays URI X; if X sits at 6 in the new list, index 6 is selected.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.reset();
				if (!audioServicePlaylist.equals(playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int trackID = audioServicePlaylist.getCurrentIndex();
					if (trackID == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackID), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackID = newPlaylist.indexOf(currentItem);
							if (trackID == -1)
							{
								trackID = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackID = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackID))
					{
						newPlaylist.setCurrentIndex(trackID);
					}
				}
				// The service's playback state is copied onto the new playlist whenever the
				// service already had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to load the saved json playlist, passing maxAge in milliseconds; the result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes one day
	 * (86,400,000 ms) normally and 0 when track info is being shown or restored; onRestart passes
	 * one day.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.LOAD", null, this, Audio289679_PlaylistManager.class);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289679_playlist.json");
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = false;
		TelephonyManager telephony =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having telephony; otherwise any
		// phone type other than PHONE_TYPE_NONE counts.
		if (telephony == null)
		{
			hasTelephony = true;
		}
		else
		{
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	private boolean isFileCached(String uri)
	{
		// Needs the bound cache service and a non-empty URI, then checks that the path the cache
		// service reports exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private void setTrackTitle(String trackTitle)
	{
		// Recorded before the view lookup so the text survives in saved state even when no title
		// view exists.
		statusText = trackTitle;
		// The view is looked up lazily and cached; playTrack and onStop clear the cache so the
		// next call finds it again.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void updatePlayButtons(boolean forcePlaying)
	{
		// Playing is shown only when the caller says so and our playlist is the service's, so
		// exactly one of play and pause is visible.
		boolean playing = forcePlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the music controls into their stub, wires every transport button to onClick,
		// sets up the list, restores dialog and menu state, then either requests the saved
		// playlist or builds one from resources. Playlist results arrive through the receiver that
		// onStart registers.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289679_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the ID it has in its own layout.
			stub.setInflatedId(View.NO_ID);

			View stubView = stub.inflate();
			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; unlike the buttons, it is used without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track info request counts as showing track info
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Cleared on every creation; refreshAdapter and onServiceConnected start track 0 only when
		// it is set.
		pendingRefresh = false;

		// When the manager is idle, an expandable track list triggers a load, and any other list
		// is built immediately from the four resource arrays. When the manager is still loading or
		// expanding, nothing new is started; a fresh launch recomputes whether the list is
		// expandable, and the spinner is shown only during an expand.
		if (!Audio289679_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289679_track_types, R.array.Audio289679_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Example: with no dialog state the saved playlist is accepted if it is under one
				// day old (86,400,000 ms); with track info restored the limit passed is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio289679/playlist_772900_703316_289679";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
						R.array.Audio289679_track_files,
						R.array.Audio289679_track_titles,
						R.array.Audio289679_track_descriptions,
						R.array.Audio289679_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio289679_track_types, R.array.Audio289679_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio289679_PlaylistManager.isExpanding(this))
			{
				// Show the refresh icon
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, contentLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text colour.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int color)
	{
		// -1 takes the toolbar theme's text colour, and if no toolbar theme resolves, the previous
		// activeColor is kept. Because -1 is the int value of opaque white (0xFFFFFFFF), that
		// colour always takes this path. Transport icons, title and times use the active colour;
		// the shuffle and repeat icons start with the inactive colour until the indicator updates
		// repaint them.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// The inactive colour is derived from the active one through the themed context;
			// without a toolbar theme both are equal.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTitle = (TextView)findViewById(R.id.track_title);
		if (currentTitle != null)
		{
			currentTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView previousIcon = (ImageView)findViewById(R.id.prev);
		if (previousIcon != null)
		{
			previousIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages show nothing. The single Toast is created once and its text
		// replaced, so quick toggles update one toast.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
			// and any other value restore the shuffle drawable with the inactive tint.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean isNewBadHtml(String link)
	{
		boolean isNew = false;
		// A null link returns false, so an item with a null URI skips the metadata lookup and
		// shows empty stream info.
		if (link != null)
		{
			isNew = !link.equals(lastBadHtml);
		}
		return isNew;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
			// drawable, with ALL_TRACKS tinted active and OFF inactive.
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void refreshAdapter()
	{
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the current playlist. The scroll position saved under
		// "listIndex" is then restored.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289679));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A waiting refresh starts track 0 when the service is stopped, or when it is paused
			// on some other playlist; it is then cleared either way.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void bindPlaybackControls()
	{
		int position, duration;
		// The seek bar is looked up again on every call because onStop nulls the cached reference.
		// It is enabled only while the service plays our playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view cache has been
					// cleared (after playTrack or onStop).
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					// -1 from the service shows as 0:00; the same holds for the duration below.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only on our playlist; progress set by
						// code does not feed back into the service.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		// Moves the seek bar and time text to the service's position and reschedules itself every
		// 1000 ms while the service is playing; once playback stops the loop ends until
		// bindPlaybackControls starts it again.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void playTrack(int trackIndex)
	{
		// Moves the local index first, then sends a play intent carrying the track index only when
		// the adapter has an item at that index and the service is known. If the service is not
		// bound yet, the same intent is used to bind, and the controls update when the connection
		// arrives.
		PlaylistAdapter adapter;
		AudioItem audioItem;

		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// recyclerView must already exist, which onCreate guarantees.
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forget the cached title view so the title is refreshed
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindPlaybackControls();
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service once (serviceStarted guards against a second bind before it
		// connects), always binds the cache service, registers each receiver only if it is not
		// already registered, and refreshes the controls. Every step here is undone in onStop.
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start; onStop unbinds it unconditionally to match.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Map the intent filter to the receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Map the intent filter to the receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Map the intent filter to the receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		bindPlaybackControls();
	}

	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding. The
		// pending metadata task is cancelled, both services are unbound, all three receivers are
		// unregistered, and cached views are dropped so the next start looks them up again.
		super.onStop();

		if (playlistExpandable && !Audio289679_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Disconnect from the service
		if (serviceBound || serviceStarted)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		// Unregister the listeners
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onPause()
	{
		// Saves the scroll position and playback state on every pause.
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		// Only expandable playlists act on restart. The manager's stored status decides the
		// action: EXPANDED expands again, SAVED reloads the saved copy if it is under a day old,
		// and any other status does nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio289679_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys here match the reads in onCreate. The track-info scroll position is read from the
		// live view only while that dialog is showing; otherwise the last stored value is not
		// written.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is either forced into the action bar with its icon or removed. The
		// refresh item is kept only when needRefresh is set, and a spinner requested before this
		// point (progressWhenReady) is shown now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored modes; any shuffle mode other than
		// SEQUENTIAL checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				int menuID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(menuID);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int menuID = 0;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					menuID = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					menuID = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuID = R.id.repeat_mode_all;
					break;

				default:
					menuID = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = subMenu.findItem(menuID);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not marked handled, including both shuffle entries and the repeat entries when
		// there is no playlist, are also passed to the superclass.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// This entry always shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshAdapter can restore it when
			// PLAYLIST_EXPANDED arrives.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
				String shareText = "";
				// The service's active track is preferred, then the activity's current item, then
				// the text built from appNameResId.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					// A remote current item adds its URI after the text; for example a now-playing
					// text of "Song" gives the listening_to string for "Song" followed by a space
					// and the URI.
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			break;

		case R.id.shuffle_mode_off:
			// handled stays false, so the superclass also receives shuffle selections.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private String describeTrack(AudioItem item)
	{
		// Builds "Title (Artist, Album, Year)", leaving out empty parts, and returns it inside the
		// listening_to string. Example: title "Intro", no artist, album "Live", year "1999" gives
		// "Intro (Live, 1999)". An item without a title uses its URI alone and gets no metadata or
		// URI suffix; a remote item with a title gets " " plus its URI appended; a null item
		// formats an empty description.
		String trackDescription = "";
		String trackName;
		if (item != null)
		{
			trackName = item.title;
			if (trackName == null || trackName.length() == 0)
			{
				trackName = item.uri;
				if (trackName != null && trackName.length() > 0)
				{
					trackDescription = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					trackDescription = trackName;
					trackDescription += " (";
					if (hasArtist)
					{
						trackDescription += artist;
						if (hasAlbum)
						{
							trackDescription += ", " + album;
						}
						if (hasYear)
						{
							trackDescription += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackDescription += album;
						if (hasYear)
						{
							trackDescription += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackDescription += year;
					}
					trackDescription += ")";
				}
				else
				{
					// No metadata is available
					trackDescription = trackName;
				}
				if (item.isRemote())
				{
					if (trackDescription.length() > 0)
					{
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	private void savePlaylist()
	{
		// The playlist must be set on the manager before the service starts, because the SAVE
		// action carries only the file name.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.SAVE", null, this, Audio289679_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289679_playlist.json");
		Audio289679_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshAction()
	{
		// When the menu item does not exist yet, the spinner is deferred to onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// Show it once the menu item exists
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a deferred spinner is not shown later.
		progressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blinker and cancels any running track lookup so neither touches views after
		// destruction; the service reference is dropped last.
		super.onDestroy();
		if (blinker != null)
		{
			blinker.stop();
		}

		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor)
	{
		// A vibrant colour of -1 leaves the controls' background unchanged; statusBarColor goes to
		// applyThemeColors, where -1 falls back to the theme colour.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	public void onClick(View view)
	{
		// Play hands the current playlist to the service and plays its current index (0 without a
		// playlist). Previous and next go through the service when it holds our playlist;
		// otherwise they only move the local index and redraw the list, without starting playback.
		// Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
		// a toast.
		if (view != null)
		{
			int ID = view.getId();
			if (ID == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (ID == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (ID == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (ID == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					// isCurrentPlaylistPlaying is true only with a non-null service, so this
					// dereference holds.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (ID == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (ID == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (ID == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Group IDs for context-menu items, whose item ID carries the track index.
	 * onCreateItemContextMenu adds the first five groups; onContextItemSelected handles every
	 * group listed here.
	 */
	private final static int SET_RINGTONE_GROUP = 1;
	private final static int SET_NOTIFICATION_SOUND_GROUP = 2;
	private final static int SET_ALARM_SOUND_GROUP = 3;
	private final static int SHARE_GROUP = 4;
	private final static int TRACK_INFO_GROUP = 6;
	private final static int TRACK_DOWNLOAD_GROUP = 11;
	private final static int TRACK_QUEUE_GROUP = 12;
	private final static int TRACK_CANCEL_GROUP = 13;
	private final static int TRACK_PLAY_GROUP = 14;
	private final static int TRACK_RESUME_GROUP = 15;
	private final static int TRACK_PAUSE_GROUP = 16;
	private final static int TRACK_STOP_GROUP = 17;
	private final static int TRACK_RESET_GROUP = 18;
	private final static int TRACK_DELETE_GROUP = 19;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio289679_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	private String getSoundTypeName(int audioType)
	{
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, including from the toast messages in setItemAsSound.
		switch (audioType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				break;
		}
		throw new IllegalArgumentException("Invalid type: " + audioType);
	}

	private void setItemAsSound(int trackIndex, int audioType)
	{
		// Requires mounted external storage, a playlist, a valid index and an item that is not a
		// live stream, and refuses a ringtone on a device without telephony. Each refusal shows a
		// long toast; otherwise SetRingtoneService receives the item, the playlist folder and the
		// sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", audioType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Together with the fields that follow, this text is filled by showTrackInfo, read by
	 * onPrepareDialog and saved across recreation so the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Dialog IDs passed to showDialog and removeDialog.
	 */
	static final int GET_TRACK_INFO_DIALOG = 3;
	static final int TRACK_INFO_DIALOG = 2;

	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and showTrackInfo clears it.
	 */
	TrackInfoTask pendingTrackTask;

	/**
	 * Non-null while a lookup is pending; it is saved as a parcelable so that a recreated activity
	 * counts as showing track info.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Whether the track list can be expanded by the playlist manager; restored from saved state
	 * and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by `which`; cancelling the dialog
		// without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// TRACK_INFO_DIALOG is built with an empty layout here and filled in onPrepareDialog.
		// GET_TRACK_INFO_DIALOG is an indeterminate progress dialog; cancelling it stops the
		// lookup and removes the dialog so the next showDialog builds a fresh one.
		Dialog dialog;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
			break;

		case GET_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (pendingTrackTask != null)
					{
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each track-info section shows its heading, divider and text only when its text is
		// non-empty, and hides all three otherwise; a missing title shows the track_has_no_title
		// text.
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the stored scroll offset is applied after the new text
								// has been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			// Starts the lookup for the pending item. Live streams use MetadataTask unless their
			// address already failed, local assets use AssetInfoTask, and other items use
			// FileInfoTask; all of them finish in showTrackInfo. With no pending item the dialog
			// is removed.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewBadHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener()
						{
							@Override
							public void onError(String html, int code)
							{
								// Only codes -1 and -3 record the html as the failed value.
								if (code == -1 || code == -3)
									lastBadHtml = html;
							}

							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								if (metadata == null)
								{
									// Remember the failed address so it isn't queried again
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, metadata != null ? metadata : TrackMetadata.empty(), null);
							}
						};
						MetadataTask infoTask = new MetadataTask(callback);
						pendingTrackTask = infoTask;
						infoTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, TrackMetadata.empty(), null);
					}
				}
				else
				{
					pendingTrackItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(audioItem, TrackMetadata.empty(), info);
						}
					};

					// Is this item a local asset?
					if (audioItem.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						pendingTrackTask = infoTask;
						try
						{
							String fileName = audioItem.uri;
							String sourceFolder = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder opens the URI alone.
							String filePath = sourceFolder != null && !"".equals(sourceFolder) ? sourceFolder + "/" + fileName : fileName;
							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (uiHandler != null)
							{
								// The removal is posted so it runs after the current dialog
								// preparation finishes, and the track-info dialog then opens with
								// empty details.
								uiHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(GET_TRACK_INFO_DIALOG);
										// Display an error message
										showTrackInfo(audioItem, TrackMetadata.empty(), null);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask infoTask = new FileInfoTask(callback);
						pendingTrackTask = infoTask;
						infoTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata, final TrackInfo info)
	{
		// Clears the pending lookup, then posts to the UI thread: it removes the progress dialog,
		// fills the track-info fields and opens the track-info dialog.
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					// Without metadata only the item title is shown and the stream section stays
					// empty, which onPrepareDialog hides.
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						// Metadata wasn't available
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						String shoutcastInfo;
						if (metadata.getSongTitle().length() > 0)
						{
							// A song title from the stream goes below the item title after a blank
							// line.
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// An online value of 0 reads as offline; the remaining lines list
						// listeners, peak, maximum and bitrate, each on its own line.
						shoutcastInfo = metadata.online == 0
							? getString(R.string.metadata_status_offline)
							: getString(R.string.metadata_status_online);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners,
										metadata.maxListeners);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = shoutcastInfo;
					}
					// Artist, album and year are the file's tags. A stream, or tags that could not
					// be read, leave them blank, and onPrepareDialog hides those rows.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Back from the write-settings screen, the permission is checked again: if granted and a
		// request is pending, it continues to the storage check; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestTrack != -1)
				{
					ensureStoragePermission(pendingRequestType, pendingRequestTrack);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The request code is the REQUEST_SET_AS_* type from ensureStoragePermission. A cancelled
		// request returns empty arrays and does nothing, and the pending values are cleared
		// whatever the outcome.
		switch (requestCode)
		{
		case REQUEST_SET_AS_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_AS_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_AS_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Given to the cache service as its current cache file when the connection arrives.
	 */
	private static final String CACHE_FILENAME = "Audio289679_cache.dat";

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback, returning
	 * whether anything changed. `owner` has no constructor and must be set before execute. The
	 * loops stop early once the task is cancelled, and onPostExecute redraws the list only for a
	 * true result on an uncancelled task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio289679 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean cachingEnabled = NetworkState.isCacheAllowed();
				boolean queueingEnabled = NetworkState.isDownloadAllowed();
				if (owner.audioService != null)
				{
					boolean ourPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so the
					// current-track checks below only succeed for our own playlist.
					AudioItem playingItem = ourPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(playingItem);

							if (owner.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								// Reset items marked as downloaded whose file is missing
								if (cacheItem.downloaded && !(cachingEnabled && owner.isFileCached(key)))
								{
									owner.audioCacheService.setDownloaded(key, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries resume downloading when downloads are allowed and
								// the item can be downloaded.
								if (queueingEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										owner.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!ourPlaylist || !isCurrentTrack))
								{
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its state as it is.
							if (ourPlaylist && isCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked against the
					// files on disk.
					int size = owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							if (owner.audioCacheService.hasItem(key)
									&& owner.audioCacheService.getItem(key).downloaded
									&& !(cachingEnabled && owner.isFileCached(key)))
							{
								owner.audioCacheService.setDownloaded(key, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			Boolean result = (Boolean)resultObject;
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
