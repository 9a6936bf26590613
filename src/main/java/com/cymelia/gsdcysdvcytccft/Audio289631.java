/*
 * Builds the audio screen: a RecyclerView of tracks plus a mini-player bar with play, pause,
 * previous, next, a seek bar, and shuffle and repeat indicators. The screen drives a bound
 * AudioService with start intents and follows its state through broadcasts. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved in the background by
 * Audio289631_PlaylistManager, whose result broadcasts swap the new playlist in and hand it to the
 * service. Shuffle and repeat modes live in shared preferences and are re-applied to playlists the
 * manager delivers. onStart binds the services and registers receivers and onStop undoes both, so
 * service-dependent code checks audioService for null first.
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
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio289631 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/* String tags */
	private static final String PLAYLIST_FILE_NAME = "Audio289631_playlist.json";
	
	/* Request codes */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /* Shared Preferences */
    private static final String PREF_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Each code is stored as pendingRequestCode, sent with the storage permission request, and
     * later mapped back to a RingtoneManager type by handleSoundRequest and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

	/**
	 * Managed dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO shows a spinner while a
	 * background task gathers data, and showTrackInfo then removes it and opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /* Variables */
    private static boolean initialized = true;
	/**
	 * Static helper shared by all instances; isParentReachable is the one place it is used.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
    private int mSwatchColor;
    private AudioService audioService;
    private Playlist playlist;

    /**
     * -1 means not looked up yet; onCreate fills it through AppNameHelper, and share texts fall
     * back to the app name when no track text is available.
     */
    int appNameResId = -1;
    /**
     * These two fields carry a sound request across the asynchronous permission dialogs and the
     * settings screen. -1 means nothing is pending, and every path that completes or declines the
     * request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Last text sent to the title view, kept even when the view is missing. State handlers compare
     * it with the "no track" string before blanking it, and it is saved in the instance state.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Tints for the player controls and indicators; applyThemeColors replaces both with colors
     * taken from the toolbar theme or the swatch text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarted is set as soon as a bind is requested, and serviceBound only once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheSession;
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches for the per-track context menu entries and the share action; each is checked both
     * when the menu is built and when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Receivers are null while unregistered. onStart creates and registers one only when its field
     * is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;

    /* Views */
    private View trackInfoView;
	/**
	 * Text for DIALOG_TRACK_INFO, filled by showTrackInfo and read by onPrepareDialog. These
	 * fields are written to and read back from the instance state, so the dialog can be rebuilt
	 * after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is parcelled into the saved state, and when it comes
	 * back non-null onCreate treats track info as needed and loads the playlist with a max age of
	 * 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Set by the metadata task's error callback for codes -1 and -3. isNewUrl compares a stream
	 * url with it, and an equal url skips the network fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need the playlist manager. It selects the load path in
	 * onCreate, the save in onStop, and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next setupAdapter or service connection that finds both a playlist and a
	 * service starts track 0. onCreate always resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded to show progress. It is null until
	 * onCreateOptionsMenu finds it, and stays null when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancel, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;

	/* Cached values */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Blinker instance */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Handler instances */
    private final Handler handler = new Handler();

    /* Other instances */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef, refreshes the player bar, and restarts
        // the blinker if the service is paused on this playlist. It then reconciles playlists
        // before updating the shuffle and repeat indicators.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // if we're paused, start the blinker
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

			// pass off current playlist info to service object if needed
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service without tracks gets our playlist without autoplay. If the service
				// already plays a matching playlist, we adopt the service's object instead, since
				// it carries the live current index, and the adapter is switched to it. A service
				// playing some other playlist is left untouched.
				if (p == null || p.size() == 0) {
					// set playlist if playlist isn't set yet, but don't autoplay
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(p)) {
					// always use updated version of playlist, but never autoplay when binding
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// play track if refreshing
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators follow the saved preferences, so they are correct even when the service
			// adopted a playlist with other modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache file name is re-applied on every connection, so a restarted cache service
        // points at this screen's cache.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289631_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /* Runnables */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// The service reports -1 when it has no position yet. The -1 is still passed to
				// setProgress, which clamps it to the bar's minimum, and the label shows 0:00.
				if (position != -1) {
					// normal case
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					// track may not be playing yet, just clear out the seek bar
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
        }
    };

    /* Broadcast Receivers */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless this screen's playlist matches the service's playlist, so
         * playback started from another screen never changes this player bar or this list.
         */
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf throws when the state extra is missing or does not name a
                    // PlaybackState value.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
							// On Stopped the bar and time go to zero, the play button shows,
							// blinking stops, and the status is blanked unless it already reads
							// "no track".
							if (seekBar == null) {
								// if we return after screen rotation or swiping between
								// activities, the cached objects can be out of date
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
                            	seekBar.setProgress(0);
							}
                            setCurrentTimeText("0:00");
                            setPlayPauseVisible(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // Preparing shows the pause button and the new now-playing text right
                        // away, with the time reset to zero until Playing arrives.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updatePlaybackUi also sets the bar's maximum and reposts
                        // progressUpdater, which stopped rescheduling itself when playback last
                        // paused or stopped.
                        case Playing:
                            updatePlaybackUi();
                            setPlayPauseVisible(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinker != null) blinker.start();
                            break;
                    }
	                // Every state change rebinds all rows so their per-item display follows the
	                // new playback state.
	                RecyclerView.Adapter adapter = recycler.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the "no track" string. A non-empty text
                    // arriving while the service is stopped becomes an empty string instead,
                    // unless the status already reads "no track", matching what the Stopped
                    // handler shows.
                    String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // check for stopped state
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                // if updated value isn't "No track" and we're not showing "No track" right now...
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    // ...treat that like stopping (same as STATE_STOPPED handler)
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // Errors replace the status line; a broadcast without a message changes
                    // nothing.
                    String error = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
        }

    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }

    };

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies the results the playlist manager broadcasts for the loads, expansions and saves
		 * this screen requests.
		 */
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the playlist shown before this load. It is true when the service has no playlist
				// or is already on this screen's playlist, and in that case the service is handed
				// the loaded playlist below.
				boolean isNewPlayList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// we save the app state no matter what happens; but we may need to update variables and preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio289631_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// make sure playlist uses correct user-saved repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back at once, so the stored file reflects the
					// modes applied above.
					savePlaylist();

					if (isNewPlayList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// now we may have to update ui
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was stored, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, without a save, because the expand request
				// already asked the manager to save after expanding.
				boolean isNewPlayList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// we save the app state no matter what happens; but we may need to update variables and preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio289631_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// make sure playlist uses correct user-saved repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isNewPlayList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the refresh animation; valueOf
				// throws when the status extra names no PlaylistStatus value.
				String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}

	};

	// hands the new playlist to the service, keeping the service's current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers set the playlist field to newPlaylist before calling, so the equals test
		// compares the service's playlist with the new one. When they differ and no longer match,
		// the service is left alone. When they still match, the current track is carried over: the
		// old index is kept if it still names the service's item, otherwise the new playlist is
		// searched by item and then by uri. For example, an old index of -1 with the service's
		// item at position 5 in the new list sets the current index to 5.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				if (!oldPlaylist.equals(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// wrappers can re-order tracks, so keep looking at the same
					// track in our new, freshly retrieved playlist
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								// fall back to matching on the url
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// The index is applied only when isValidIndex accepts it, so a search that
					// found nothing leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// update playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This runs even when the service had no playlist, so a fresh service always receives
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing. The activity field must be set before execute,
     * because doInBackground reads it without a check. onStop cancels the task, and the loops
     * check isCancelled once per item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio289631 activity;

        public final void onCancelled() {
        }

        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean canDelete = NetworkState.isCacheAllowed();
                // Read once per run, so a network change midway through does not change how this
                // pass treats the remaining items.
                boolean canDownload = NetworkState.isDownloadAllowed();
                AudioItem currentItem = null;
                boolean playlistIsCurrent = false;
                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    // For a playlist the service is not playing, the comparison item is
                    // AudioItem.empty(), so no entry is treated as the current item.
                    playlistIsCurrent = activity.playlist.matches(currentPlaylist);
                    if (playlistIsCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items that have a cache record first have their downloaded flag
                            // cleared when the file check does not find the file, and then have
                            // their state corrected.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (canDelete && activity.cacheService != null && url != null && url.length() > 0) {
                                        File f = new File(activity.cacheService.getFilePath(url));
                                        if (f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                CacheState status = cacheItem.state;
                                // A QUEUED item is pushed again only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (canDownload && status == CacheState.QUEUED) {
                                    // if the item status is queued, that means it may just need another push to download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // an item marked as playing or streaming that isn't the current one gets stopped
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // Any other service state leaves the record unchanged.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // if no audio service, we can at least correct for files that are gone
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (canDelete && activity.cacheService != null && url != null && url.length() > 0) {
                                        File f = new File(activity.cacheService.getFilePath(url));
                                        if (f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag reports whether any record changed, so onPostExecute can skip a list redraw
            // when nothing did.
            return new Boolean(updated);
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass changed something and the
         * task was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /* Getters */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, under the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    /* Other Methods */
	public String[] getParentClassNamesArray() {
		// Class names listed in the activity_000_classes resource array.
		String[] s = getResources().getStringArray(R.array.activity_000_classes);
		return s;
	}

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates audio_main, which has to contain the recycler, the music_controls stub and the
     * other ids onCreate looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio289631_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Creates the adapter the first time and afterwards swaps the current playlist into the
     * existing one. It then restores the scroll position that savePreferences stored under
     * "listIndex", defaulting to row 0. A pending refresh starts track 0 only when the service is
     * stopped, or is paused on another playlist. The flag stays set while no service is connected,
     * so onServiceConnected can finish the job.
     */
    private void setupAdapter() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289631);
				recycler.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// restore saved scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// when refreshing, play the first item again
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
    }

	/**
	 * The playlist is handed over through the manager's static setter rather than the intent, and
	 * it is set before startService so it is already in place when the save request goes out.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.SAVE", null, this, Audio289631_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio289631_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
	}
	
    /**
     * maxAge is passed in milliseconds. The manager's answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which the receiver registered in onStart handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.LOAD", null, this, Audio289631_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Publishes a placeholder playlist built from the path, the source, the saved modes and the
	 * class name, then passes the ids of the four track resource arrays so the manager can expand
	 * them in the background and save the result. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289631_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289631/playlist_772900_703316_289631";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio289631_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289631_track_files);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289631_track_titles);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289631_track_descriptions);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289631_track_types);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The current index is set before the item is read from the adapter, so the service receives a
     * playlist already pointing at this track. The recycler must exist, since its adapter is read
     * without a check. Nulling titleView makes the next updatePlaybackUi look up the title view
     * again and refresh the status text. Without a bound service, the same intent is also used to
     * bind.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio289631.this, audioService.getClass());
                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// handle stream item info
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
    }

    /**
     * The item id carries the track index and the group id picks the action. An id of -1 skips all
     * handling, and any group not handled here falls through to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
				// Only records the track and opens the progress dialog; onPrepareDialog starts the
				// lookup for pendingItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
                // Setting a sound needs write-settings access first and storage permission second.
                // A missing write-settings grant goes through the settings screen, and
                // onActivityResult later calls handleSoundRequest.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(PERMISSIONS_REQUEST_SET_RINGTONE, itemIndex);
                        }
                        else {
                            requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemIndex);
                        }
                        else {
                            requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
						if (canWriteSettings()) {
							handleSoundRequest(PERMISSIONS_REQUEST_SET_ALARM, itemIndex);
						}
						else {
							requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, itemIndex);
						}
					}
					handled = true;
                    break;
                case 4:
					// Shares the item's "listening to" text as plain text; a missing item or
					// playlist shows a toast and starts nothing.
					if (shareEnabled) {
						Intent shareIntent = null;
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(Audio289631.this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(Audio289631.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio289631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				// Queues a download of the track that plays once it finishes: the third download
				// argument is true here and false in group 12, and the intent path carries
				// AUTOPLAY true. Live streams and items that are not downloadable are skipped.
				case 11:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    }
                                    else {
                                        // this triggers the service to play the item once it's done
                                        Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
					}
					handled = true;
					break;
				// Same as group 11 but without playing afterwards.
				case 12:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
					}
					handled = true;
					break;
				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
					}
					handled = true;
					break;
				// Groups 14 and 15 both start the chosen track.
				case 14:
					playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					// Pause and stop act only when the service is on this playlist and the chosen
					// track is its current one; any other track is ignored.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio289631.this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio289631.this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				case 18:
					// Rewinding the current track seeks the service to 0 and also zeroes the
					// cache's saved progress. For any other track only the saved progress is
					// zeroed, which needs the cache service. The list redraws only when one of
					// these happened.
					if (audioService != null && playlist != null) {
						boolean serviceHandled = false;
	
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String url = playlist.getUri(itemIndex);
								cacheService.setProgress(url, 0);
							}
							serviceHandled = true;
						}
						else if (cacheService != null) {
                            String url = playlist.getUri(itemIndex);
                            cacheService.setProgress(url, 0);
							serviceHandled = true;
						}
						
						if (serviceHandled) {
			                RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
				                adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent when the cache service is not bound.
					if (playlist != null){
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
					}
					handled = true;
					break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with the missing parts left out, adds the uri for
     * remote items, and wraps the result in the listening_to string. For example, title "Song"
     * with artist "A" and year "1999" gives "Song (A, 1999)". An item without a title uses just
     * its uri, and a null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";

        if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
        }
		String s = getString(R.string.listening_to, nowPlayingText);
        return s;
    }

    /**
     * The request is stored first, because the dialog and permission callbacks finish it later
     * using the stored code and index. Without storage permission the user sees either a rationale
     * dialog or the system request, and onRequestPermissionsResult then picks up. With permission,
     * the code is mapped to a RingtoneManager type, the sound is set, and the pending state is
     * cleared.
     */
    private void handleSoundRequest(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code at click time, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio289631.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else  {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
	}

    /**
     * Maps ringtone, notification and alarm types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The type name is resolved first, so an unsupported type throws before any storage or item
     * checks run. The work is done by SetRingtoneService, which receives the item, the playlist
     * folder and the type. Live streams are refused for every type, and ringtones are refused on
     * devices without a phone.
     */
    private void setSound(int itemIndex, int ringtoneType) {

		String externalStorageState = Environment.getExternalStorageState();

        String typeName = getSoundTypeName(ringtoneType);

        // make sure we can get to the external storage
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {

                    // some content cannot be used as a sound
                    boolean cannotComplete = false;
                    if (item.type.isLiveStream()) {
                        // streams don't work at all as sounds
                        cannotComplete = true;

                        Toast.makeText(Audio289631.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone()) {
                        // devices without a phone can't set the phone ringtone
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio289631.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            cannotComplete = true;
                        }
                    }

                    if (!cannotComplete) {
                        Intent intent = new Intent(Audio289631.this, SetRingtoneService.class);

                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio289631.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio289631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

		}
		else {
            // external media unmounted
            Toast.makeText(Audio289631.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

	/**
	 * Pins the share item to the action bar, or removes it when sharing is hidden. The refresh
	 * item is kept only when the playlist can be refreshed, and a refresh requested before the
	 * menu existed starts its animation now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        }
        else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);

		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes: SEQUENTIAL checks "off" and any other
	 * shuffle mode checks "on", while repeat maps OFF, ALL_TRACKS and ONE_TRACK to their own
	 * entries.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem i = menu.findItem(R.id.shuffle_mode);
		if (i != null) {
			SubMenu m = i.getSubMenu();
			if (m != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				i = m.findItem(id);
				if (i != null) {
					i.setChecked(true);
				}
			}
		}
		i = menu.findItem(R.id.repeat_mode);
		if (i != null) {
			SubMenu m = i.getSubMenu();
			if (m != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				i = m.findItem(id);
				if (i != null) {
					i.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave handled false, so they are also passed to the superclass. The
	 * repeat entries count as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio289631.this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.refresh:
			// Saving preferences first keeps the scroll position, which setupAdapter restores when
			// the expanded playlist arrives.
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share:
            // A service with a track shares its now-playing text, skipped when it reads "no
            // track", plus the uri for remote items. Otherwise the selected playlist item is used,
            // and the app name is the last fallback.
            String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// no track in the audio service, use currently selected track
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = getNowPlayingText(audioItem);
			}
			if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate. The dialog scroll offset is taken from the
	 * live view only while the info dialog is open; otherwise no offset is written and onCreate
	 * reads 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    outState.putString("StatusText", statusText);
	}

	/**
	 * The AudioService is bound with the START action only when it is neither bound nor being
	 * bound, while the cache service is bound on every start. Receivers are registered only when
	 * their fields are null. updatePlaybackUi runs at the end, even though the service may not
	 * have connected yet.
	 */
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
        
	    updatePlaybackUi();
	}

	/**
	 * An expandable playlist is saved here unless the manager is still busy with it. The cache
	 * sync task is cancelled, both services are unbound, and all three receivers are unregistered.
	 * Cached views are dropped so they are looked up again after the next start.
	 */
	protected void onStop() {
		super.onStop();

		// saving playlist happens when app goes in the background
		if (playlistExpandable && !Audio289631_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist the manager's stored status decides what happens: EXPANDED
	 * triggers a new expansion, SAVED reloads the file with a max age of 86,400,000 milliseconds
	 * (24 hours), and any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio289631_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
    /**
     * Below Android 6.0 (API 23) write-settings access needs no runtime grant, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio289631.this);
        }
        return canWrite;
    }

    /**
     * Reports a phone unless TelephonyManager says PHONE_TYPE_NONE; a device with no
     * TelephonyManager counts as having one.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)Audio289631.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * OK opens the system write-settings page for this package, and the result comes back in
     * onActivityResult. Cancel or back clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call; empty or null
     * messages show nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	/**
	 * SHUFFLE only re-tints the icon with the active color, while SEQUENTIAL and any other mode
	 * restore the plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
	 * inactive for OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF when none is stored. valueOf throws if the
	 * stored text is not a RepeatMode name. The playlist, the service and OFF are used in that
	 * order only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on this screen's playlist and shuffles it when turning shuffle on. The
	 * service's playlist is shuffled too only when its order now differs from ours, so a playlist
	 * shared with the service is not shuffled twice. Turning shuffle off only changes the mode
	 * field here. The choice is committed synchronously, and a toast appears only for a non-empty
	 * message, which menu callers leave null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			// only try to re-shuffle service's playlist if we think they're totally different

			boolean enoughDifference = (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist));

			if (shuffleMode == ShuffleMode.SHUFFLE && enoughDifference) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the playlist and the indicator are updated before the mode is committed to
	 * preferences, so later getRepeatMode calls return the new value.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
    		    editor.putString(PREF_REPEAT_MODE, repeatMode.name());
    		    editor.commit();
            }
        }
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * cancelling with back reaches the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing a track from this screen's playlist; in every
     * other case the play button shows.
     */
    private void setPlayPauseVisible(boolean playing) {

        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as already seen, so onPrepareDialog shows empty stream metadata instead of
     * starting a fetch.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is stored even when the title view cannot be found, so it can still be saved and
     * compared later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

    /**
     * Play hands the service this playlist and the current index, or 0 when there is no playlist.
     * Previous and next go through the service when it plays this playlist, and otherwise only
     * move the list's selection. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back
     * to OFF, and the shuffle indicator toggles between the two modes.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // make sure audio service knows which playlist and track we're aiming for
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio289631.this, audioService.getClass());
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio289631.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio289631.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio289631.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
		            RecyclerView.Adapter adapter = recycler.getAdapter();
		            if (adapter != null) {
				        adapter.notifyDataSetChanged();
		            }
                }
                else {
                    Toast.makeText(Audio289631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio289631.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recycler.getAdapter();
		            if (adapter != null) {
				        adapter.notifyDataSetChanged();
		            }
                }
                else {
                    Toast.makeText(Audio289631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					mode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
        }
    }

    /**
     * Saving here keeps the scroll position and current track for the next setupAdapter.
     */
    protected void onPause() {
        super.onPause();
        savePreferences();

		retainingInstance = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Stops the blinker, cancels any running track info task, and drops the pending item and the
	 * service reference.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;

		this.audioService = null;
	}

    protected void onUserLeaveHint() {
    }

    /**
     * Looks up the seek bar again on every call because the view can be replaced. The bar is
     * enabled only when the service plays this playlist; its maximum is the duration and -1
     * positions show as 0:00. progressUpdater is posted only while playing. A new listener is
     * installed on each call and forwards user drags to the service only while this playlist is
     * playing.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = 0;
                    if (audioService != null) {
                        position = audioService.getPosition();
                    }
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * -1 means the active color comes from the toolbar theme's text color; if the theme attribute
	 * resolves to 0, the previous active color stays. The inactive color is derived from the
	 * active one when the theme exists, and otherwise equals it. Transport controls and time
	 * labels use the active color, while the shuffle and repeat icons start inactive until their
	 * indicator methods re-tint them.
	 */
	private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            // default color: look it up from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = newColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

		ImageView play = (ImageView)Audio289631.this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)Audio289631.this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

        TextView title = (TextView) Audio289631.this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) Audio289631.this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)Audio289631.this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)Audio289631.this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)Audio289631.this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)Audio289631.this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) Audio289631.this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
	}

	/**
	 * A swatch of -1 leaves the player bar's background alone, and the text color is passed on,
	 * where -1 also means "use the theme".
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// update audio mini-player
		if (swatchColor != -1) {
			mSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
                layout.setBackgroundColor(mSwatchColor);
            }
		}
		applyThemeColors(textColor);
	}

	/**
	 * Inflates the player controls into the stub, with -1 (View.NO_ID) as the inflated id, and
	 * wires every control to onClick. The recycler must exist in the layout, since it is used
	 * without a check. Saved state is restored next. If the manager is idle, an expandable
	 * playlist is loaded from its file, while any other playlist is built synchronously from the
	 * resource arrays and shown at once. If the manager is busy, onCreate only recomputes
	 * expandability on a fresh start and resumes the refresh animation during an expansion.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289631_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// set up recycler view
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		boolean needTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
			}
			else {
				needTrackInfo = this.showingTrackInfo;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		if (!Audio289631_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289631_track_types, R.array.Audio289631_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

                // 86,400,000 milliseconds is 24 hours; a pending or open track info dialog lowers
                // the max age to 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }

				// load the saved playlist
				loadPlaylist(maxAge);
			}
			else {
				// if this isn't an expandable playlist, just populate the thing and move on
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio289631/playlist_772900_703316_289631";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio289631_track_files, R.array.Audio289631_track_titles, R.array.Audio289631_track_descriptions, R.array.Audio289631_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				setupAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio289631_track_types, R.array.Audio289631_track_files);
			}
			if (Audio289631_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
            rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs. The info view is inflated once and kept in trackInfoView, where
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Cancelling the
	 * progress dialog cancels the running task, forgets the item, and removes the dialog so the
	 * next showDialog builds it again.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        	   .setTitle(R.string.track_info_dialog_title)
	        	   .setView(trackInfoView)
	        	   .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
	           			   public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
	           			   }
	        	   })
        		   .setOnCancelListener(new Dialog.OnCancelListener() {
	        		   public void onCancel(DialogInterface dialog) {
						   showingTrackInfo = false;
	        		   }
	        	   })
	        	   .create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (Audio289631.this.trackInfoTask != null) {
						Audio289631.this.trackInfoTask.cancel(true);
						Audio289631.this.trackInfoTask = null;

						// they no longer care about this item
						Audio289631.this.pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs on every showDialog. The info dialog fills each field and hides its heading, divider
	 * and text when the field is empty, and it restores the description's scroll offset in a
	 * posted runnable so the text is laid out first. The progress dialog starts the lookup
	 * matching pendingItem's type.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleLabel != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleLabel.setText(this.trackInfoTitle);
					}
					else {
						titleLabel.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistLabel != null) {
						artistLabel.setText(this.trackInfoArtist);
						artistLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistLabel != null) artistLabel.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumLabel != null) {
						albumLabel.setText(this.trackInfoAlbum);
						albumLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumLabel != null) albumLabel.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearLabel != null) {
						yearLabel.setText(this.trackInfoYear);
						yearLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearLabel != null) yearLabel.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastLabel != null) {
						shoutcastLabel.setText(this.trackInfoShoutcast);
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionLabel != null) {
						descriptionLabel.setText(this.trackInfoDescription);
						descriptionLabel.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								public void run() {
									int offset = trackInfoScrollY;
									scrollview.scrollTo(0, offset);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
				}

			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			
			AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				// Live streams fetch server metadata unless the url equals lastBadHtml. Assets and
				// other files have their info read by a task, and each path ends in showTrackInfo.
				if (audioItem.type.isLiveStream()) {
					String url = audioItem.uri;
					// launch asynchronous task to get information about url source
					if (isNewUrl(url)) {
						this.pendingItem = audioItem;

						final AudioItem item = audioItem;
						MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener() {
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata, null);
							}
							public void onError(String html, int code) {
								if (code == -1 || code == -3) lastBadHtml = html;
							}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(url);
					}
					else {
						this.showTrackInfo(audioItem, TrackMetadata.empty(), null);
					}
				}
				else {
					this.pendingItem = audioItem;
	
					final AudioItem item = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, TrackMetadata.empty(), info);
						}
					};
					// Asset paths are prefixed with the playlist folder when one is set: folder
					// "tracks" and uri "a.mp3" open "tracks/a.mp3". When the file cannot be
					// opened, the dialog still shows the title and description, posted through the
					// handler.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						AssetFileDescriptor assetFile;
						try {
							String url = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + url;
							}
							else {
								assetPath = url;
							}
							assetFile = getAssets().openFd(assetPath);
							task.execute(assetFile);
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								final AudioItem failedItem = audioItem;
								this.handler.post(new Runnable() {
									public void run() {
										showTrackInfo(failedItem, TrackMetadata.empty(), null);
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else {
				// item was null
				if (this.handler != null) {
					// With no pending item the spinner is removed in a posted runnable, after this
					// preparation call has returned.
					this.handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Returning from the settings screen rechecks write access. If it was granted, the pending
	 * request resumes through handleSoundRequest, which then checks storage permission; otherwise
	 * the request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handleSoundRequest(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
                // denied
	            pendingRequestCode = -1;
	            pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * A granted storage permission sets the sound for the stored track index. The pending state is
     * cleared afterwards in every case, including denial and unknown codes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Expands the refresh item's action view as the progress indicator. When the menu does not
	 * exist yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.startProgressWhenReady = false;
		}
		else {
			// if refreshitem isn't ready yet, we want to start progress as soon as it is
			this.startProgressWhenReady = true;
		}
	}
	/**
	 * The remembered request is cleared even when there is no item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * The task and pending item are cleared at once on the calling thread, and the UI work is
	 * posted through the handler. Metadata other than the object TrackMetadata.empty() returns,
	 * compared by reference, adds the stream's song title below the item title after a blank line,
	 * plus an online, listener and bitrate summary. The scroll offset is reset so a new dialog
	 * opens at the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						StringBuilder info = new StringBuilder();
						info.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
							.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
							.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
							.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
							.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = info.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are the file's tags. A stream, or tags that could not
					// be read, leave them blank, and onPrepareDialog hides those rows.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
}
