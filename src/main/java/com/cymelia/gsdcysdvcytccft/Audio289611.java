/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * intents, with a bound AudioCacheService for downloads. onStart binds both services and registers
 * broadcast receivers, and onStop undoes both. Service broadcasts update the seek bar, title text
 * and play/pause buttons. Playlist manager broadcasts replace the activity's playlist and hand it
 * to the service. Shuffle and repeat modes persist in named shared preferences, while scroll
 * position and playback state go to the activity's own preferences. Per-track context menu actions
 * open track-info dialogs, manage downloads, or set a track as ringtone, notification or alarm
 * sound after a settings-write and storage permission chain.
 */
package com.cymelia.gsdcysdvcytccft;

import android.Manifest.permission;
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
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.cymelia.gsdcysdvcytccft.AudioService.PlaybackState;
import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, item-click and context-menu listener interfaces itself, so
 * refreshPlaylistAdapter passes this same instance to PlaylistAdapter three times.
 */
public class Audio289611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean isFirstRun = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached under the "material" theme.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Filled from the default display's rotation at the end of onCreate; -1 means no rotation has
	 * been read yet.
	 */
	private int lastRotation = -1;
	/**
	 * Set true when the framework asks for a retained non-configuration instance, and cleared
	 * again on every onPause.
	 */
	private boolean retainingInstance = false;

	/**
	 * The activity's own list. onServiceConnected can replace it with the service's instance when
	 * the two match, after which both sides share one object and its current index.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. showRefreshAction uses it to expand
	 * the action view; without it the request is parked in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand, load
	 * and save, rather than one built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter refresh starts track 0; onCreate always
	 * clears it.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Records that the refresh progress was requested before the menu existed, so
	 * onCreateOptionsMenu starts it once the item is available; also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
	 */
	private boolean needRefreshAction;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unresolved; onCreate looks the resource id up once and the share fallbacks reuse
	 * it.
	 */
	int appNameResId = -1;
	
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
	 * answer. -1 in either field means nothing is pending, and every path that ends the request
	 * resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * These three keys go into the activity-private preferences from getPreferences, not into the
	 * named file below.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * These two keys live in the SHARED_PREFERENCES_NAME file and hold enum names that are read
	 * back with valueOf.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_ACTION_READY = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Extras on the intents sent to AudioService; the track index picks the track to play.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE";

	private static final String ACTION_LAUNCH = "com.cymelia.gsdcysdvcytccft.audio.action.START";

	private static final String SHARED_PREFERENCES_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";

	/**
	 * Cache file name handed to the cache service once it connects.
	 */
	private static final String CACHE_FILE_NAME = "Audio289611_cache.dat";
	/**
	 * File name the playlist manager uses when loading, saving or expanding this list.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio289611_playlist.json";
	
	/**
	 * Identical path given to both playlist builders, so a statically built list and an expanded
	 * one carry the same identity.
	 */
	private static final String PLAYLIST_ID = "Audio289611/playlist_772900_703316_289611";

	/**
	 * 24 × 60 × 60 × 1000; passed as the maximum age when loading the saved playlist.
	 */
	private static final int MILLISECS_PER_DAY = 86400000;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle and compared against the "no
	 * track" string by the broadcast receiver.
	 */
	private String statusText;

	/**
	 * A single Toast is created lazily and reused, so repeated mode toggles replace the message
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Both colors are recomputed by applyToolbarTheme. Active controls get highlightColor;
	 * inactive shuffle and repeat indicators get defaultIconColor.
	 */
	private int highlightColor = 0xdfffffff;
	private int defaultIconColor = 0xdfffffff;
	
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
	 * soon as bindService is called. Together they stop a second bind and tell onStop whether to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private AudioService audioService;
	
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private CacheLoader pendingCacheEntry;

	// For optional context menu item

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// For options menu

	private boolean shareActionVisible = true;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Visibility flip state for titleBlinker; it is inverted on every tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Each tick alternates currentTimeView between visible and invisible, so the elapsed time
	 * flashes. It is started when playback is paused, and stopped with the view forced visible on
	 * Preparing, Playing and Stopped.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created when the activity is constructed, so its posts run on the UI thread; showTrackInfo
	 * and onPrepareDialog use it to move dialog work out of task callbacks and dialog preparation.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// The binder carries a reference to the service; the player and cache connections both
			// unwrap it the same way.
			ServiceBinder binder = (ServiceBinder) iservice;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// If the service already holds this list and is paused when we reconnect, resume the
			// flashing elapsed time.
			if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused)
				if (titleBlinker != null)
					titleBlinker.start();

			// Give the service our playlist if it has none, or take over the
			// service's playlist if it is the same list.

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks receives our list without autoplay, so binding alone
				// never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A refresh requested before the service was bound is honoured now by playing the
				// first track.
				if (needsPlaylistRefresh)
				{
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}

			// Set shuffle and repeat icon states.

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice)
		{
			ServiceBinder binder = (ServiceBinder) iservice;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Tells the cache service which cache file belongs to this screen; this must run
			// before any cache lookups by this activity.
			cacheService.setCurrentCacheFile(CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Any cache entry waiting on the service is dropped when the service goes away.
			pendingCacheEntry = null;
		}
	};

	/**
	 * Track-info texts filled by showTrackInfo, shown by onPrepareDialog for dialog 2, and saved
	 * in the bundle so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * URI of the last stream whose metadata request ended with error code -1 or -3. hasNewHtml
	 * compares against it, so that stream is not fetched again. It is volatile because a task
	 * callback writes it.
	 */
	volatile String lastBadHtml;	
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Non-null while dialog 3 is loading info for this item. It is saved in the bundle, and
	 * onCreate treats its presence as a track-info dialog being open.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself after 1000
	 * ms only while the service is still playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text falls back to "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Returns true for any non-null URI that differs from the last failed one. While lastBadHtml
	 * is null, every non-null URI counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and the file path it maps
	 * to exists on disk.
	 */
	private boolean hasCacheFile(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio289611_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		// Class names of the screens treated as parents, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent reachability is delegated to the shared static helper.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
	 * allowed and an action is pending, the chain continues with the storage check; otherwise the
	 * pending action is dropped. The else belongs to the canWriteSettings test, not to the request
	 * code test.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Button ids select the action; every playback action is sent to the service as an intent
		// rather than a direct method call.
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the activity's list to the service each time and starts at the
					// list's current index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this list, the service moves to the previous track.
				// Otherwise only the local cursor moves and the rows are redrawn, with no sound.
				if (isCurrentPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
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
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Mirrors the previous button: the service advances when it owns this list;
				// otherwise the local list advances manually and the rows are redrawn.
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes and shows a toast naming the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean consumed = false;
		int trackIndex = -1;
		
		// The menu item id carries the track index, as onCreateItemContextMenu adds items with the
		// row position as id; the group id selects the action.
		trackIndex = menuItem.getItemId();
		if (trackIndex != -1)
		{
			switch (menuItem.getGroupId())
			{
			// Download and then play. When the cache service is bound it is called directly with
			// the autoplay flag. When it is not bound, a DOWNLOAD intent with AUTOPLAY true starts
			// the service instead. Live streams and non-downloadable items are skipped.
			case 0x0000000b:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(item.uri, false, true);
						else
						{
							// Need to start service to load cache, play when loaded.

							Intent cacheIntent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									item.uri);
							cacheIntent.putExtra(
									"com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Groups 14 and 15 both simply play the chosen track.
			case 14:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Same as the download-and-play group, but with autoplay false in both the direct call
			// and the intent.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(item.uri, false, false);
						else
						{
							Intent cacheIntent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									item.uri);
							cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
				break;
			// Pauses only when the service holds this list and the chosen row is its current
			// track, so pausing from another row does nothing.
			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService
								.getPauseAction(), null, this, audioService
								.getClass());
						startService(playIntent);
					}
				}
				break;
			// Stop follows the same rule as pause: only for the current track of the list the
			// service holds.
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService
								.getStopAction(), null, this, audioService
								.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Restarts a track. For the service's current track it seeks to 0 and also resets the
			// stored cache progress. For any other track only the stored progress is reset. Rows
			// are redrawn only when something changed.
			case 18:
			{
				boolean songChanged = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						songChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						songChanged = true;
					}
					if (songChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
				break;
			// Deletes the cached copy, directly through the bound service or else through a DELETE
			// intent that starts it.
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
						if (cacheService != null)
							cacheService.deleteItem(item.uri);
						else
						{
							Intent cacheIntent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									item.uri);
							startService(cacheIntent);
						}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog then starts the loader
			// that fills the info dialog.
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Groups 1, 2 and 3 use the group number as the action code. If writing system
			// settings is already allowed, the storage permission step comes next; otherwise the
			// user is first sent to the settings permission screen.
			case 1:
				if (ringtoneMenuEnabled)
					if (canWriteSettings())
						requestStoragePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				break;
			case 2:
				if (notificationMenuEnabled)
					if (canWriteSettings())
						requestStoragePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				break;
			case 3:
				if (alarmMenuEnabled)
					if (canWriteSettings())
						requestStoragePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				break;
			// Shares a text built from the item's tags; if that text is empty, a "listening to"
			// line with the app name is shared instead.
			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String shareText = buildNowPlayingText(item);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			default:
				// Unknown groups return the superclass answer at once, skipping the consumed flag
				// below.
				return super.onContextItemSelected(menuItem);
			}
			// Every handled group counts as consumed, even when its action did nothing.
			consumed = true;
		}
		else
			consumed = super.onContextItemSelected(menuItem);
		return consumed;
	}

	/**
	 * Wires the controls, then decides how the playlist is obtained: loaded or expanded by the
	 * playlist manager, or built directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio289611_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// The stub inflates the control bar without assigning a new id, so the views inside
			// keep their own ids for the lookups below; if inflation returns nothing, the stub is
			// hidden.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean wasShowingTrackInfo = false;
		
		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);
		
		// Read instance state if restored

		if (savedInstanceState != null)
		{
			boolean state = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			wasShowingTrackInfo = state;
			showingTrackInfo = state;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			// A track-info request in progress counts as an open dialog for the load age decision
			// below.
			if (pendingTrackInfoItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(STATE_REFRESH_ACTION_READY);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		// A restored refresh request is never carried over; only explicit triggers set it again.
		needsPlaylistRefresh = false;
		// When the manager is not already loading, an expandable list is loaded with a maximum age
		// of one day. If a track-info dialog was or is open, the age passed is 0 instead. For
		// example, a fresh start passes 86400000.
		if (!Audio289611_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio289611_track_types,
					R.array.Audio289611_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0;
				if (!showingTrackInfo && !wasShowingTrackInfo)
					maxAge = MILLISECS_PER_DAY;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built straight from the four resource arrays with the
				// persisted modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		        builder.path = PLAYLIST_ID;
		        builder = builder.withResources(this,
						R.array.Audio289611_track_files,
						R.array.Audio289611_track_titles,
						R.array.Audio289611_track_descriptions,
						R.array.Audio289611_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio289611_track_types,
						R.array.Audio289611_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio289611_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial rotation value
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 is the same int as 0xffffffff, so applyToolbarTheme takes its theme-colour branch.
		applyToolbarTheme(-1);
	}

	// Dialog methods

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it
		// each time it opens. Dialog 3 is an indeterminate progress dialog shown while info loads.
		Dialog dialog = null;
		switch (id)
		{
		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder = dialogBuilder.setTitle(R.string.track_info_dialog_title);
			dialogBuilder = dialogBuilder.setView(trackInfoView);
			dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
	            public void onClick(DialogInterface dialogInterface, int which)
	            {
					// Either closing path clears showingTrackInfo, so the dialog is not reopened
					// after recreation.
					showingTrackInfo = false;
				}
			});
			
			dialogBuilder = dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			});
			
			dialog = dialogBuilder.create();
			break;
		}
		case 3:
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog stops the loader and removes dialog 3, so the
					// next showDialog(3) builds a fresh one and onPrepareDialog starts a new load.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = null;
		// The share action is pinned to the toolbar when enabled, and removed from the menu
		// otherwise.
		if (shareActionVisible)
		{
			shareItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable lists. A progress request that arrived
		// before the menu existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass receives the inflater with a false flag and produces the return value.
		boolean consumed = super.onCreateOptionsMenu(inflater, menu, false);
		return consumed;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink timer and any running info task so neither fires into a destroyed
		// activity.
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		Intent shareIntent = null;
		
		// Items handled here set consumed; the rest fall through to the superclass.
		switch (item.getItemId())
		{
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			consumed = true;
			break;
		}
		case R.id.refresh:
		{
			// Refresh first stores the scroll position and playback state, then asks the manager
			// to rebuild the list.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		// The shuffle items leave consumed false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat items take effect only when a playlist exists, and are consumed only then.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		// Share text comes first from the service's now-playing text, skipping the "no track"
		// placeholder, with the stream URI appended for remote items. Without a loaded track it
		// comes from the list's current item. If still empty, it falls back to the app name.
		case R.id.share:
		{
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				int currentPosition = playlist.getCurrentIndex();
				if (currentPosition != -1)
					shareText = buildNowPlayingText(
							playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			consumed = true;
			break;
		}
		default:
			break;
		}
		
		if (!consumed)
			consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are stored on every pause so onRestart and
		// refreshPlaylistAdapter can restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog)
	{
		super.onPrepareDialog(i, dialog);
		// For dialog 2, the title always shows, falling back to a "no title" string. Artist,
		// album, year, stream details and description each show their heading, separator and text
		// only when non-empty, and are otherwise removed from the layout.
		if (i == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the dialog has laid out its text.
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
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (i == 3)
		{
			// For dialog 3, the loader is chosen by item kind: stream metadata for live streams,
			// asset file tags for packaged files, and file tags otherwise.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String html = item.uri;
					// A stream that failed last time skips the request and shows the dialog with
					// empty metadata.
					if (hasNewHtml(html))
					{
						pendingTrackInfoItem = item;
						MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener()
						{
							@Override
                            public void onMetadataLoaded(TrackMetadata shoutcastMetadata)
							{
								showTrackInfo(item, shoutcastMetadata, null);
							}

							@Override
							public void onError(String html, int code)
							{
								// Only error codes -1 and -3 mark the URI as bad; other errors
								// allow a retry next time.
								if (code == -1 || code == -3) lastBadHtml = html;
							}
						};
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, TrackMetadata.empty(), null);
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
                        public void onTrackInfo(TrackInfo info)
						{
                            showTrackInfo(item, TrackMetadata.empty(), info);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "music" and uri "a.mp3" open "music/a.mp3".
							String fileToCheck = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
								fileToCheck = assetFolder + "/" + fileToCheck;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileToCheck);
							assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() 
								{
									@Override
                                    public void run()
									{
										showTrackInfo(item, null, null);
									}
								});
							}
						}
					}
					else
					{
						// Files that are not assets are read by URI on a background task.
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			if (handler != null)
			{
				handler.post(new Runnable() 
				{
					@Override
                    public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the shuffle submenu entry matching the persisted mode; the variable holds
		// whichever entry is current, on or off.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				MenuItem menuItemOff = shuffleSubmenu
						.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItemOff != null)
					menuItemOff.setChecked(true);
			}
		}
		// Ticks the repeat submenu entry for the persisted mode; an unknown mode ticks "off".
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu shuffleSubmenu = repeatModeItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItemNone = shuffleSubmenu.findItem(itemId);
				if (menuItemNone != null)
					menuItemNone.setChecked(true);
			}
		}
		boolean consumed = super.onPrepareOptionsMenu(menu);
		return consumed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// The request code equals the action code, because requestStoragePermission passes
		// actionCode as the code. A cancelled request gives empty arrays, hence the length check.
		// The pending fields are cleared on every outcome.
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingPermissionTrack,
						RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingPermissionTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingPermissionTrack,
						RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on return: an EXPANDED status starts a new
		// expansion, and a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio289611_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(MILLISECS_PER_DAY);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that a configuration change is keeping this instance's retained object; onPause
		// clears the flag again.
		retainingInstance = true;
		
		Object instance = super.onRetainCustomNonConfigurationInstance();
		return instance;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live from the open dialog so the restored dialog reopens at
		// the same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_REFRESH_ACTION_READY, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reread on every start so a changed preference is picked up.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		Intent intent;
		// The player is bound at most once per start cycle. The launch intent carries player type
		// 0.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			intent = new Intent(ACTION_LAUNCH, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping registrations paired.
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
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Brings the seek bar in line with whatever service state is already known.
		updateSeekBar();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarbackgroundColor, int toolbarTextColor)
	{
		// A background of 0xffffffff leaves the control bar's background unchanged; any other
		// value is also applied to the bar. The text colour is passed on either way.
		if (toolbarbackgroundColor != 0xffffffff)
		{
			toolbarColor = toolbarbackgroundColor;
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomLayout != null)
				bottomLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(toolbarTextColor);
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

	/**
	 * Always returns "audio_event"; the lower-casing runs on a constant.
	 */
	private static String getEventName()
	{
		String eventName = null;
		
        eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving it.
		if (playlistExpandable)
			if (!Audio289611_PlaylistManager.isSaving(this))
				savePlaylist();
		// Cancel sync
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only if a bind was requested or completed, since unbinding an unbound connection
		// throws.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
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
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so setTrackTitle and updateSeekBar look them up again after
		// restart. Hiding the refresh action also clears any deferred progress request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty tags. For example, title "Song",
	 * artist "Band" and album "Live" give "Song (Band, Live)", and a remote item adds " " plus its
	 * URI. A title with no tags is used alone. No title falls back to the URI. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (!hasArtist && !hasAlbum && !hasYear)
				{
					// Do nothing when metadata is blank
				}
				else
				{
					String tags = title + " (";
					if (hasArtist)
					{
						tags = tags + artist;
						if (hasAlbum)
						{
							tags = tags + ", " + album;
						}
						if (hasYear)
							tags = tags + ", " + year;
					}
					else if (hasAlbum)
					{
						tags = tags + album;
						if (hasYear)
							tags = tags + ", " + year;
					}
					else if (hasYear)
						tags = tags + year;
					title = tags + ")";
				}
				nowPlayingText = title;
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				nowPlayingText = item.uri;
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value.
	 */
	private String getSoundTypeName(int soundType)
	{
		String nameText = null;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameText = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameText = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			nameText = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return nameText;
	}

	/**
	 * A foreground of -1 (0xffffffff) means "use the toolbar theme's text colour". Playback
	 * buttons and times get the highlight colour, while shuffle and repeat start with the inactive
	 * colour derived from it.
	 */
	private void applyToolbarTheme(int foregroundColor)
	{
		if (foregroundColor == 0xffffffff)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			highlightColor = foregroundColor;
		// When the theme attribute is missing, the inactive colour stays equal to the highlight
		// colour.
		defaultIconColor = highlightColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(highlightColor, Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(highlightColor, Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(highlightColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(highlightColor);
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(highlightColor, Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(highlightColor, Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(defaultIconColor, Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(defaultIconColor, Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(highlightColor);
	}

	/**
	 * statusText is recorded even when the title view is not found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Records the pending action and shows an explanation dialog. OK opens the system screen for
	 * this package with request code 50, which onActivityResult continues; every other outcome
	 * clears the pending action.
	 */
	private void requestWriteSettingsPermission(int actionCode, int trackIndex)
	{
		pendingPermissionType = actionCode;
		pendingPermissionTrack = trackIndex;
		int errorLabelId = R.string.write_settings_permission_request;
		String errorLabel = getString(errorLabelId);
		DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
				case Dialog.BUTTON_NEGATIVE:
				case Dialog.BUTTON_NEUTRAL:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				case Dialog.BUTTON_POSITIVE:
				{
					Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					manageWriteIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
					startActivityForResult(manageWriteIntent, 50);
					break;
				}
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(errorLabel, requestPermissionListener, cancelListener);
	}
	
	/**
	 * Records the pending action. Without storage permission, it either shows a rationale dialog
	 * first or requests the permission directly, using the action code as request code. With
	 * permission already granted, it performs the action at once and clears the pending fields.
	 */
	private void requestStoragePermission(final int actionCode, final int trackIndex)
	{
		pendingPermissionType = actionCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
			{
				int errorLabelId = R.string.file_save_permission_request;
				String errorLabel = getString(errorLabelId);
				DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
						case Dialog.BUTTON_NEGATIVE:
						case Dialog.BUTTON_NEUTRAL:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							// The rationale's OK button uses the stored pending type as request
							// code, so onRequestPermissionsResult knows which sound type to set.
							ActivityCompat.requestPermissions(Audio289611.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(errorLabel, requestPermissionListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, actionCode);
		}
		else
		{
			switch (actionCode)
			{
			case 1:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * The same click listener serves both buttons, so it must switch on the button value it
	 * receives.
	 */
	private void showPermissionDialog(String errorLabel, DialogInterface.OnClickListener requestPermissionListener, DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(errorLabel)
			.setPositiveButton(android.R.string.ok, requestPermissionListener)
			.setNegativeButton(android.R.string.cancel, requestPermissionListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}
	
	/**
	 * Requires mounted external storage and a valid track. Live streams cannot be used as sounds,
	 * and a ringtone is refused on devices without a phone radio. Otherwise the item, folder and
	 * type are sent to SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int soundType)
	{
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(state))
			externalStorageAvailable = true;
		if (externalStorageAvailable)
		{
			AudioItem ringtoneItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					ringtoneItem = playlist.getItem(trackIndex);
				if (ringtoneItem != null)
				{
					if (ringtoneItem.type.isLiveStream())
					{
						String sourceType = getSoundTypeName(soundType);
						String text = getString(R.string.unable_to_set_live_stream, sourceType);
						Toast.makeText(this, text,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService()
								&& soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM",
									ringtoneItem);
							intent.putExtra(
									"com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the playlist manager to read the saved list. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.LOAD",
				null, this,
				Audio289611_PlaylistManager.class);
		intent.putExtra(
		    "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
		    PLAYLIST_FILE_NAME);
		intent.putExtra(
		    "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.SAVE",
				null, this,
				Audio289611_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		// The list is handed over through the manager's static slot, which must be set before the
		// service starts processing the intent.
		Audio289611_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes an empty list with this screen's identity and modes through the manager's static
	 * slot, and passes the resource array ids as extras. It asks for a save after expanding and
	 * shows the refresh progress until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio289611_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
        builder.path = PLAYLIST_ID;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio289611_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio289611_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio289611_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio289611_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio289611_track_types);
	    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later refreshes only swap its playlist.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, R.layout.audio_list_row_audio289611));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
						adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Scrolls back to the first fully visible row stored by savePlaybackState, or to
				// the top if none was stored.
				int savedIndex = preferences.getInt(KEY_LIST_INDEX, 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(savedIndex);
			}
			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different list; a service already playing is left alone.
			if (needsPlaylistRefresh && playlist != null && audioService != null)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped())
					playTrackAt(0);
				else if (audioService.isPaused() && !sameList)
					playTrackAt(0);
				needsPlaylistRefresh = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// A service that holds no list simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.reset();
				// When the service holds a different object from the activity's list, it is
				// replaced only by a matching list, and the track it is on is located in the new
				// list.
				if (!currentPlaylist.equals(playlist))
				{
					if (!currentPlaylist.matches(newPlaylist))
						return;
					int trackIndex = currentPlaylist.getCurrentIndex();
					// If the service list's index is -1 or no longer points at the item actually
					// playing, the playing item is searched in the new list, first by item and
					// then by URI. The index is applied only if it is valid there.
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem savedItem = audioService.getCurrentItem();
						if (savedItem != null)
						{
							// Look the track up by item, then by file name
							trackIndex = newPlaylist.indexOf(savedItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(savedItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						// Set current position in new list
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list inherits the service's playback state, so rows drawn from it show
				// the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, persists it, and optionally
	 * toasts. Turning shuffle on reshuffles the activity list, while the service list is shuffled
	 * only if its order differs from the order just produced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				boolean playlistMatches = false;
				if (playlist != null)
					playlistMatches = servicePlaylist.hasSameOrder(playlist);
				if (!playlistMatches)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode called right after already sees
				// the new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Reads the persisted mode, defaulting to SEQUENTIAL. The list, service or SEQUENTIAL
	 * fallbacks are used only when the preferences object itself is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			String modeString = preferences.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Shuffle on only recolours the indicator with the highlight colour; the other modes also
	 * reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(defaultIconColor, Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(highlightColor, Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(defaultIconColor, Mode.SRC_IN);
			}
	}

	/**
	 * Pushes the mode to the service and the activity list, updates the indicator, persists it
	 * with a synchronous commit, and toasts when text is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE,
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Same lookup order as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			String modeString = preferences
					.getString(
							KEY_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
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
	 * ONE_TRACK shows the repeat-one icon highlighted, ALL_TRACKS the plain repeat icon
	 * highlighted, and OFF the plain icon in the inactive colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			switch (repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(defaultIconColor, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(highlightColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(highlightColor, Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(defaultIconColor, Mode.SRC_IN);
			}
	}

	private void savePlaybackState()
	{
		int firstVisibleItem;
		
		if (layoutManager != null)
		{
			// No fully visible row gives -1, which is stored as 0.
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, firstVisibleItem);
					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list matching the activity's list, whether or not audio is
	 * playing; most UI updates are gated on this.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean result = false;
		result = audioService != null && playlist != null 
			&& playlist.matches(audioService.getPlaylist());
		return result;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as having no phone service; a missing telephony manager is
	 * treated as having one.
	 */
	private boolean hasPhoneService()
	{
		boolean phoneService = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null)
		{
			switch (telephony.getPhoneType())
			{
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneService = false;
			}
		}
		return phoneService;
	}
	
	/**
	 * Clears the loader state at once, then in a posted runnable closes progress dialog 3, fills
	 * the info fields and opens dialog 2. This lets task callbacks on any thread call it.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() 
			{
				@Override
                public void run()
				{
					removeDialog(3);
					// The empty metadata is recognised by identity. Real stream metadata adds the
					// current song under the item title and builds online status, listeners, peak,
					// maximum and bitrate lines.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = status + separator
								+ current + separator
								+ peak + separator
								+ max + separator
								+ bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are the file's tags. A stream, or tags that could not
					// be read, leave them blank, and onPrepareDialog hides those rows.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// A newly loaded info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String html = item.uri;
					hasNewHtml(html);
				}
			});
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, since onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only when the service holds this list. Its maximum is the track
			// duration, so progress values are in the same unit as getPosition.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				int position;
				
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when the title view was
					// dropped, for example by playTrackAt or onStop.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					if (position != -1)
						setTotalTimeText(TimeFormatter.format(position));
					else
						setTotalTimeText("0:00");
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this list;
						// programmatic setProgress calls never seek.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				
					@Override
                    public void onStartTrackingTouch(SeekBar bar)
					{
					}
				
					@Override
                    public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The pause button replaces play only while audio plays from this list; otherwise play is
	 * shown.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		boolean useListTracks = false;
		
		if (isPlaying && isCurrentPlaylistPlaying())
			useListTracks = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (useListTracks)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (useListTracks)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu theContextMenu, int position)
	{
		// Group ids here match the cases in onContextItemSelected: 6 for info, 1–3 for the sound
		// types, 4 for share. Each item id is the row position. The ringtone entry is offered only
		// on devices with phone service.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				theContextMenu.setHeaderTitle(item.title);
				theContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				theContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && hasPhoneService())
				theContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				theContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				theContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				theContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void playTrackAt(int position)
	{
		// The local list's current index is set before the service receives the list, so the
		// service starts from the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			// Set playlist in service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar reload the now-playing
			// text.
			trackTitleView = null;
			
			// If the service is not bound yet, the play intent itself is used to bind;
			// onServiceConnected then updates the seek bar.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with empty text and then reused, so a new message replaces any toast
			// still on screen.
			if (toast == null)
			{
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Brings cache records in line with files on disk and the service's playback state off the UI
	 * thread. The activity field must be set before execution, and onPostExecute redraws the rows
	 * only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio289611 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// When caching is not allowed, files are never checked, so every downloaded record
				// is marked not downloaded.
				boolean deleteExpired = NetworkState.isCacheAllowed();
				boolean downloadQueued = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					boolean playlistMatches = activity.playlist.matches(activity.audioService
							.getPlaylist());
					// Without a matching list, AudioItem.empty() is compared instead, and the
					// current-item branch below is also gated on playlistMatches.
					AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item
									.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								// If item is marked downloaded but its file
								// can't be found, mark it not downloaded
								if (cacheItem.downloaded)
								{
									boolean exists = false;
									if (deleteExpired)
										exists = activity.hasCacheFile(uri);
									if (!exists)
									{
										activity.cacheService
												.setDownloaded(uri, false);
										changed = true;
									}
								}
								// Start downloading queued items when allowed
								CacheState status = cacheItem.state;
								// Queued entries start downloading when downloads are allowed,
								// except for live streams and non-downloadable items.
								if (downloadQueued && status == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
								{
									// A record left PLAYING or STREAMING for a track that is not
									// the service's current one is reset to STOPPED.
									if (!playlistMatches || !isCurrentItem)
									{
										// If status is wrong, fix it
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playlistMatches && isCurrentItem)
							{
								// If status is wrong, fix it
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri,
												CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri,
												CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri,
											CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Mark downloaded items whose file can't be found as not downloaded
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(deleteExpired && activity.hasCacheFile(uri)))
							{
								activity.cacheService
										.setDownloaded(
												uri,
												false);
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result reaches onPostExecute, which unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean res = (Boolean) result;
			if (!isCancelled() && res.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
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

	/**
	 * Ignores every broadcast unless the service holds this activity's list, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
         * Receives broadcast intents.
		 */
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			PlaybackState state = null;
			String stateString = null;
			int seekPosition = 0;
			String nowPlayingText = null;
			String errorMessage = null;
			if (isCurrentPlaylistPlaying())
			{
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
				{
					stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
					// Enum.valueOf throws if the extra is missing or unknown.
					state = PlaybackState.valueOf(stateString);
					switch (state)
					{
					// Paused shows the play button and starts the elapsed-time flashing.
					case Paused:
						updatePlayPauseVisibility(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					// Preparing shows the new title, shows pause, stops flashing with the time
					// visible, and resets progress to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the progress and button and stops flashing. It blanks the
					// title unless the title is already the "no track" text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null 
							&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing reloads duration and position and restarts the progress loop through
					// updateSeekBar.
					case Playing:
						updateSeekBar();

						updatePlayPauseVisibility(true);
						if (titleBlinker != null 
							&& currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after each state change so they show the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
					// An empty text shows the "no track" placeholder. While stopped, a real text
					// is blanked unless the title already shows that placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else
					{
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
							if (statusText != null 
								&& !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
				{
					// Service errors replace the title text when a message is present.
					errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
	 * list, receives the persisted modes, is handed to the service and shown; a missing saved list
	 * triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
        /**
         * Receives broadcast intents.
         */
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			
			if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean changed = false;
				// changed is computed against the list before replacement; it is true when the
				// service has no list or holds one matching the old list, and only when
				// audioService is non-null.
				if (audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.matches(playlist))
						changed = true;
				}
				// Save shuffle and repeat in loaded playlist
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio289611_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The loaded list replaces the activity's and takes the persisted modes, since
					// the file's own modes may be older.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// The loaded list is saved straight back through the manager.
					savePlaylist();
					
					// For a service that had no list or the same list, the new instance is set
					// again and playback starts from index 0.
					if (changed)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (audioService.getPlaybackState() == PlaybackState.Paused)
							{
								if (titleBlinker != null)
									titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean changed = false;
				if (audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.matches(playlist))
						changed = true;
				}
				// Save shuffle and repeat in loaded playlist
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio289611_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (changed)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress ends once the expanded list has arrived.
				hideRefreshAction();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// Only an expansion error stops the refresh progress; other statuses are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        /**
		 * Receives broadcast intents.
         */
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET"
					.equals(action))
			{
			}
			else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR"
					.equals(action))
			{
			}
		}
	}

}
