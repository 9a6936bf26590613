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
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Implements the click listener for the transport buttons and the adapter's item-click and
 * context-menu callbacks; refreshAdapter passes this activity as both listeners, so row taps
 * arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio289670 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	private static boolean
			enabled = true;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity of the given
	 * flavor can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper
		parentResolver = new AndromoActivity.ActivityHelper();
	
	/**
	 * appNameResId stays -1 until onCreate resolves it once; trackInfoScrollY is the vertical
	 * scroll of the info dialog, captured in onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int
		appNameResId = -1,
		trackInfoScrollY;
	
	/**
	 * Text shown in the sections of track info dialog 2; onPrepareDialog hides a section together
	 * with its heading and divider line whenever its string is null or empty, and all six are
	 * saved and restored across recreation.
	 */
	String
		trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
	 * so a recreated activity knows a fetch was pending, and is cleared once a result or an error
	 * is delivered.
	 */
	AudioItem
		gettingTrackInfoItem;
	
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it; it is set back to null whenever a result arrives.
	 */
	TrackInfoTask
		trackInfoTask;
	
	/**
	 * Holds the value that the metadata listener reported with error codes -1 or -3; isNewHtml
	 * compares an item's uri with it, so a stream that failed that way is not fetched again.
	 * Marked volatile so a write made in the listener is visible to the thread that later reads
	 * it.
	 */
	volatile String
		lastBadHtml;
	
	/**
	 * True while dialog 2 should show content; cleared by its OK button and by cancelling, and
	 * checked before filling the dialog and before saving its scroll position.
	 */
	boolean
		showingTrackInfo;
	
	protected RecyclerView
		recyclerView;
	
	protected LinearLayoutManager
		layoutManager;
	
	/**
	 * The two colors are replaced by applyThemeColors in onCreate; pendingRequestType and
	 * pendingTrackIndex are -1 when no ringtone request is in progress and hold the request type
	 * (1 ringtone, 2 notification, 3 alarm) and track index while permissions are being obtained.
	 */
	private int
		activeColor = -536870913,
		defaultColor = -536870913,
		lastRotation = -1,
		pendingRequestType = -1,
		pendingTrackIndex = -1,
		toolbarColor;

	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType
		playerType = PlayerType.STREAM;

	/**
	 * Last text given to setTitleText; it is saved across recreation and compared with the
	 * no_track string to decide whether the title should be blanked when playback stops.
	 */
	private String
		statusText;
	
	/**
	 * serviceBound and bindRequested together stop onStart from binding the player twice;
	 * needRefreshAction decides whether the refresh menu item is kept; progressPending remembers a
	 * spinner request made before the menu existed; playlistExpandable selects the load-from-cache
	 * path in onCreate, onRestart and onStop.
	 */
	private boolean
		alarmEnabled = true,
		bindRequested = false,
		blinkVisible = false,
		notificationEnabled = true,
		needRefreshAction,
		pendingRefresh,
		playlistExpandable,
		progressPending,
		ringtoneEnabled = true,
		retainedInstance,
		serviceBound = false,
		shareEnabled = true,
		shareMenuEnabled = true;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run there, where dialogs may be shown and removed.
	 */
	private final Handler
		handler = new Handler();

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so registration happens exactly once per
	 * start.
	 */
	private AudioServiceReceiver
		audioServiceReceiver;
	
	private SetRingtoneReceiver
		ringtoneReceiver;

	private PlaylistManagerReceiver
		playlistManagerReceiver;
	
	/**
	 * Playlist shown in the list; after onServiceConnected finds a matching playlist it can be the
	 * very same object the service plays from, so changes to one are seen by the other.
	 */
	private Playlist
		playlist;

	/**
	 * Taken from the binder in playerConnection; null until the connection arrives and again after
	 * onDestroy.
	 */
	private AudioService
		audioService;
	
	private AudioCacheService
		audioCacheService;
	
	private CacheLoader
		cacheConnectionState;
	
	private boolean
		cacheBound;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStatusTask
		cacheSyncTask;
	
	/**
	 * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton
		pauseButton,
		playButton;
	
	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the refresh item was removed from
	 * the menu.
	 */
	private MenuItem
		refreshMenuItem;
	
	/**
	 * updateSeekBar looks the bar up again on every call, and onStop sets this to null so a
	 * stopped activity is never updated through it.
	 */
	private SeekBar
		seekBar;
	
	/**
	 * Looked up lazily; playTrackAt and onStop set titleView to null, which also tells
	 * updateSeekBar to load the service's now-playing text again.
	 */
	private TextView
		currentTimeView,
		totalTimeView,
		titleView;
	
	private View
		trackInfoView;
	
	/**
	 * One Toast reused for every message, so a fast series of messages replaces the shown text
	 * instead of queuing several toasts.
	 */
	private Toast
		toast = null;

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when nothing was
	 * saved; the fallback chain to the playlist, then the service, then OFF runs only when no
	 * preferences object is returned. A stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the stored value
	 * wins over the playlist and service fields, so it is the source of truth for the shuffle
	 * toggle and the menu checkmarks.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Used on API 23 and later when this app may not yet write system settings. The pending
	 * request is stored first, because the user leaves for the system settings screen and
	 * onActivityResult resumes from these fields; both the negative button and a cancel clear them
	 * so a later result does nothing.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Show Write Settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system page for this package only, so the user sees
								// the switch for this app directly.
								intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
								// Request code 50 is the one onActivityResult looks for.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear pending permission
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear pending permission
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step of setting a sound: make sure WRITE_EXTERNAL_STORAGE is granted, then call
	 * setRingtoneFromList. When the system wants a rationale, a confirm dialog comes first and its
	 * OK asks for the permission; otherwise the permission is requested at once. The request type
	 * doubles as the permission request code, so onRequestPermissionsResult can map codes 1, 2 and
	 * 3 back to the sound type.
	 */
	private void requestStoragePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestType, which equals
										// requestType at this point since both were set at the
										// start of the method.
										ActivityCompat.requestPermissions(Audio289670.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Clear pending permission
										pendingRequestType = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Clear pending permission
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestType)
			{
				// Types 1, 2 and 3 are the same numbers used as context-menu group ids for
				// ringtone, notification and alarm.
				case 1:
					setRingtoneFromList(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setRingtoneFromList(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setRingtoneFromList(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Clear pending permission
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old it may
	 * be; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAgeMillis)
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.LOAD",
				null, Audio289670.this, Audio289670_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				"Audio289670_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds the share text for a track. With a title it appends the non-empty artist, album and
	 * year in parentheses, for example title "Song", artist "A", no album, year "2001" gives "Song
	 * (A, 2001)", then a remote item adds a space and its uri. With no title the uri alone is
	 * used, or an empty label when there is no uri, and the label is finally formatted into the
	 * listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label;
		if (item != null)
		{
			label = item.title;
			if (label != null && label.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String text = label + " (";
					if (hasArtist)
					{
						text = text + artist;
						if (hasAlbum)
							text = text + ", " + album;
						if (hasYear)
							text = text + ", " + year;
					}
					else if (hasAlbum)
					{
						text = text + album;
						if (hasYear)
							text = text + ", " + year;
					}
					else if (hasYear)
						text = text + year;
					label = text + ")";
				}
				if (item.isRemote())
				{
					if (label.length() > 0)
						label = label + " ";
					label = label + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					label = item.uri;
				else
					label = "";
			}
		}
		else
			label = "";
		
		return getString(R.string.listening_to, label);
	}

	/**
	 * Delivers stream info: clears the task fields so a saved state no longer reports a pending
	 * fetch, then posts to the main thread to swap progress dialog 3 for info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					String title = "";
					// Metadata is compared by reference with the value TrackMetadata.empty()
					// returns; either null or that value leaves only the item title, with no
					// listener statistics.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						title = item.title;
						// For example item title "Radio" and song title "Tune" give "Radio", two
						// line separators, then "Tune"; an empty song title leaves the item title
						// alone.
						if (metadata.getSongTitle().length() > 0)
							title += newline + newline + metadata.getSongTitle();
						trackInfoTitle = title;
						
						StringBuilder builder = new StringBuilder();
						// A non-zero online value selects the online status text; the lines after
						// it add current and unique listeners, peak, maximum and bitrate, one per
						// line.
						builder.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline);
						builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
						builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
						builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
						builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = builder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The stream's own description, and artist, album and year are blank here, so
					// onPrepareDialog hides those three sections.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other value set the shuffle icon tinted with activeColor; SHUFFLE keeps
	 * the current drawable and tints it with defaultColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling on
	 * SHUFFLE, updates the indicator, stores the mode and shows the optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// The service may be playing a different playlist object than the one shown here, so it
		// gets the mode separately.
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			
			// Reshuffle the service playlist unless it already shares this playlist's shuffle
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(newMode);
		
		// Save shuffle mode
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so loadShuffleMode called right afterwards from
				// onClick or onPrepareOptionsMenu already reads the new value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF uses the repeat icon tinted with activeColor; ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS to the repeat icon, both tinted with defaultColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			switch (mode)
			{
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator and stores the
	 * name under REPEAT_MODE, where loadRepeatMode and the repeat button read it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		// Set audio service repeat mode
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		
		// Set playlist repeat mode
		if (playlist != null)
			playlist.repeatMode = newMode;
		
		updateRepeatIndicator(newMode);
		
		// Save repeat mode
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One click listener serves both buttons, so it must switch on the button value; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

    /**
     * The pause button shows only when the service is playing and is playing this activity's
     * playlist; for example isPlaying true while the service plays another playlist still shows
     * the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }

	/**
	 * True only when the cache service is bound, the id is non-empty and a file exists at the path
	 * the service gives for that id.
	 */
	private boolean hasCachedFile(String id)
	{
		return audioCacheService != null && id != null && id.length() > 0 &&
				new File(audioCacheService.getFilePath(id)).exists();
	}
	
	/**
	 * False for a null value, so an item without a uri never starts a metadata download.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && ! html.equals(lastBadHtml);
	}

    /**
     * Empty or null messages are skipped; the single toast is created lazily with empty text and
     * then has its text replaced.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * A toolbarTitleColor of -1 means none was given, so defaultColor comes from the text color of
	 * the toolbar_theme attribute, and stays as it was when that attribute is missing. activeColor
	 * starts equal to defaultColor and becomes its inactive variant when a toolbar theme exists;
	 * transport buttons and time texts get defaultColor, the shuffle and repeat indicators
	 * activeColor.
	 */
	private void applyThemeColors(int toolbarTitleColor)
	{
        // Set default colors for this color theme
        if (toolbarTitleColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                defaultColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            defaultColor = toolbarTitleColor;

        // Indicator color derived from the toolbar theme
        activeColor = defaultColor;

		final int toolbarTheme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			activeColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					defaultColor);

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultColor);
		
		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultColor);
	}

	/**
	 * Needs mounted external storage and a loaded playlist. An invalid index yields no item and a
	 * toast, live streams are refused, and the ringtone type also needs telephony while
	 * notification and alarm sounds do not. The item, the playlist's asset folder and the type go
	 * to SetRingtoneService, which answers with the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneFromList(int id, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(id))
					item = playlist.getItem(id);
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// Check if this is a device with telephony
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before API 23 there is no runtime switch for writing system settings, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only a manager that reports PHONE_TYPE_NONE means no telephony; a missing TelephonyManager
	 * is counted as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	private void setTotalTimeText(final String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Marks the index as selected first, so the row is highlighted even when playback cannot
	 * start. Playback starts only when the adapter has an item at that index and the service is
	 * bound; the shown playlist is copied to the service, then the play action carries the index
	 * in TRACK_INDEX.
	 */
	private void playTrackAt(int index)
	{
		// Mark item as selected
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		
		if (item != null)
		{
			if (audioService != null)
			{
				// Copy playlist to audio service
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				// Start playback
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Force title to be updated
				titleView = null;
				
				// bindRequested is set before binding so onStart does not bind a second time; when
				// already bound the seek bar is refreshed right away instead of waiting for
				// onServiceConnected.
				if (! serviceBound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Produces "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the name used in toasts; any other value throws, and callers
	 * pass only the three sound types.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTitleText(final String title)
	{
		// Stored even when the view is not found, so the text still gets saved and restored.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Starts a full rebuild of the playlist from the resource arrays. A fresh playlist carrying
	 * the current shuffle and repeat modes is handed to the manager as its current playlist before
	 * the EXPAND intent starts, and SAVE_AFTER_EXPANDING asks for the result to be written to the
	 * JSON file. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio289670_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289670/playlist_772900_703316_289670";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist savedPlaylist = expander.build();
        Audio289670_PlaylistManager.setCurrentPlaylist(savedPlaylist);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio289670_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio289670_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio289670_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289670_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				"Audio289670_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, and
	 * afterwards only swaps its playlist so the adapter and its listeners are kept. It then
	 * scrolls to the listIndex stored by saveListPosition, in the activity's own preferences
	 * rather than the mode file.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio289670));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
            
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean same = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused while the service
                // holds a different playlist; in either case the first track is started.
                if (audioService.isStopped() ||
                        audioService.isPaused() && ! same)
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION replaced by 0, plus the playback state
	 * name and current index, in the activity's own preferences; refreshAdapter reads listIndex
	 * back to restore the scroll.
	 */
	private void saveListPosition()
	{
		// Save top item position
        if (layoutManager != null)
        {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION)
                firstItemPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItemPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}
	
	/**
	 * True only when both the service and a local playlist exist and the service's playlist
	 * matches it; most controls use this to decide whether to drive the service or only the local
	 * selection.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Polls the service position once a second while it is playing, and stops rescheduling itself
	 * as soon as it is not; a position of -1 means none is known and is shown as 0:00.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Flips the current-time view between visible and invisible on each tick, so the elapsed time
	 * blinks while paused; the state handlers stop it and force the view visible when playback
	 * prepares, plays or stops.
	 */
	private BlinkTimer
		blinkTimer = new BlinkTimer(new Runnable()
			{
				public void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						blinkVisible = ! blinkVisible;
					}
				}
			});

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressPending is
	 * set so onCreateOptionsMenu replays the request once the item is created.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Collapses the refresh action view if present and clears any pending request, so a later menu
	 * creation does not restart the spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Enables the seek bar only while the service plays this playlist; otherwise it is disabled
	 * and left alone. With a track loaded, the maximum becomes the duration, current and total
	 * times are filled, -1 values showing as 0:00, and while playing seekUpdater is scheduled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());
					
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call; user drags seek the service only while it
				// plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager receives the playlist through its static current-playlist slot, which must be
	 * set before the SAVE intent starts, since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.SAVE",
				null, Audio289670.this, Audio289670_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				"Audio289670_playlist.json");
		Audio289670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the newly loaded playlist to the service while keeping its selection and playback
	 * state. If the service's playlist is not the shown one but matches the new one, the selection
	 * is taken from the service: its selected index if it still points at the service's current
	 * item, otherwise that item is searched in the new list by item and then by uri. If it matches
	 * neither, the service is left untouched.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		// Sync the selected track and state with the service playlist
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (! servicePlaylist.equals(playlist))
				{
					if (! servicePlaylist.matches(newPlaylist))
						return;

					// Copy over selected item
					int selectedIndex = servicePlaylist.getCurrentIndex();
					// For example, a service selection of 4 whose item differs from the current
					// item falls back to a search; finding nothing leaves -1, which isValidIndex
					// rejects below.
					if (selectedIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						// Selected item not set or doesn't match service's current audio item
						AudioItem selectedItem = audioService.getCurrentItem();
						selectedIndex = (selectedItem != null) ? newPlaylist.indexOf(selectedItem) : -1;
						if (selectedIndex == -1 && selectedItem != null)
						{
							// Find by URI
							selectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
						}
					}

					// Mark item selected in new playlist
					if (newPlaylist.isValidIndex(selectedIndex))
						newPlaylist.setCurrentIndex(selectedIndex);
				}
				// Copies the service's state, so the list shows playing or paused for the right
				// row; this is reached also when the service's playlist is the shown one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * A negative index, such as the adapter's NO_POSITION of -1, is ignored; any other index goes
	 * to playTrackAt.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the track index, and
	 * onContextItemSelected reads both back. Track info is offered only when the item exists, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio289670_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared resolver whether the parent activity of the material flavor can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		final String parentFlavorName = "material";
		return parentResolver.isReachable(this, parentFlavorName);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen: when writing is now allowed
	 * and a request is still pending, the storage permission step continues with the stored type
	 * and index, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
						requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
				else
				{
					// Clear pending permission
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches transport and mode buttons by view id. Play copies the shown playlist to the
	 * service and starts it at the selected index; pause and stop are forwarded as service
	 * intents, and nothing happens while the service is unbound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				// Start playback
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// getCurrentIndex can return -1 when no track is selected; without a playlist 0 is
				// sent.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
        else if (viewId == R.id.pause)
        {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
			// When the service plays this playlist, the service moves; otherwise only the local
			// selection changes and the list redraws, with nothing played.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else if (viewId == R.id.next)
        {
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
		else if (viewId == R.id.indicator_shuffle)
		{
			// Reads the stored mode rather than the playlist field, so the toggle stays in step
			// with the indicator even before a playlist exists.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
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
			}
		}
	}
	
	/**
	 * The group id selects the action and the item id is the track index; an id of -1 or an
	 * unknown group is passed to the superclass. Groups 1 to 3 first check the write-settings
	 * permission, then storage, before setting a sound; group 6 starts the info fetch by showing
	 * dialog 3; the cache groups talk to the bound cache service or, when unbound, start it with
	 * an intent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retval = false;
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			AudioItem audioItem;

			int type = item.getGroupId();
			switch (type)
			{
                case 6:
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(itemIndex);
                        if (infoItem != null)
                        {
                            // Set before showDialog(3) because onPrepareDialog for id 3 reads it
                            // to start the fetch.
                            gettingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

    			case 1:
	    			if (ringtoneEnabled)
				    {
						if (canWriteSettings())
							requestStoragePermission(1, itemIndex);
						else
							requestWriteSettingsPermission(1, itemIndex);
				    }
				    break;

			    case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, itemIndex);
						else
							requestWriteSettingsPermission(2, itemIndex);
					}
				    break;

                case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, itemIndex);
						else
							requestWriteSettingsPermission(3, itemIndex);
					}
				    break;

				case 4:
					if (shareEnabled)
					{
						Intent sharingIntent = null;

						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(itemIndex);
							if (shareItem != null)
							{
								String shareText = buildTrackLabel(shareItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
								sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sharingIntent != null)
							startActivity(sharingIntent);
					}
					break;

                // Cancels any running download of the track, keyed by its uri.
                case 13:
					if (playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

                // Deletes the cached copy; when the cache service is not bound the same request
                // goes as a DELETE intent.
                case 19:
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Queues a download without autoplay, only for downloadable items that are not
				// live streams.
				case 12:
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							boolean cacheable = audioItem.isDownloadable();
							if (cacheable && ! audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(
											audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					break;

				// Same as group 12 but with autoplay, passed as the third argument or as the
				// AUTOPLAY extra.
				case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                        {
							if (audioCacheService != null)
							{
								audioCacheService.download(
										audioItem.uri, false, true);
							}
                            else
							{
								Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
										true);
								startService(intent);
							}
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 14:
                    playTrackAt(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service plays this playlist and the chosen row is its
                // current track; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(itemIndex))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemIndex))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
							}
						}
					}
					break;

				// Restarts a track: when it is the service's current one it seeks to 0 and resets
				// its cached progress, otherwise only the cached progress is reset, which needs a
				// bound cache service. The list redraws only when something changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changedAdapter = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(
										playlist.getUri(itemIndex), 0);
							changedAdapter = true;
						}
						else
						{
							// In case it was not playing or was stopped
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(
										playlist.getUri(itemIndex), 0);
								changedAdapter = true;
							}
						}

						if (changedAdapter)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			retval = true;
		}
		else
			return super.onContextItemSelected(item);
		return retval;
	}

	/**
	 * Sets up controls and the list, restores dialog and title state, then picks the playlist
	 * source. When the manager is idle, an expandable playlist is loaded from its cache and
	 * arrives later by broadcast, while a fixed one is built from the resource arrays and shown at
	 * once. When the manager is busy, its result will arrive by broadcast anyway.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio289670_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated view keeps the id set in the music_controls
			// layout.
			stub.setInflatedId(-1);
			View stubInnerView = stub.inflate();
			if (stubInnerView == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// recyclerView is used without null checks later, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);

		boolean showTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				showTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		if (! Audio289670_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289670_track_types, R.array.Audio289670_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				if (! showingTrackInfo && ! showTrackInfo)
				{
					// Last updated more than 24 hours ago?
					long maxAgeMillis = 24 * 3600 * 1000;
					loadPlaylistFromCache(maxAgeMillis);
				}
				else
				{
					// A max age of 0 is sent when the info dialog was showing or a fetch was
					// pending at recreation.
					loadPlaylistFromCache(0);
				}
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio289670/playlist_772900_703316_289670";
				expander = expander.withResources(this, R.array.Audio289670_track_files, R.array.Audio289670_track_titles, R.array.Audio289670_track_descriptions, R.array.Audio289670_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}
		else
		{
			// Loading or expanding playlist
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio289670_track_types, R.array.Audio289670_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio289670_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * Id 2 builds the info dialog and keeps its inflated view in trackInfoView for onPrepareDialog
	 * and scroll saving. Id 3 is an indeterminate progress dialog whose cancel stops the running
	 * task, clears the pending item and removes the dialog, so the next showDialog(3) builds and
	 * prepares a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder
					builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
				
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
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

	/**
	 * Share is forced into the toolbar with its icon when enabled and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer and cancels any info task so no callback touches a destroyed activity;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text when it is prepared, skipping the no_track
	 * placeholder. Otherwise it uses the local selection, and falls back to the appNameResId text
	 * when the result is empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;

		switch (item.getItemId())
		{
			// Only shows a toast; it does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;

			case R.id.refresh:
				// The list position is saved first so refreshAdapter, run after PLAYLIST_EXPANDED,
				// scrolls back to it.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;

			// retval stays false for both shuffle entries, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat entries act only with a loaded playlist; without one they fall through to
			// the superclass.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;

			case R.id.share:
				String shareText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String track = audioService.getNowPlayingText();
					if (track != null &&
						track.length() > 0 &&
						! track.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, track);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						boolean isUrl = audioItem.isRemote();
						if (isUrl)
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem selectedItem = playlist.getCurrentItem();
					shareText = buildTrackLabel(selectedItem);
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);

				retval = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				retval = true;
				break;

			default:
				break;
		}

		// The superclass sees the item only when it was not handled here.
		return retval || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saved on every pause so both recreation and returning later restore the scroll.
		saveListPosition();
		
		retainedInstance = false;
	}

	/**
	 * Runs before each show of a managed dialog. For id 2 it fills the five sections from the
	 * trackInfo fields. For id 3 it starts the fetch for gettingTrackInfoItem: live streams
	 * through MetadataTask, assets through AssetInfoTask and other files through FileInfoTask,
	 * each reporting back through a listener that posts dialog 2 with a result or an error text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								textView.setText(trackInfoTitle);
							else
								textView.setText(getString(R.string.track_has_no_title));
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll is applied after the dialog lays out
									// the description; scrolling earlier would be clamped to the
									// unmeasured height.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (gettingTrackInfoItem != null)
				{
					final AudioItem item = gettingTrackInfoItem;
					
					boolean streaming = item.type.isLiveStream();

					if (streaming)
					{
						// A stream whose uri equals lastBadHtml skips the download and goes
						// straight to showTrackInfo with empty metadata, which fills only title
						// and description.
						if (isNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							final MetadataTask.DownloadListener listener =
								new MetadataTask.DownloadListener()
							{
								// Only codes -1 and -3 keep the page, so that stream is not asked again.
								@Override
								public void onError(String html, int code)
								{
									if (code == -1 || code == -3)
										lastBadHtml = html;
								}

								@Override
								public void onMetadataLoaded(TrackMetadata metadata)
								{
									if (item.uri != null)
										removeDialog(3);

									// Clearing both fields stops onSaveInstanceState from saving a
									// finished fetch as pending.
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									if (metadata != null)
										showTrackInfo(item, metadata);
									else
									{
										if (handler != null)
										{
											final String message =
													getString(R.string.error_getting_shoutcast_metadata);
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);
													trackInfoTitle = item.title;
													trackInfoAlbum = "";
													trackInfoArtist = "";
													trackInfoYear = "";
													trackInfoShoutcast = "";
													trackInfoDescription = message;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(2);
												}
											});
										}
									}
								}
							};

							// Kept in trackInfoTask so cancelling dialog 3 or destroying the
							// activity can cancel it.
							final MetadataTask task = new MetadataTask(listener);
							trackInfoTask = task;
							String url = item.uri;
							task.execute(url);
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else
					{
						gettingTrackInfoItem = item;
						
						// Shared by the asset and file tasks. An empty metadata title falls back
						// to the item title, and null artist, album or year become empty strings
						// so their sections hide; a null result shows the file-metadata error as
						// the description.
						final TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo metaData)
							{
								if (item.uri != null)
									removeDialog(3);
								
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (metaData != null)
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												
												trackInfoTitle = (metaData.title != null && metaData.title.length() > 0) ? metaData.title : item.title;
												trackInfoArtist = (metaData.artist != null) ? metaData.artist : "";
												trackInfoAlbum = (metaData.album != null) ? metaData.album : "";
												trackInfoYear = (metaData.year != null) ? metaData.year : "";
												trackInfoShoutcast = "";
												trackInfoDescription = metaData.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
								else
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												
												trackInfoTitle = item.title;
												trackInfoAlbum = "";
												trackInfoArtist = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = getString(R.string.error_getting_file_metadata);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
							}
						};

						if (item.isAsset())
						{
							final AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String filename = item.uri;
								// Asset tracks live inside the playlist's folder; for example
								// folder "music" and uri "a.mp3" open "music/a.mp3", while an
								// empty folder opens the uri as is.
								String folderName = (playlist != null) ? playlist.folder : null;
								if (folderName != null && ! "".equals(folderName))
								{
									filename = folderName + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);

								task.execute(afd);
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = getString(R.string.error_getting_file_metadata);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							final FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							String filename = item.uri;
							task.execute(filename);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown, so checkmarks follow changes made through the toolbar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int checkItemId = -1;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkItemId = R.id.repeat_mode_all;
						break;
					case OFF:
						checkItemId = R.id.repeat_mode_off;
						break;
					default:
						checkItemId = R.id.repeat_mode_off;
				}

				item = subMenu.findItem(checkItemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from requestStoragePermission and map to ringtone, notification and
	 * alarm; only a first result of PERMISSION_GRANTED sets the sound, using the stored track
	 * index. The pending request is cleared afterwards for every code, including those passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromList(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromList(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromList(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
		}

		// Clear pending permission
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are reloaded on return: an EXPANDED status runs the expansion
	 * again and SAVED reloads the cache with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio289670_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// Last updated more than 24 hours ago?
				long maxAgeMillis = 24 * 3600 * 1000;
				loadPlaylistFromCache(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Set when the framework asks for retained state before recreation; onPause sets it back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors the restore in onCreate key by key. The dialog's scroll position is read from its
	 * view only while it is showing, otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save track info dialog state
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
			
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player unless a bind is already in place or requested, always binds the cache
	 * service, registers the three receivers and refreshes the seek bar, which stays disabled
	 * until the player connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Start player service, if necessary
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
					null, this, AudioService.class);
			// Player type 0 is sent on start, the same value the play button sends.
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register service event receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		// Register ringtone set receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Register playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Update UI
		updateSeekBar();
	}

    /**
     * Undoes everything onStart did. An expandable playlist is saved unless the manager is busy
     * saving or expanding; the player is unbound when bound or merely requested, and the cache
     * service always, since onStart always binds it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (! Audio289670_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stop cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbind player service
        if (serviceBound || bindRequested)
        {
            // Unbinding is needed even if the connection has not arrived yet, because bindService
            // already registered it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

		// Unregister service event receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister ringtone set receiver
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset UI controls that might change while the activity is stopped
        titleView = null;
        seekBar = null;

        // Hide refresh progress
        hideRefreshAction();
    }

	/**
	 * Recognizes both ringtone results from SetRingtoneService but takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * A background color of -1 means none was chosen and leaves the control bar as it is; the
	 * title color is passed on to applyThemeColors, where -1 selects the theme's own color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarTitleColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(toolbarTitleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so events
	 * from another playlist never touch these controls. A STATE_CHANGED broadcast without a STATE
	 * extra, or with an unknown name, makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState)
                    {
                        // Preparing already shows pause and the new title, and resets the time to
                        // 0:00 with the blink turned off.
                        case Preparing:
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
                            break;

                        // The seek bar may have been dropped in onStop, so it is looked up again;
                        // the title is blanked unless it already shows the no_track text.
                        case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;

                        // updateSeekBar restarts the once-a-second position polling that stopped
                        // when playback was not running.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
                            break;

                        // Paused starts the blink of the elapsed time, which later states stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        default:
                            break;
                    }
                    
                    // Update adapter view
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int newPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; while stopped and showing
                    // anything else, the title is blanked so a late text does not reappear after
                    // stop.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTitleText(nowPlayingText);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTitleText(errorMessage);
                }
            }
        }
	}

	/**
	 * Turns playlist manager results into the shown playlist. LOADED and EXPANDED both take the
	 * manager's current playlist, apply the stored modes, merge it with the service, refresh the
	 * list and indicators, and hand it to the service when the service was following the old list.
	 * NOT_LOADED starts an expansion, and only an ERROR_EXPANDING status ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, since it compares the service against the
                // old list; it is also true when the service has no playlist.
                boolean keepPlayingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289670_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save playlist
                    savePlaylist();

                    if (keepPlayingCurrentPlaylist)
                    {
                        // Copy new playlist to audio service if it was the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the merge the service may now play this playlist, so controls are
                    // refreshed and a paused track starts blinking.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean keepPlayingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289670_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (keepPlayingCurrentPlaylist)
                    {
                        // Copy new playlist to audio service if it was the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no playlist was delivered, so the spinner cannot stay on.
                hideRefreshAction();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * On connection the service is taken from the binder, controls are refreshed and a paused
     * track starts blinking. A non-empty service playlist that matches the shown one replaces it,
     * so both share the same object; an empty or missing one receives the shown playlist. A
     * non-empty service playlist that does not match leaves both sides unchanged.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder) 
		{
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
			
			updateSeekBar();
			
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use service playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh adapter
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
				}
				else
				{
					// Copy playlist to audio service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);

			final Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
        }

        public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at this screen's cache data file before any list
     * action uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
		{
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCacheFile("Audio289670_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheConnectionState = null;
        }
    };

	/**
	 * Background pass over the playlist that brings cache entries in line with reality and reports
	 * whether the list needs redrawing. An entry flagged downloaded keeps the flag only when
	 * isCacheAllowed is true and its file exists. Queued entries start downloading when downloads
	 * are allowed, PLAYING or STREAMING is reset to STOPPED on every row except the service's
	 * current one, and that row gets STREAMING, PLAYING or PAUSED. The loop stops early once the
	 * task is cancelled.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio289670 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refresh = false;

			if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
					boolean isInWiFi = NetworkState.isCacheAllowed();
					boolean canDownload = NetworkState.isDownloadAllowed();
					
					AudioItem selectedItem = null;
					boolean isCurrent;
					if (activity.audioService != null)
					{
						isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());

						// Get selected item
						selectedItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

						int newPosition;
						int playlistLength = activity.playlist.size();
						for (newPosition = 0; newPosition < playlistLength && ! isCancelled(); ++newPosition)
						{
							AudioItem item = activity.playlist.getItem(newPosition);
							
							if (item != null)
							{
								String id = item.uri;
								
								boolean selected = item.isSameAs(selectedItem);

								if (activity.audioCacheService.hasItem(id))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(id);
									
									// If item claims to be downloaded, validate it by checking if the file exists
									if (cacheItem.downloaded && ! (isInWiFi && activity.hasCachedFile(id)))
									{
										activity.audioCacheService.setDownloaded(id, false);
										refresh = true;
									}
									
									CacheItem.CacheState state = cacheItem.state;
									if (canDownload && (state == CacheItem.CacheState.QUEUED))
									{
										if (item.isDownloadable())
										{
											if (! item.type.isLiveStream())
												activity.audioCacheService.download(item.uri, false, false);
										}
									}
									else if ((state == CacheItem.CacheState.PLAYING) ||
											(state == CacheItem.CacheState.STREAMING))
									{
										if (! isCurrent || ! selected)
										{
											activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
											refresh = true;
										}
									}
								}
								
								if (isCurrent && selected)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
											refresh = true;
										}
										else
										{
											activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
											refresh = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
										refresh = true;
									}
								}
							}
						}
					}
					else
					{
						// Make sure downloaded items exist
						int newPosition;
						int playlistLength = activity.playlist.size();
						for (newPosition = 0; newPosition < playlistLength && ! isCancelled(); newPosition++)
						{
							AudioItem item = activity.playlist.getItem(newPosition);
							if (item != null)
							{
								String id = item.uri;
								if (activity.audioCacheService.hasItem(id) &&
										activity.audioCacheService.getItem(id).downloaded &&
										! (isInWiFi && activity.hasCachedFile(id)))
								{
									activity.audioCacheService.setDownloaded(id, false);
									refresh = true;
								}
							}
						}
					}
				}
			}
			
			// Boxed so onPostExecute can read it back from the untyped result.
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the pass changed something and the task was not cancelled in the
		 * meantime.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean)result;
			
			if (! isCancelled())
			{
				if (refresh && activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
