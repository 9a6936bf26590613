/*
 * An Android activity that lists an audio playlist in a RecyclerView, drives a bound AudioService
 * with play, pause, stop, previous and next intents, and mirrors the service's broadcasts on the
 * seek bar, title, time labels and play/pause buttons. onStart binds the player and cache services
 * and registers three receivers; onStop saves an expandable playlist, unbinds both services and
 * unregisters the receivers. The playlist is either built directly from resource arrays in
 * onCreate or loaded or expanded by Audio289572_PlaylistManager. That manager's broadcasts replace
 * the playlist field and pass it to the service through adoptPlaylist. Shuffle and repeat modes
 * are kept in shared preferences and copied into both playlists. Context-menu actions set system
 * sounds after a write-settings and storage-permission sequence, share text, manage cache
 * downloads, or open a track-info dialog filled by background tasks.
 */
package com.cymelia.gsdcysdvcytccft;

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

public class Audio289572 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog id for the track-info view. The dialog is created once by onCreateDialog and refilled
	 * from the trackInfo fields in onPrepareDialog each time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog id for the indeterminate progress dialog. Preparing this dialog in onPrepareDialog is
	 * what starts the metadata or file-info task for pendingItem, so showDialog with this id
	 * doubles as the fetch trigger.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The adapter is a PlaylistAdapter, created on the first refreshList call and later given a
	 * new playlist instead of being replaced. Several handlers cast getAdapter() to
	 * PlaylistAdapter and call notifyDataSetChanged on it after state changes.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the item, and set back to null when refreshAvailable is
	 * false. Until then, showRefreshItem and hideRefreshItem only update refreshSpinning.
	 */
	private MenuItem refreshItem;

	/**
	 * Static, so one helper is shared by every instance of this activity; it is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * True when Playlist.isExpandable says the track arrays must be expanded through the playlist
	 * manager. It gates the playlist save in onStop and the reload or re-expansion in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection, or a refreshList call with a bound service, starts
	 * track 0 and then clears the flag. onCreate resets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu replays it. The value is also kept across recreation through instance
	 * state.
	 */
	private boolean refreshSpinning;
	private boolean refreshAvailable;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	private static boolean firstLaunch = true;

	/**
	 * The activity's own playlist. After a matching sync in onServiceConnected it is the very
	 * object the service holds; otherwise it is separate, and isPlayingPlaylist tells the two
	 * cases apart.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is compared against the no_track string to decide
	 * whether a stop or completion should blank the title, and it is saved in instance state.
	 */
	private String statusText;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheSession;
	/**
	 * Null until cacheConnection connects. The download and delete actions fall back to sending
	 * intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
    private boolean cacheBound;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaybackCacheSyncTask syncTask;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A value of -1 means not yet resolved; onCreate looks it up once through AppNameHelper, for
	 * use in the share fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Tint for the active controls and time labels. applyToolbarColors replaces it with the
	 * toolbar theme text color or a palette swatch.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Tint for inactive mode indicators. It is derived from accentColor through
	 * ThemeUtils.getInactiveColor whenever applyToolbarColors runs.
	 */
	private int dimColor = 0xDFFFFFFF;
	private int toolbarColor;

    /**
     * Assigned when playerConnection connects and cleared only in onDestroy. Between onStop and
     * onDestroy it can therefore still reference a service that is no longer bound.
     */
    private AudioService audioService;
	/**
	 * serviceBinding marks a bindService call that has not yet connected, so that onStart and
	 * playTrack do not bind twice. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Holds the request waiting for a permission prompt or the system write-settings screen: 1 for
	 * ringtone, 2 for notification, 3 for alarm. Together with pendingItemIndex, -1 means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches. They gate both the context menu entries added in onCreateItemContextMenu
     * and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is forced to show as an action; when false, it is removed
     * from the menu.
     */
    private boolean shareInMenu = true;

	/**
	 * A single Toast reused by showToast, so quick mode changes replace the message text instead
	 * of queuing new toasts.
	 */
	private Toast toast = null;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Phase of the blinking current-time label. Each blink tick applies this value and then flips
     * it.
     */
    private boolean blinkVisible = false;
	/**
	 * Created with the activity, on the main thread. Task callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; stays -1 if no display is returned.
	 */
	int rotation = -1;

	/**
	 * True while the track-info dialog should be visible. It is saved in instance state, and on
	 * recreation it forces a playlist load with maximum age 0.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	/**
	 * Scroll offset of the track-info description. onSaveInstanceState reads it from the dialog,
	 * and onPrepareDialog restores it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Fields shown in the track-info dialog. A null or empty value hides that section's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is parcelled into instance state, so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and cleared when results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Volatile because it is written from a MetadataTask error callback. Holds the uri of the last
	 * stream whose metadata fetch failed with code -1 or -3; isNewHtml uses it to skip fetching
	 * that uri again.
	 */
	volatile String lastBadHtml;

    private static String getEventName()
	{
		// Lowercases the fixed prefix and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Service connections
	//

	// Player
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on connection. It unwraps the service, then reconciles the two playlists in one of
		// three ways. If the service has none, ours is handed over. If the service's playlist
		// matches ours, we adopt the service's instance. If they differ, the service's playlist is
		// left alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the service object is read from its serviceRef
			// reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service should show a steady time label, so any blink started earlier is
			// stopped.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				stopBlink();

			// sync these playlists - one needs to be provided by the service
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// Autoplay is switched off here, so binding alone never starts sound.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)	// no existing playlist
				{
					// no playlist in service, so our playlist needs to go there

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(audioServicePlaylist))	// we have a playlist and so does the service; and they match
				{
					// the service has a playlist, so we need to switch to it

					playlist = audioServicePlaylist;
					// From here on, mode changes and index moves act on the same object the
					// service plays, and the adapter is pointed at it too.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// tell the adapter to use the service playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}
				else	// we have a playlist but so did the service; but they don't match
				{
					// there's a playlist in the service, but it's not ours,
					// so don't mess with it
				}

				// A start that refreshList deferred because the service was not yet connected.
				if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Redraws the mode indicators now that the service is available as a fallback source
			// for the modes.
			refreshModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	// Cache

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Unwraps the cache service from the binder and selects this activity's cache file by
		// name. This happens before the sync task or the menu actions query item states.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

			cacheService.setCurrentCacheFile("Audio289572_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	// The session is dropped along with the bound flag.
        	cacheSession = null;
        }
	};

	//
	// Broadcast receivers
	//

	// Notifications

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * playback of another list never moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf throws if the STATE extra is missing or is not the name of a
                    // PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // Preparing: shows the now-playing text and the pause button, blinks the
                        // time label, and resets the position to 0:00 until the track starts.
                        case Preparing:
	                        if (audioService != null)
		                        setTrackTitle(audioService.getNowPlayingText());
	                        updatePlayPauseButtons(true);
	                        startBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
	                        break;
	                    // Stopped: the title is blanked unless it already shows the no_track text,
	                    // so a finished track's name does not linger.
	                    case Stopped:
	                        resetProgress();
		                    updatePlayPauseButtons(false);
		                    startBlink();

		                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		                        setTrackTitle("");
				            break;
	                    // Playing: updateSeekBar restarts the once-a-second position polling and
	                    // makes the label steady.
	                    case Playing:
	                        updateSeekBar();
		                    updatePlayPauseButtons(true);
		                    stopBlink();
		                    if (currentTimeView != null)
		                        currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
	                        stopBlink();
                            break;
                        default:
                            break;
                    }

					// Row appearance may depend on playback state, so every row is redrawn after
					// any state change.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					   adapter.notifyDataSetChanged();
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar takes from the service's getDuration.
						int newPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					}
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                	// An empty text signals a stop and becomes no_track. A non-empty text that
                	// arrives while the service is already stopped signals completion and becomes
                	// blank, unless the title already reads no_track.
                	if (text == null || text.length() == 0)
	                    text = getString(R.string.no_track);	// on stop
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)	// on complete
					{
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))	// if not at no track
		                    text = "";
					}

					setTrackTitle(text);
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
				{
					// Errors replace the title text; a missing message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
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



	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the field
	 * while keeping the current shuffle and repeat modes. It is adopted by the service, and the
	 * list and indicators are refreshed. A failed load triggers an expansion, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))		// saved playlist was loaded
			{
				// Computed before the playlist field is replaced: the service counts as free when
				// it has no playlist, or when its playlist matches ours.
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// keep track of modes; we don't want them to be overwritten by the loaded values
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio289572_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// adoptPlaylist needs playlist to already point at the new list, because it
					// compares the service's playlist against that field.
					adoptPlaylist(playlist);

					refreshList();
					refreshModeIndicators();
					// The freshly loaded list is written back, so the file carries the modes just
					// applied.
					savePlaylistFile();

					if (playing)
					{
						audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
          			}

                    updateSeekBar();

                    // Once the service holds the new list, a paused player shows a steady label
                    // instead of blinking.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            stopBlink();
                    }
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))	// saved playlist was not loaded, so expand it
			{
				// A missing or stale saved playlist falls back to expansion. That ends in a
				// PLAYLIST_EXPANDED or ERROR broadcast handled below.
				expandPlaylist();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))	// playlist was expanded
			{
				// Same handover as the loaded case. No save is sent here, because expandPlaylist
				// already asked the manager to save after expanding.
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// keep track of modes; we don't want them to be overwritten by the loaded values
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio289572_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);

					refreshList();
					refreshModeIndicators();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))		// playlist was saved
			{
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
				// effect here.
				String errorStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (errorStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}



	/**
	 * Background task that reconciles the cache service's per-uri records with the playlist and
	 * current playback. The activity field must be set before execute, because doInBackground
	 * reads its playlist and services from the worker thread.
	 */
	final class PlaybackCacheSyncTask extends AsyncTask
	{
		Audio289572 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set whenever any cache record is rewritten, so onPostExecute redraws the list only
			// when something changed.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// sync cache with current playlist

				boolean allowCache = NetworkState.isCacheAllowed();
				boolean allowDownload = NetworkState.isDownloadAllowed();

				// With a player service, playing, streaming and paused states are also corrected.
				// Without one, only the downloaded flags are checked.
				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, currentTrack is compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(uri))		// if this item is currently mentioned in the cache file
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// validate 'downloaded' and reset if appropriate
							if (cacheItem.downloaded)		// if we think it has been downloaded
							{
								boolean reset = true;
								if ((allowCache && activity.isCachedOnDisk(uri)))		// and it has been
									reset = false;	// then don't reset

								if (reset)
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}

							// validate 'queued' state and reset if appropriate

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are requested again while downloads are allowed, but
							// only for downloadable items that are not live streams.
							if (allowDownload && state == CacheItem.CacheState.QUEUED)	// if queued and should still be
							{
								// if an item can be cached...
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri, false, false);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)	// if playing or streaming
							{
								// A PLAYING or STREAMING record for anything other than the
								// current track of our playing list is set to STOPPED.
								if (!playing || !currentTrack)		// if no current item, reset to stopped
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// validate 'playing' and 'streaming' states

						if (playing && currentTrack)		// if item is the current
						{
							// For the current track, the record follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the record as it is.
							if (activity.audioService.isPlaying())		// something is actively playing
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused())		// playback paused
							{
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
							}
						}
					}
				}
				else
				{
					// No player service: only the downloaded flags can be checked.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.cacheService.hasItem(uri))		// if this item is currently mentioned in the cache file
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// validate 'downloaded' and reset if appropriate
							if (cacheItem.downloaded)		// if we think it has been downloaded
							{
								boolean reset = true;
								if ((allowCache && activity.isCachedOnDisk(uri)))		// and it has been
									reset = false;	// then don't reset

								if (reset)
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// AsyncTask carries results as Object, so the flag is boxed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}



	//
	// Play mode
	//

	@Override
	public void onClick(View item)
	{
        // Dispatches on the clicked view's id. Play first hands our playlist to the service, so
        // pressing play switches the service to this list. It starts at the playlist's current
        // index, or 0 when there is no playlist.
        if (item == null)
            return;

        int id = item.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays our list, the service moves to the previous track. Otherwise
			// only the local cursor moves and the rows are redrawn, with no playback.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous. The local advance is tagged MANUAL, so the Playlist can tell
			// it apart from automatic advances.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)		// shuffle mode
		{
			// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// the mode sequence is "Off" -> Single ("Repeating current song") -> All ("Repeating all songs") -> Off...
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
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

	/**
	 * The pause button shows only when playing is true and the service is playing our list;
	 * otherwise the play button shows. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showingPause = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showingPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showingPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the cached seek bar when it exists, so it also works after updateSeekBar has run.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

    private boolean isPlayingPlaylist()
    {
        // True only with a service reference, a non-null playlist, and a service playlist that
        // matches ours.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

	private void applyToolbarColors(int accentColor)
	{
		// A value of -1 means no swatch color, so the toolbar theme's text color is used. Without
		// a toolbar theme attribute, accentColor keeps its previous value.
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
            this.accentColor = accentColor;

		// dimColor defaults to the accent and is replaced by the theme's inactive variant when a
		// toolbar theme exists.
		dimColor = this.accentColor;

		// dim color
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);

		// Transport buttons and time labels get the accent color. The mode indicators get the dim
		// color here, and updateShuffleIndicator or updateRepeatIndicator retint an active mode.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.accentColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(this.accentColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
            totalView.setTextColor(this.accentColor);
	}

	private void setCurrentTime(String time)
	{
		// The view is cached on first lookup. onStop does not clear this one, unlike the title
		// view and seek bar.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the title view cannot be found, so it can still be
		// saved and restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void startBlink()
	{
		// Does nothing until currentTimeView has been cached by an earlier setCurrentTime call.
		// The label is made visible when blinking starts.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		// Only the timer stops. The Playing branch of the receiver sets the label visible itself.
		if (blinkTimer != null)
            blinkTimer.stop();
	}

    /**
     * Each tick applies blinkVisible to the label and then flips it, so the label alternates
     * between visible and invisible. The tick rate is set by BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // toggle the blinker
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
	        // Polls the service's position into the bar and the current-time label. A position of
	        // -1 shows 0:00.
	        if (audioService != null)
	        {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
	                    seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
	                    seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself only while the service is playing, so polling ends on
                    // pause or stop; updateSeekBar starts it again.
                    if (audioService.isPlaying())
						seekBar.postDelayed(seekRunnable, 1000L);
                }
	        }
        }
    };


	private void updateSeekBar()
	{
		// Looked up on every call, because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
            // The bar is disabled, not hidden, while the service is missing or playing another
            // list.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is read from the service only when the title view is not cached, which
				// happens after playTrack or onStop cleared it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				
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
				
				// A duration of -1 means it is unknown yet, shown as 0:00.
				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying())
                    seekBar.postDelayed(seekRunnable, 1000L);
			}
			else
				seekBar.setProgress(0);

			// The listener is replaced on each call. Programmatic setProgress calls also reach
			// onProgressChanged, but with fromUser false.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
				{
					// this fires every time position changes, but we should only need to respond when WE change the position
					
					if (fromUser && audioService != null)
					{
						// Dragging while another list plays only moves the label; the service is
						// not asked to seek.
						if (isPlayingPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seek) {}

				@Override
				public final void onStopTrackingTouch(SeekBar seek) {}
			});

            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    private boolean isCachedOnDisk(String uri)
    {
        // True only when the cache service is bound, the uri is non-empty, and a file exists at
        // the path the cache service maps the uri to.
        if (cacheService != null && uri != null && uri.length() > 0)
        {
            File cachedFile = new File(cacheService.getFilePath(uri));
            if (cachedFile.exists())
				return true;
        }

        return false;
    }

	// true if the uri differs from the last one recorded as bad html
	private boolean isNewHtml(String uri)
	{
		// A null uri returns false, so a stream with no uri skips the metadata fetch and shows
		// empty metadata.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	//
	// Ringtone handling
	//

	private void setSystemSound(int index, int ringerType)
	{
		// Checks the conditions in order: external storage mounted, a playlist present, a valid
		// index, not a live stream, and telephony present when setting a ringtone. Only then does
		// it start SetRingtoneService. The outcome comes back as a SetRingtoneService broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index, such as -1 left by a cleared pending request, yields null
				// and the could-not-get-item toast.
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringerType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringerType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringerType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringerType)), Toast.LENGTH_LONG).show();
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons, and its which argument tells them apart. Dismissing
		// the dialog goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		// The request is stored before the dialog is shown. OK opens the system write-settings
		// screen for this package with request code 50, and onActivityResult later resumes the
		// request through requestStoragePermission. Cancel or dismiss clears it.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));

						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}


	private void requestStoragePermission(int requestCode, int itemIndex)
	{
		// The request is stored first, because the permission callback only receives the request
		// code and reads the item index from pendingItemIndex.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show the permission dialog
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission. The result will be received in onRequestPermissionsResult().
								ActivityCompat.requestPermissions(Audio289572.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission.
				// The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// already granted, so service the request
			switch (requestCode)
			{
				case 1:
					setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		/* Once the user taps an option in the permission prompt, the prompt goes away,
			and Android informs the app of the choice via this callback. If the request
			was accepted, then we take actions requiring that particular permission.
		 */

		switch (requestCode)
		{
			case 1:
				// Works only if pendingItemIndex survived until the prompt returned. If it is -1,
				// setSystemSound shows the could-not-get-item toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	private String getTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name. Any other type throws
		// IllegalArgumentException, so callers must pass one of the three types.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
		// false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		// The per-app write-settings grant only exists from API 23. Below that, writing is treated
		// as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;

	}

	private void refreshModeIndicators()
	{
		// Both modes come from getShuffleMode and getRepeatMode, so the indicators show the stored
		// preference rather than any one playlist's field.
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);

		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current drawable and only switches to the accent tint. SEQUENTIAL and
		// unknown modes reset the drawable and dim it.
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:		// Sequential - Off
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:		// Shuffled - On
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
		// drawable, tinted accent and dim respectively.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:		// Off
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:		// Single
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:		// All
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// save to playlist(s) if any

		if (playlist != null)
		{
			// The mode goes into both the activity's playlist and the service's. When the service
			// holds a list with the same order as ours, it is not shuffled again, so the two stay
			// in step. The mode name is committed to the preferences file, where getShuffleMode
			// reads it back.
			playlist.shuffleMode = mode;

			// generate a shuffled list
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist javaPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (javaPlaylist != null)
		{
			javaPlaylist.shuffleMode = mode;

			// With a null activity playlist there is nothing to share an order with, so the
			// service's list is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				((playlist != null) ? !javaPlaylist.hasSameOrder(playlist) : true))
			{
				// generate a shuffled list unless it shares the queue just shuffled
				javaPlaylist.shuffle();
			}
		}

		// update the indicator
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			// save the setting to the prefs
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so a getShuffleMode call right afterwards sees the
				// new value.
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		   showToast(toast);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// save to playlist(s) if any

		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// update the indicator
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			// save the setting to the prefs
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREFERENCES_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void showToast(String message)
	{
		// show a toast for a message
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

	//
	// Share text
	//

	private String getListeningText(AudioItem item)
	{
		// Builds the share text for an item. For example, title "Song" with artist "A" and year
		// "1999" gives "Song (A, 1999)". A remote item appends a space and its uri. With no title,
		// the uri alone is used. The result always goes through the listening_to format string.
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				// get additional information about the current track

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				// Album and year follow the first present field, separated by ", ". For example,
				// album only plus year gives "(Album, 1999)".
				if (gotArtist || gotAlbum || gotYear)
				{
					text = text + " (";
					if (gotArtist)
					{
						text = text + artist;
						if (gotAlbum)
							text = text + ", " + album;
						if (gotYear)
							text = text + ", " + year;
					}
					else if (gotAlbum)
					{
						text = text + album;
						if (gotYear)
							text = text + ", " + year;
					}
					else if (gotYear)
						text = text + year;

					text = text + ")";
				}

				// if the track is remote, include the uri
				if (item.isRemote())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	//
	// Refresh
	//

	private void showRefreshItem()
	{
		// When the menu item does not exist yet, the request is remembered in refreshSpinning, so
		// onCreateOptionsMenu can expand the item once it has been found.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}


	// Playlist handling

	private void expandPlaylist()
	{
		// Seeds the manager's shared playlist with a list built from the path, the current modes
		// and this class name. It then asks the manager service to expand the track resource
		// arrays into that list and save the result. The outcome arrives as PLAYLIST_EXPANDED or
		// ERROR, and the spinner runs until then.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289572_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289572/playlist_772900_703316_289572";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio289572_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289572_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289572_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289572_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289572_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", Audio289572.PLAYLIST_FILENAME);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshItem();
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// onCreate passes 0 while track info is involved, and otherwise one day: 86,400 seconds
		// times 1000, which is 86,400,000 ms and fits in an int. The result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.LOAD", null, this, Audio289572_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", Audio289572.PLAYLIST_FILENAME);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        // we won't adopt the playlist until it's loaded, at PLAYLIST_LOADED
		startService(intent);
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.SAVE", null, this, Audio289572_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", Audio289572.PLAYLIST_FILENAME);
		// The manager's shared playlist must be set before the intent is started, because the SAVE
		// intent carries only the filename.
		Audio289572_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void refreshList()
	{
		if (recycler != null)
		{
			// set up the adapter with the current list
			if (recycler.getAdapter() == null)
			{
				// The adapter receives this activity as its context, item-click listener and
				// context-menu listener, plus the row layout.
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289572));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// scroll to the last index position that we saved
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(PREFERENCES_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (needsRefresh && playlist != null && audioService != null)
			{
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());

				// start over if the player is stopped, or paused on a different playlist
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					playTrack(0);

				needsRefresh = false;
			}
		}
	}

	private void adoptPlaylist(Playlist newPlaylist)
	{
		// Hands a new playlist to the service while keeping its current track. Nothing happens
		// without a service or a new list. A service playlist that differs from the playlist field
		// and does not match the new list is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.reset();

				// Callers have already assigned the new list to playlist, so this tests whether
				// the service still holds a different list.
				boolean playlistChange = !currentPlaylist.equals(playlist);
				if (playlistChange)		// the playlist has changed
				{
					// leave the service alone if its playlist is unrelated to the new one
					if (!currentPlaylist.matches(newPlaylist))
						return;

					// keep the current track, whatever else (shuffle) changes
					int playlistIndex = currentPlaylist.getCurrentIndex();
					// The service list's current index is kept when it still points at the item
					// the service is playing. Otherwise the new list is searched by item, then by
					// uri. If both searches fail, the result is -1 and the new list's index is
					// left unchanged.
					if (playlistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
					{
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null)
						{
							playlistIndex = newPlaylist.indexOf(playerItem);
							if (playlistIndex == -1)
								playlistIndex = newPlaylist.indexOfUri(playerItem.uri);
						}
						else
							playlistIndex = -1;
					}

					if (newPlaylist.isValidIndex(playlistIndex))
						newPlaylist.setCurrentIndex(playlistIndex);
				}

				// start playing where the actual playlist left off

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// The stored preference wins, with SEQUENTIAL when the key is absent. The playlist and
		// service fallbacks apply only if no preferences object is returned. A stored string that
		// names no constant makes valueOf throw.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(Audio289572.PREFERENCES_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;		// last resort
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Same order as getShuffleMode: stored preference first, with OFF when the key is absent,
		// then the playlist, then the service.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(Audio289572.PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
                repeatMode = Playlist.RepeatMode.OFF;		// last resort
		}

		return repeatMode;
	}

	private void saveListPosition()
	{
		// Stores the first fully visible row, with -1 (nothing fully visible) becoming 0. The
		// playlist's playback state name and current index go into the same activity-private
		// preferences.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt(PREFERENCES_LIST_INDEX, listIndex);

					if (playlist != null)
					{
						edit.putString(PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}



	private void playTrack(int index)
	{
		// The item is taken from the adapter, so the recycler must already have one. Without a
		// service nothing starts, though the playlist index has already moved.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null ? ((AudioItem) adapter.getItem(index)) : null);

		if (item != null && audioService != null)
		{
			// tell the player to start
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar read the new track's title from
			// the service.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				// When not yet bound, the play intent itself is used for binding.
				// onServiceConnected then performs the seek bar update.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices from the adapter are ignored.
		if (index >= 0)
		{
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id encodes the action and its item id encodes the playlist index;
		// onContextItemSelected decodes both. Track info appears only for a non-null item, and the
		// ringtone entry only when the device has telephony.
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
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled;

		// An item id of -1 carries no playlist index and goes to the superclass. Groups 1 to 4 and
		// 6 come from onCreateItemContextMenu; groups 11 to 19 are handled here as well.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:		// ringtone
					if (ringtoneEnabled)
					{
						// Write-settings access is checked first. When it is missing, the system
						// settings screen runs before the storage permission step.
						if (canWriteSettings())
							requestStoragePermission(1, itemId);
						else
							requestWriteSettings(1, itemId);
					}
					break;

				case 2:		// notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, itemId);
						else
							requestWriteSettings(2, itemId);
					}
					break;

				case 3:		// alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, itemId);
						else
							requestWriteSettings(3, itemId);
					}
					break;

				case 4:		// share
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String text = getListeningText(audioItem);
								// Falls back to naming the app when the item text is empty.
								if (text.length() == 0)
									text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				case 6:		// track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							// showDialog reaches onPrepareDialog, which reads pendingItem and
							// starts the fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11:	// download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts the cache service.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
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
					break;

				case 12:	// download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:	// cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;

				case 14:
				case 15:	// play
					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:	// pause
					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:	// stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:	// rewind
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// For the current track of our playing list, the player seeks to 0 and the
						// cached progress is reset. For any other row, only the cached progress is
						// reset. Without a cache service nothing changes, and no redraw follows.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else
							changed = false;

						if (changed)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:	// delete
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}



    //
	// Activity lifecycle
	//

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the music controls, wires the buttons and the list, and restores instance
        // state. It then either asks the playlist manager to load, builds the playlist directly
        // from resource arrays, or just restores flags while the manager is still busy.
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289572_activity_title);

        // NO_ID lets the inflated controls keep the id from their own layout, rather than taking
        // the stub's inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // hook up the control buttons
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

		// hook up the mode indicators
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

	    // The layout must contain the recycler; later code dereferences it without checks.
	    recycler = (RecyclerView) findViewById(R.id.recycler);
	    recycler.setHasFixedSize(true);

		// use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recycler.setLayoutManager(layoutManager);

	    if (appNameResId == -1)
		    appNameResId = AppNameHelper.getAppNameResId(this);

	    boolean expectingTrackInfo = false;
        if (savedInstanceState != null)
        {
	        showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
	        lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
	        // A parcelled pendingItem means a fetch was under way before recreation.
	        pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null)
				expectingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

	        refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
	        refreshAvailable = savedInstanceState.getBoolean(STATE_REFRESH_AVAILABLE);
	        playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
	    }

        needsRefresh = false;

        // While the manager is still loading, no new load is started. The flags are recomputed
        // only on a fresh start, and the spinner shows while an expansion runs.
        if (!Audio289572_PlaylistManager.isLoading(this))
        {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio289572_track_types, R.array.Audio289572_track_files);
	        if (playlistExpandable)
	        {
		        // load the saved playlist; force a fresh load while track info is involved

                refreshAvailable = true;
                // Maximum age 0 while track info is showing or expected, and 86,400,000 ms
                // otherwise.
                loadPlaylist((showingTrackInfo || expectingTrackInfo) ? 0 : SECONDS_PER_DAY * 1000);	// daily refresh
	        }
	        else
	        {
	            // Lists that need no expansion are built synchronously from the four resource
	            // arrays and shown at once.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.path = "Audio289572/playlist_772900_703316_289572";
	            expander = expander.withResources(this,
			            R.array.Audio289572_track_files,
			            R.array.Audio289572_track_titles,
			            R.array.Audio289572_track_descriptions,
			            R.array.Audio289572_track_types);
		        expander.source = Playlist.PlaylistSource.AUTOMATIC;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = getRepeatMode();
		        expander.className = getClass().getName();
		        playlist = expander.build();

		        refreshList();
			}
        }
        else
        {
	        if (savedInstanceState == null)
	        {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio289572_track_types, R.array.Audio289572_track_files);
		        refreshAvailable = playlistExpandable;
	        }

	        if (Audio289572_PlaylistManager.isExpanding(this))
	            showRefreshItem();
        }

		// set the system volume to music/media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // ads
	    AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
	    if (display != null)
            rotation = display.getRotation();

	    // Passing -1 makes applyToolbarColors take the toolbar theme's text color.
	    applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// set the checked option of the shuffle mode menu item
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem itemCheck = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemCheck != null)
                    itemCheck.setChecked(true);
			}
		}

		// set the checked option of the repeat mode menu item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				// Unknown repeat modes check the off entry.
				switch (mode)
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

				MenuItem itemCheck = submenu.findItem(itemId);
				if (itemCheck != null)
                    itemCheck.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is shown as an action when shareInMenu is set and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareInMenu)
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
		    menu.removeItem(R.id.share);

	    // The refresh item is kept only when refreshAvailable is set; a spin requested earlier is
	    // replayed once the item is found.
	    if (refreshAvailable)
	    {
			refreshItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning)
	            showRefreshItem();
	    }
	    else
	    {
		    refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }

		// Delegates to the superclass's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        // A false result falls through to the superclass. The repeat items count as handled only
        // when a playlist exists.
        boolean handled = true;

        switch (item.getItemId())
        {
	        case R.id.repeat_mode_off:
		        if (playlist != null)
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
		        else
			        handled = false;
		        break;

	        case R.id.repeat_mode_all:
		        if (playlist != null)
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        else
			        handled = false;
		        break;

	        case R.id.repeat_mode_single:
		        if (playlist != null)
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        else
			        handled = false;
		        break;

	        case R.id.shuffle_mode_off:
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        handled = false;	// the superclass still gets the item
		        break;

	        case R.id.shuffle_mode_on:
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		        handled = false;	// the superclass still gets the item
		        break;

	        case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        break;

	        case R.id.stop:
		        if (audioService != null)
		        {
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
	            }
		        break;

	        case R.id.refresh:
		        // Saves the list position first, so refreshList can scroll back to it once the
		        // expanded list arrives.
		        saveListPosition();

		        expandPlaylist();

	            getEventName();
				getActivityTitleForAnalytics();

                break;

	        case R.id.share:
		        // Share prefers the service's current track, then the playlist's current item. If
		        // neither yields text, the AppNameHelper-based fallback is shared.
		        String nowPlayingText = "";
		        // The service's current track is preferred, then the playlist's current item. A
		        // remote service track appends its uri to the text.
		        if (audioService != null && audioService.hasTrack())
		        {
			        String trackTitle = audioService.getNowPlayingText();
			        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				        nowPlayingText = getString(R.string.listening_to, trackTitle);

			        // include the uri of a remote track
			        AudioItem currentItem = audioService.getCurrentItem();
			        if (currentItem != null && currentItem.isRemote())
			        {
				        if (nowPlayingText.length() > 0)
					        nowPlayingText = nowPlayingText + " ";
				        nowPlayingText = nowPlayingText + currentItem.uri;
			        }
		        }
		        else if (playlist != null && playlist.getCurrentIndex() != -1)
		        {
			        nowPlayingText = getListeningText(playlist.getCurrentItem());
		        }

		        // When neither source gives any text, the app name is shared instead.
		        if (nowPlayingText.length() == 0)
			        nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

		        Intent serviceIntent = new Intent(Intent.ACTION_SEND);
		        serviceIntent.setType("text/plain");
		        serviceIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		        startActivity(serviceIntent);
                break;

            default:
                handled = false;
        }

		return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onStart()
    {
        // Binds the player only when neither bound nor binding. The cache service is bound on
        // every start, matched by the unconditional unbind in onStop. The receivers are created
        // only while null, and onStop clears them, so each start registers a fresh set.
        super.onStart();

	    // every time we start, reload the player type
	    playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind to the audio service
	    if (!serviceBound && !serviceBinding)
	    {
		    serviceBinding = true;

		    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

	    // start listening to service notifications
	    if (serviceReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
		    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
		    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
		    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    serviceReceiver = new AudioServiceReceiver();
		    if (serviceReceiver != null)
			    registerReceiver(serviceReceiver, filter);
	    }

	    // start listening to set ringtone service notifications
	    if (ringtoneReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
			    registerReceiver(ringtoneReceiver, filter);
	    }

        // listen to playlist manager notifications
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Brings the seek bar up to date, which covers a service that stayed connected across stop
        // and start.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is read only while the track-info dialog is showing; otherwise the
        // last stored value is not written.
        super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

	    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

	    if (showingTrackInfo && trackInfoView != null)
	    {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null)
		    {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
		    }
	    }

	    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

	    outState.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
	    outState.putBoolean(STATE_REFRESH_AVAILABLE, refreshAvailable);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves the list position on every pause.
        super.onPause();

	    saveListPosition();
        retainingInstance = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each dialog is built once per id until removeDialog is called. The track-info view is
		// inflated once here and kept in trackInfoView, for onPrepareDialog and
		// onSaveInstanceState.
		Dialog dialog = null;

	    switch (id)
	    {
		    case DIALOG_TRACK_INFO:
	            LayoutInflater trackInfoFactory = LayoutInflater.from(this);
	            trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
	            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	            builder.setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		            {
			            @Override
			            public final void onClick(DialogInterface dialog, int which)
			            {
				            showingTrackInfo = false;
			            }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
			            @Override
			            public final void onCancel(DialogInterface dialog)
			            {
				            showingTrackInfo = false;
			            }
		            });
				dialog = builder.create();
		        break;

		    case DIALOG_GETTING_TRACK_INFO:
			    ProgressDialog progressDialog = new ProgressDialog(this);
			    dialog = progressDialog;

			    progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);

			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			    {
				    @Override
				    public final void onCancel(DialogInterface arg0)
				    {
					    // Cancelling cancels the task and clears the pending state. removeDialog
					    // makes the next showDialog build a new dialog and run onPrepareDialog
					    // again.
					    if (pendingTask != null)
					    {
						    pendingTask.cancel(true);
						    pendingTask = null;
						    pendingItem = null;

					        removeDialog(DIALOG_GETTING_TRACK_INFO);
					    }
				    }
			    });

			    break;

		    default:
			    dialog = super.onCreateDialog(id);
	    }

        return dialog;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

	    // Fills the track-info view, using the placeholder when there is no title. Each of the
	    // five sections shows only when its field is non-empty.
	    if (id == DIALOG_TRACK_INFO)
	    {
		    if (showingTrackInfo && trackInfoView != null)
		    {
			    // if there's a title, show it; if not, show a "track has no title" message
			    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			    if (textView != null)
			    {
				    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					    textView.setText(trackInfoTitle);
				    else
					    textView.setText(getString(R.string.track_has_no_title));
			    }

			    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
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
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

			    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    View albumDivider = trackInfoView.findViewById(R.id.album_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			    {
				    if (albumHeading != null)
					    albumHeading.setVisibility(View.VISIBLE);
				    if (albumDivider != null)
					    albumDivider.setVisibility(View.VISIBLE);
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
				    if (albumDivider != null)
					    albumDivider.setVisibility(View.GONE);
				    if (textView != null)
					    textView.setVisibility(View.GONE);
			    }

			    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0)
			    {
				    if (yearHeading != null)
					    yearHeading.setVisibility(View.VISIBLE);
				    if (yearDivider != null)
					    yearDivider.setVisibility(View.VISIBLE);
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
				    if (yearDivider != null)
					    yearDivider.setVisibility(View.GONE);
				    if (textView != null)
					    textView.setVisibility(View.GONE);
			    }

			    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			    {
				    if (shoutcastHeading != null)
					    shoutcastHeading.setVisibility(View.VISIBLE);
				    if (shoutcastDivider != null)
					    shoutcastDivider.setVisibility(View.VISIBLE);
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
				    if (shoutcastDivider != null)
					    shoutcastDivider.setVisibility(View.GONE);
				    if (textView != null)
					    textView.setVisibility(View.GONE);
			    }

			    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			    {
				    if (descriptionHeading != null)
					    descriptionHeading.setVisibility(View.VISIBLE);
				    if (descriptionDivider != null)
					    descriptionDivider.setVisibility(View.VISIBLE);
				    if (textView != null)
				    {
					    textView.setText(trackInfoDescription);
					    textView.setVisibility(View.VISIBLE);

					    // The scroll is posted, so it runs after the dialog lays out the restored
					    // description.
					    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					    if (scrollView != null)
					    {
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
				    if (descriptionDivider != null)
					    descriptionDivider.setVisibility(View.GONE);
				    if (textView != null)
					    textView.setVisibility(View.GONE);
			    }
            }
	    }
	    else if (id == DIALOG_GETTING_TRACK_INFO)
	    {
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams fetch stream metadata, unless the uri is the one recorded as bad,
				// in which case empty metadata is shown at once. Other items read file or asset
				// info.
				if (item.type.isLiveStream())
				{
					// fetch the stream metadata unless this uri is already known to be bad

					if (isNewHtml(item.uri))
					{
						MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadListener()
						{
							@Override
                            public final void onMetadataLoaded(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
                            }

							@Override
							public final void onError(String html, int code)
							{
								// Only codes -1 and -3 record the uri in lastBadHtml.
								if (code == -1 || code == -3)
									lastBadHtml = html;
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, TrackMetadata.empty());
				}
				else
				{
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(TrackInfo info)
						{
							// A null info means length 0, so no duration is added.
							Long length = (info == null ? 0L : info.duration);
							pendingTask = null;
							pendingItem = null;

							trackInfoTitle = item.title;
							trackInfoShoutcast = "";

							final String nl = System.getProperty("line.separator");

							if (item.artist != null && item.artist.length() > 0)
								trackInfoArtist = item.artist;
							else
								trackInfoArtist = "";

							if (item.album != null && item.album.length() > 0)
								trackInfoAlbum = item.album;
							else
								trackInfoAlbum = "";

							if (item.year != null && item.year.length() > 0)
								trackInfoYear = item.year;
							else
								trackInfoYear = "";

							if (length != null && length > 0)
							{
								// The duration is appended under the year. For example, year
								// "1999" becomes "1999", a line separator, then the formatted
								// duration. Without a year, the field holds just the duration.
								if (trackInfoYear.length() > 0)
									trackInfoYear = trackInfoYear + nl;
								trackInfoYear = trackInfoYear + TimeFormatter.format(length.intValue());
							}

							if (item.description != null && item.description.length() > 0)
								trackInfoDescription = item.description;
							else
								trackInfoDescription = "";

							// The callback may run off the main thread, so the dialog switch is
							// posted to the handler.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}

						}
                    };

					if (item.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						pendingTask = infoTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							AssetFileDescriptor assetFd = getAssets().openFd(path);
							infoTask.execute(new AssetFileDescriptor[] { assetFd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog is filled from the item's
							// own fields, with no duration and no stream section.
							e.printStackTrace();

							// no AssetFileDescriptor was available, let's just provide blank info

							pendingTask = null;
							pendingItem = null;

							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);

									}
								});
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(listener);
						pendingTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else	// nothing to get info for
			{
				// With no pending item, only the progress dialog is removed.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
	    }
    }

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the pending state and then switches dialogs on the main thread. A stream song
		// title goes below the item title, after two line separators. The stream section lists
		// online status, current and unique listeners, peak, maximum and bitrate, one per line.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String lineSeparator = System.getProperty("line.separator");

					// Metadata is compared by reference against TrackMetadata.empty(). Either
					// match clears the stream section.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Any non-zero online value reads as online.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams have no artist, album or year, and the scroll position starts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

				}
			});
	}


    //
	// Shutdown
	//


    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving. It then cancels the
        // sync task, unbinds, unregisters, and drops the cached title view and seek bar. Those are
        // looked up again on the next start.
        super.onStop();

	    if (playlistExpandable)
	    {
	        if (!Audio289572_PlaylistManager.isSaving(this))
				savePlaylistFile();
        }

	    if (syncTask != null)
	    {
		    syncTask.cancel(true);
		    syncTask = null;
	    }

	    if (serviceBound || serviceBinding)
	    {
		    unbindService(playerConnection);
		    serviceBound = false;
		    serviceBinding = false;
	    }
	    // Unbinds unconditionally, matching the unconditional bind in onStart.
	    unbindService(cacheConnection);
	    cacheBound = false;

	    // stop listening for notifications
	    if (serviceReceiver != null)
	    {
		    unregisterReceiver(serviceReceiver);
		    serviceReceiver = null;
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

	    trackTitleView = null;
        seekBar = null;

		hideRefreshItem();
    }



    @Override
    protected void onDestroy()
    {
        // Stops the blink, cancels any info task, and drops the service reference, the one place
        // audioService is cleared.
        super.onDestroy();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

	    audioService = null;
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		// Only expandable lists are refreshed. An EXPANDED status triggers a new expansion, and a
		// SAVED status a load with a day's maximum age; other statuses do nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio289572_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(SECONDS_PER_DAY * 1000);		// daily refresh
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
		// granted, the stored request continues to the storage step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    //	Menu
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    //	Analytics helper
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string resource that onCreate puts on the toolbar.
        return getString(R.string.Audio289572_activity_title);
    }

    //
    //	Activity helper
    //

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
    protected boolean isParentReachable()
    { return activityHelper.isReachable(this, "material"); }

	//  hierarchy
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	/**
	 * A colorSwatch of -1 leaves the controls background as it is. A textSwatch of -1 makes
	 * applyToolbarColors use the theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorSwatch, int textSwatch)
	{
		// tint the music controls with the toolbar swatch
		if (colorSwatch != -1)
		{
			toolbarColor = colorSwatch;

			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textSwatch);
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //
	// Constants
	//

	public static final String PLAYLIST_FILENAME = "Audio289572" + "_" + "playlist" + ".json";

	/**
	 * 24 × 60 × 60 = 86,400. Callers multiply by 1000 to get the one-day maximum age in
	 * milliseconds.
	 */
	public static final int SECONDS_PER_DAY = 24 * 60 * 60;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes.
	 */
	public static final String PREFERENCES_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";

    /**
     * Values are enum constant names, written by setShuffleMode and setRepeatMode and parsed back
     * with valueOf.
     */
    public static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";	// shuffle mode
	public static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Stored in the activity's own preferences by saveListPosition, not in the PREFERENCES_NAME
	 * file.
	 */
	public static final String PREFERENCES_LIST_INDEX = "listIndex";
	public static final String PREFERENCES_PLAYER_STATE = "playerState";
	public static final String PREFERENCES_CURRENT_TRACK = "currentTrack";

	// Track info dialog

    public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Instance-state keys for the track-info dialog and its pending fetch, written in
	 * onSaveInstanceState and read in onCreate.
	 */
	public static final String STATE_LAST_BAD_HTML = "LastBad7Html";

	public static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	public static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	public static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	public static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	public static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	public static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	public static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	public static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	// toolbar

	public static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Instance-state keys for the toolbar refresh flags; the strings serve only as bundle keys.
	 */
	public static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
	public static final String STATE_REFRESH_AVAILABLE = "NeedRefreshAction";
	public static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

}
