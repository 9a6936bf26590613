/*
 * Shows one fixed audio playlist as a list with player controls, and ties it to a bound playback
 * service and a bound cache service. The playlist is built straight from string-array resources,
 * or, when expandable, it comes from Audio289625_PlaylistManager, which loads, expands and saves
 * it and answers with broadcasts that PlaylistManagerReceiver handles. Playback commands go to the
 * service as started intents. The service's state, position and title broadcasts come back through
 * AudioServiceReceiver and update the seek bar, buttons and title. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both the local and the service playlist. Bindings and
 * receivers are set up in onStart and released in onStop.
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

import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the rows, which is why refreshPlaylistAdapter passes this three times
 * when it creates the PlaylistAdapter.
 */
public class Audio289625 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Actions sent to Audio289625_PlaylistManager as started-service intents by
     * requestPlaylistLoad, expandPlaylist and savePlaylist. The playlist itself never travels in
     * these intents; it is handed over through the manager's static current playlist.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.SAVE";
    /**
     * Extras read by the playlist manager: the file name, the four string-array resource ids used
     * for expansion, the maximum age for a load, and whether to save after expanding.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcasts the manager sends back. onStart registers PlaylistManagerReceiver for exactly
     * these five, and the status extra is read only for the error broadcast.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts from the playback service. AudioServiceReceiver acts on them only while the
     * service holds a playlist matching this activity's one.
     */
    private static final String ACTION_PLAYER_STATE_CHANGED = "com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED";
    private static final String ACTION_PLAYER_ERROR = "com.cymelia.gsdcysdvcytccft.broadcast.ERROR";
    /**
     * Action of the intent onStart uses to bind the playback service; BIND_AUTO_CREATE creates the
     * service if it is not running.
     */
    private static final String ACTION_SERVICE_START = "com.cymelia.gsdcysdvcytccft.audio.action.START";
    /**
     * SetRingtoneService reports back with these two broadcasts. setAsSound passes it the item,
     * the playlist folder and a RingtoneManager type through the three extras below.
     */
    private static final String ACTION_RINGTONE_SET = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Cache actions are sent as intents only when cacheService is not bound yet; otherwise the
     * bound service is called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE";
    /**
     * Track index and player type go with play intents, the uri and autoplay flag with cache
     * intents, and the remaining extras are read from player broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.cymelia.gsdcysdvcytccft.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY";
    private static final String EXTRA_PLAYER_TYPE = "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYER_STATE = "com.cymelia.gsdcysdvcytccft.extra.STATE";
    private static final String EXTRA_TRACK_INDEX = "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE";

    /**
     * Named preferences holding the shuffle and repeat modes. The scroll position, playback state
     * and current track are kept apart from these, in getPreferences, the activity's own
     * preference file.
     */
    private static final String SHARED_PREFS_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * The path given to the playlist expander as the playlist's identity, and the file name the
     * manager loads from and saves to.
     */
    private static final String PLAYLIST_ID = "Audio289625/playlist_772900_703316_289625";
    private static final String PLAYLIST_FILENAME = "Audio289625_playlist.json";

    private static final String CONTENT_TYPE = "Audio";

    /**
     * 86400000 ms is 24 hours. It is the maximum age passed when loading the saved playlist;
     * onCreate passes 0 instead when a track info dialog is being restored.
     */
    private static final long LONG_EXPIRE_MILLISECS = 86400000L;

    /**
     * SETTINGS_REQUEST is the startActivityForResult code for the write-settings screen. The three
     * sound codes are 1, 2 and 3 and serve twice: as the soundType kept in pendingSoundType, and
     * as the runtime permission request code. That is how onRequestPermissionsResult can switch on
     * requestCode to pick ringtone, notification or alarm.
     */
    private static final int SETTINGS_REQUEST = 50;
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = RINGTONE_REQUEST + 1;
    private static final int ALARM_REQUEST = NOTIFICATION_REQUEST + 1;

    /**
     * onContextItemSelected switches on the group to choose the action and reads the playlist
     * position from the item id. onCreateItemContextMenu adds items only in the track info, sound,
     * notification, alarm and share groups.
     */
    private static final int SOUND_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_MENU_GROUP = 11;
    private static final int QUEUE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int STREAM_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESUME_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Value put in EXTRA_PLAYER_TYPE on play and start intents.
     */
    private static final int PLAYER_TYPE_LOCAL_PLAYER = 0;

    /**
     * Ids of the managed dialogs; onCreateDialog creates them and onPrepareDialog fills them.
     */
    private static final int TRACK_INFO_DLG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * refreshItem is the menu's refresh entry, present only when needRefreshAction is set; its
     * expanded action view serves as the busy indicator. startRefreshWhenReady records a
     * showRefreshAction call made before the menu existed, so that onCreateOptionsMenu can replay
     * it.
     */
    private MenuItem refreshItem;
    private boolean startRefreshWhenReady;
    private boolean needRefreshAction;

    /**
     * playlistExpandable is true when the track resources need expansion by the playlist manager.
     * It decides the load path in onCreate, and whether onRestart reloads and onStop saves.
     * refreshPending, when set, makes the service connection or refreshPlaylistAdapter start track
     * 0; it then clears itself.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;

    /**
     * Resolved in onCreate while still -1, and used for the share-text fallback that names the
     * app.
     */
    int appNameResId = -1;
    /**
     * Each flag hides its context menu entry and also blocks the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * The sound type and row waiting on the write-settings screen or a permission dialog. -1 means
     * nothing is pending, and every outcome path resets both fields to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * serviceConnecting is set as soon as bindService is called, before onServiceConnected, so
     * onStart and playTrackAt do not bind twice. onStop unbinds when either flag is set.
     * cacheBound tracks the cache service binding.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    private boolean cacheBound;

    /**
     * toolbarColor holds the primary swatch color painted behind the controls. activeColor and
     * inactiveColor start at a fixed value and are recomputed by applyThemeColors.
     */
    private int toolbarColor;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The last text given to setTrackTitle. It survives recreation through the bundle, and it is
     * compared with the no_track string to decide whether to blank the title on stop.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The view inside the track info dialog and the texts it shows. applyTrackInfo fills the
     * strings and onPrepareDialog copies them into the view. onSaveInstanceState and onCreate
     * carry them, with the scroll offset, across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background pass that brings the cache service's per-uri records in line with the files on
     * disk and with what the playback service is doing. doInBackground walks the playlist once and
     * returns whether any record was rewritten; onPostExecute then redraws the list on the UI
     * thread. The activity field must be set before execute, because both methods dereference it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio289625 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            // Set by every record change the list has to show. Starting a queued download does not
            // set it.
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policies are read from NetworkState once per pass, not per item.
                final boolean keepCache = NetworkState.isCacheAllowed();
                final boolean queueDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds a different playlist, AudioItem.empty() is compared
                    // instead of the service's current item, so no row of this playlist counts as
                    // the one playing.
                    final boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem nowPlayingItem = playlistMatch? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancelling from onStop ends
                    // the pass between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isItemPlaying = item.isSameAs(nowPlayingItem);
                            // Uris the cache service does not know skip this block, but the
                            // playing-state update below still runs for them.
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem entry = activity.cacheService.getItem(uri);
                                // a downloaded entry whose file is not kept on disk is marked as not downloaded
                                if (entry.downloaded && !(keepCache && activity.isCachedOnDisk(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = entry.state;
                                // A queued entry is started only when downloads are allowed right
                                // now and the item is downloadable and not a live stream.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming is reset to
                                    // STOPPED unless it is the current item of the service's
                                    // matching playlist. For example, after the service moves from
                                    // row 2 to row 3, row 2 goes back to STOPPED on the next pass.
                                    if (!playlistMatch || !isItemPlaying) {
                                        changed = true;
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; each of these marks the pass
                            // as changed. A stopped service leaves the record untouched.
                            if (playlistMatch && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the downloaded flag is corrected: for entries
                    // whose file is missing, or which the cache policy no longer keeps.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(keepCache && activity.isCachedOnDisk(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread. A cancelled pass, or one with no changes,
            // leaves the adapter alone.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                final RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Set in onCreate. Methods such as playTrackAt and onClick call recyclerView.getAdapter()
     * directly, so they need onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It can be replaced by the service's own instance on connect, or by
     * a playlist delivered from the manager.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader cacheSession;
    /**
     * View references looked up lazily on first use. onStop drops seekBar and titleView so they
     * are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The visibility the next blink tick applies to the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Static, so shared by every instance of this activity for the life of the process;
     * sharedHelper answers isParentReachable.
     */
    private static boolean sFirstLaunch = true;
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    /**
     * pendingItem is the row whose track info is being fetched, and infoTask is the task fetching
     * it; both are cleared when the info arrives, on cancel and on failure. lastInfoHtml is
     * compared by hasNewTrackInfo, and it is volatile so a value written on one thread is seen on
     * another.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastInfoHtml;

    /**
     * Player binding callback. After taking the service from the binder it reconciles playlists. A
     * service with no tracks receives this playlist; a service already holding a matching one is
     * adopted instead, so the activity, adapter and service share one object. In both cases the
     * service is told to start at index 0 without autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cast assumes the binder is a ServiceBinder whose serviceRef holds an
            // AudioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlists are reconciled, so it compares
            // against the local playlist as it was when the binding arrived.
            updateSeekBar();
            // A paused service stops the time label blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service's own playlist object replaces the local one, so its current
                    // index and playback state show in the list. A non-empty service playlist that
                    // does not match is left alone, and the local one stays.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that was waiting for the service starts playing from the first track
                // now that the service is bound.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding callback. The cache service is told which data file belongs to this activity
     * as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289625_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The cache session belongs to the connection and is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, which makes the time
     * blink. resumeBlink starts the timer and pauseBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and time label. It
     * reposts itself only while isPlaying is true, so pausing or stopping ends the loop until
     * updateSeekBar starts it again. A position of -1 shows 0:00.
     */
    private Runnable seekRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses,
     * then the uri for remote items, all formatted with listening_to. For example, title Song,
     * artist Band, no album and year 1999 on a remote uri gives Song (Band, 1999), a space, and
     * the uri. An item with no title uses its uri alone, without the extras.
     */
    private String describeItem(final AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            if (name == null || name.length() == 0) {
                name = item.uri;
                if (name == null || name.length() == 0) {
                    name = "";
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parts inside the parentheses are separated by commas, and only the present
                // ones appear. Album alone gives (Album); artist with year gives (Artist, Year).
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // Only remote items get their uri appended, after a space when text is already
                // present.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Points the service at destPlaylist while carrying over where the service is. When the
     * service holds a different playlist object that matches destPlaylist, the current index is
     * copied across. The service's playback state is copied whenever the service has a playlist. A
     * service playlist that is neither this activity's playlist nor a match for destPlaylist makes
     * the method return without handing anything over.
     */
    private void syncPlaylist(final Playlist destPlaylist) {
        if (audioService != null && destPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this activity's playlist object, there is no
                // index to copy.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(destPlaylist)) {
                        return;
                    }
                    // The index is taken from the service's playlist and applied to destPlaylist,
                    // which relies on the two matching. For example, a service on index 4 of a
                    // matching list leaves destPlaylist on index 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    AudioItem currentItem = null;
                    if (currentIndex != -1) {
                        currentItem = servicePlaylist.getItem(currentIndex);
                    }
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    // if the current item in the servicePlaylist does not match the current item in
                    // the service, search destPlaylist for the current item in the service and use
                    // that index if >= 0
                    if (currentIndex == -1 || !AudioItem.areSame(currentItem, serviceItem)) {
                        currentIndex = -1;
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The lookup goes by item first and by uri second, so a rebuilt item
                            // with the same uri is still found. If both return -1, destPlaylist's
                            // index is left untouched by the check below.
                            currentIndex = destPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = destPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (destPlaylist.isValidIndex(currentIndex)) {
                        destPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so the list rows show the service's playing, paused or stopped state.
                destPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, so such a service gets
            // destPlaylist too.
            audioService.setPlaylist(destPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist afterwards. The scroll position saved by savePlaybackState is restored. A pending
     * refresh starts track 0 when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289625));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // scroll to saved position
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when
                // it is paused on a playlist that does not match this one; a service that is
                // playing is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * First step for setting a sound when the app lacks system write-settings access. It remembers
     * the request and asks for confirmation before opening the system screen. The result comes
     * back in onActivityResult with SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, SETTINGS_REQUEST);
                        break;
                    // Any button other than OK drops the pending request, and so does the cancel
                    // listener below.
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * Second step: checks the external storage write permission. If it is missing, the system
     * request is made, after an explanation dialog when the platform asks for one, with soundType
     * as the request code. If it is granted, the sound is set at once and the pending fields are
     * cleared here; in the other branches onRequestPermissionsResult or the dialog listeners clear
     * them.
     */
    private void requestRingtonePermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType equals soundType at this point, so the request
                                // code still tells ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio289625.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClick, onCancel);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the request code back to a RingtoneManager type; for example,
            // NOTIFICATION_REQUEST, which is 2, becomes TYPE_NOTIFICATION.
            switch (soundType) {
                case RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
     * the service holds this playlist, so a service busy with another playlist leaves play
     * visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the seek bar and the current time label to zero; used when the service reports a
     * stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the seek bar from the service. The bar is enabled only while the service holds this
     * playlist. With a track loaded, its maximum becomes the value getDuration returns and both
     * time labels are set. The title is set only when titleView is null, which is the case after
     * playTrackAt or onStop cleared it. A playing service also starts the once-a-second
     * seekRunnable.
     */
    private void updateSeekBar() {
        // Looked up again on every call, unlike the other views.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. A user drag seeks the service only
                // while it holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow the service state only on this path; when the bar is disabled
                // they are left as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri, and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean isCachedOnDisk(final String uri) {
        return (cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists());

    }

    /**
     * Records the text in statusText before showing it, so the value is kept even when the view is
     * not found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Localised name of a RingtoneManager type, for messages; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(final int soundType) {
        String type;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return type;
    }

    /**
     * Checks the preconditions and starts SetRingtoneService, which does the work; the outcome
     * arrives later as a broadcast to SetRingtoneReceiver. Each failed check has its own toast:
     * storage not mounted, no playlist, no item at trackIndex, or a live stream.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        final String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index gives a null item and the could-not-get-item toast, not an
                // exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is set only when isOnWifi returns true; notification and
                        // alarm sounds skip that check.
                        if (isOnWifi() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                            ringtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            ringtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when html is non-null and differs from the last stored value. onPrepareDialog passes an
     * item uri here, so a stream whose uri equals lastInfoHtml is not fetched again.
     */
    private boolean hasNewTrackInfo(final String html) {
        return html != null && !html.equals(lastInfoHtml);
    }

    /**
     * Turns fetched data into the dialog strings. With stream metadata, the song goes under the
     * item title after a blank line, and the shoutcast text lists status, listener counts and
     * bitrate. Without metadata, the title is the item's own and the shoutcast text is empty. For
     * example, item Radio One with song Live Set gives Radio One, two line separators, then Live
     * Set.
     */
    private void applyTrackInfo(final AudioItem item, TrackMetadata metadata, final TrackInfo info) {
        // The object returned by TrackMetadata.empty() is compared by reference and treated like
        // null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value counts as online.
            final boolean isOnline = metadata.online != 0;
            final int currentListeners = metadata.currentListeners;
            final int uniqueListeners = metadata.uniqueListeners;
            final int peakListeners = metadata.peakListeners;
            final int maxListeners = metadata.maxListeners;
            final int bitrate = metadata.bitrate;
            final String status = isOnline ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + nl +
                    getString(R.string.metadata_current_listeners, currentListeners,
                            uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, maxListeners) + nl +
                    getString(R.string.metadata_bitrate, bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are the file's tags. A stream, or tags that could not be read,
        // leave them blank, and onPrepareDialog hides those rows.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the task callbacks. It clears the fetch state at once, then posts the UI work to
     * handler, so the progress dialog is removed and the info dialog opened on the main thread.
     * The scroll offset is reset because a new item is being shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    applyTrackInfo(item, metadata, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG_ID);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle icon in the inactive color. SHUFFLE only
     * changes the tint to the active color and keeps the current drawable.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins, with SEQUENTIAL as the default when none is stored; valueOf
     * throws on a stored name that is not a ShuffleMode constant. The playlist, service and
     * SEQUENTIAL fallbacks below are reached only if the preferences object is null.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both playlists, updates the indicator, persists the mode and optionally
     * shows a toast. The service playlist is shuffled only when its order differs from the already
     * shuffled local one. So when both fields hold the same object it is shuffled once, not twice.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist the order check is skipped, and the service playlist is
            // shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode right after reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color. OFF and any unlisted mode show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same rules as loadShuffleMode, with OFF as the default and RepeatMode.valueOf throwing on an
     * unknown stored name.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the service, which holds it separately, and on the local playlist. It then
     * refreshes the indicator, persists the mode and shows the optional toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which. Dismissing with back goes
     * to onCancel.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClick,
                                   final DialogInterface.OnCancelListener onCancel) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Colors the controls from the toolbar swatch. -1 means no swatch: the active color then comes
     * from the text color of the toolbar theme, or stays as it was if that theme attribute is
     * missing. The inactive color is derived from the active one through the same theme. Shuffle
     * and repeat are tinted inactive here, so an active mode shows its color again only after the
     * next updateIndicators call.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                final Context toolbarThemeStyleId = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
                activeColor = ThemeUtils.getTextColor(toolbarThemeStyleId);
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        final int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            final Context toolbarThemeStyleId = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarThemeStyleId, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Starts the track at playlistIndex through the service. The local index is set first; the
     * item is looked up through the adapter, and nothing more happens if there is none. The
     * service gets this playlist without autoplay, plus a play intent carrying the index. The same
     * intent binds the service when it is not bound yet; otherwise the seek bar is refreshed now.
     */
    private void playTrackAt(final int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(playlistIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Context context = this; // activity
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, context, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlistIndex);
                startService(intent);
                // Clearing the cached view makes the next updateSeekBar set the title from the
                // service.
                titleView = null;

                if (!serviceBound) {
                    serviceConnecting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Below API level M no runtime grant is needed to write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Asks the manager to load the saved playlist file, no older than maxAgeMillisecs.
     * PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
                this, Audio289625_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped. Most UI updates driven by the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        final boolean isPlaying = (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
        return isPlaying;
    }

    private void pauseBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Restarts the blink and makes the label visible right away, so the cycle starts from a shown
     * state.
     */
    private void resumeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when no TelephonyManager is available, or when the device reports a phone type
     * other than PHONE_TYPE_NONE.
     */
    private boolean isOnWifi() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist object is parked in the manager's static slot before the intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null,
                this, Audio289625_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        Audio289625_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 if no row is fully visible, plus the playlist's
     * playback state and current index, in the activity's own preferences. refreshPlaylistAdapter
     * reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads both modes from preferences and redraws both indicators.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Gives audio_event.
     */
    private static String analyticsEventName() {
        return CONTENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Expanding the refresh item's action view shows the busy state. When the menu does not exist
     * yet, the request is stored and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Also clears any stored request, so a later menu creation does not show the busy state.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays in the manager. An empty
     * playlist carrying the id, the saved modes and this class name is parked in the manager's
     * static slot. The intent passes the four array ids and asks for a save afterwards. The
     * refresh item then shows busy until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
                getApplicationContext(), Audio289625_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_ID;
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = this.getClass().getName();
        final Playlist expanderPlaylist = playlistExpander.build();

        Audio289625_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra(EXTRA_PLAYLIST_FILES_RES_ID, R.array.Audio289625_track_files);
        intent.putExtra(EXTRA_PLAYLIST_TITLES_RES_ID, R.array.Audio289625_track_titles);
        intent.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.Audio289625_track_descriptions);
        intent.putExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.Audio289625_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper, with the material style name.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CONTENT_TYPE;
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Back from the write-settings screen. If access is now granted and a request is pending, the
     * flow continues with the storage permission; otherwise the pending request is dropped. Other
     * request codes only reach super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as started intents. Prev
     * and next do the same when the service holds this playlist; otherwise they only move the
     * local selection and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is handed the activity's playlist before play, so pressing
                        // play switches it to this list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Context context = this; // activity
                        final Intent intent = new Intent(audioService.getPlayAction(),
                                null, context, audioService.getClass());
                        // Plays the playlist's current index, or 0 without a playlist; a current
                        // index of -1 is sent as it is.
                        int currentIndex = 0;
                        if (playlist != null) {
                            currentIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL_PLAYER);

                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Context context = this; // activity
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, context, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Context context = this; // activity
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, context, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        final Context context = this; // activity
                        final Intent intent = new Intent(audioService.getPreviousAction(),
                                null, context, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        final Context context = this; // activity
                        final Intent intent = new Intent(audioService.getNextAction(),
                                null, context, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The stored mode is toggled: SEQUENTIAL becomes SHUFFLE, and any other mode
                    // becomes SEQUENTIAL.
                    final ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    final RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Builds the per-row menu. Every entry uses the row position as its item id, which
     * onContextItemSelected reads back, and its group selects the action. A null item still gets
     * the sound and share entries, under a generic header. The ringtone entry needs isOnWifi to be
     * true as well as ringtoneAllowed.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                final String trackInfo = getString(R.string.audio_context_menu_track_info);
                menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, trackInfo);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isOnWifi()) {
                final String ringtoneText = getString(R.string.audio_context_menu_ringtone);
                menu.add(SOUND_MENU_GROUP, position, Menu.NONE, ringtoneText);
            }
            if (notificationAllowed) {
                final String notificationText = getString(R.string.audio_context_menu_notification_sound);
                menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, notificationText);
            }
            if (alarmAllowed) {
                final String alarm = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(ALARM_MENU_GROUP, position, Menu.NONE, alarm);
            }
            if (shareAllowed) {
                final String share = getString(R.string.audio_context_menu_share);
                menu.add(SHARE_MENU_GROUP, position, Menu.NONE, share);
            }
        }
    }

    /**
     * The item id is the row position, with -1 meaning none; that case and unknown groups go to
     * super. Every listed group counts as handled, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();

        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case PLAY_MENU_GROUP:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only on the row the service is currently on, in this
                        // same playlist; other rows are ignored.
                        if (playlistsMatch && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Context context = this; // activity
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, context, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                        if (playlistsMatch && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Context context = this; // activity
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, context, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarts from the beginning. For the current row the service seeks to 0; for any
                // row, the cache's saved progress is reset to 0. The list is redrawn only if
                // something was reset.
                case RESUME_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                        boolean doResume = false;
                        if (playlistsMatch && playlist.isCurrentIndex(position)) {
                            doResume = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            doResume = true;
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        if (doResume) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The cached copy is deleted through the bound service when available, otherwise
                // through a delete intent.
                case DELETE_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                final Context context = this; // activity
                                final Intent intent = new Intent(ACTION_CACHE_DELETE, null, context, AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case STREAM_MENU_GROUP:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Sound requests go through write settings first and the storage permission
                // second; with write access already granted, the first step is skipped.
                case SOUND_MENU_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, position);
                        }
                    }
                    break;
                // Shares the row's description as plain text with ACTION_SEND; the app name is
                // used when the description is empty.
                case SHARE_MENU_GROUP: {
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = describeItem(audioItem);
                                if (listeningTo.length() == 0) {
                                    final String colorName = AppNameHelper.getAppName(this, appNameResId);
                                    listeningTo = getString(R.string.listening_to, colorName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            final boolean isLiveStream = audioItem.type.isLiveStream();
                            // Only the item is stored here; onPrepareDialog for the progress
                            // dialog starts the fetch for pendingItem.
                            pendingItem = audioItem;

                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Queue and download differ only in their flags: the queued form passes false as
                // the third download argument and autoplay false, the direct download passes true
                // for both.
                case QUEUE_DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    final Context context = this; // activity
                                    final Intent intent2 = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, context, AudioCacheService.class);
                                    intent2.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent2.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    final Context context = this; // activity
                                    final Intent intent2 = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, context, AudioCacheService.class);
                                    intent2.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent2.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(intent2);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    // Cancelling needs the bound service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen and chooses how the playlist arrives. When the manager is idle, an
     * expandable playlist is requested from it and arrives later by broadcast, while a plain one
     * is built from the resource arrays at once. When the manager is still loading, no new request
     * is sent, PlaylistManagerReceiver takes the result, and only the refresh indicator is
     * restored.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289625_activity_title);

        // The controls come from a ViewStub replaced by the music_controls layout; if inflation
        // yields nothing, the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout file instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton imageButton;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter content changes do not change the view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean needTrackInfoShown = false;

        // Restores the track info dialog state and the refresh flags. needTrackInfoShown is true
        // when a fetch was running or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfoShown = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any refresh left over from before is dropped.
        refreshPending = false;

        if (!Audio289625_PlaylistManager.isLoading(this)) {

            // Decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289625_track_types, R.array.Audio289625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = LONG_EXPIRE_MILLISECS;
                // A max age of 0 is sent when the track info dialog is coming back.
                if (showingTrackInfo || needTrackInfoShown) {
                    maxAgeMillisecs = 0;
                }
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four arrays with the
                // saved modes, and shown straight away.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_ID;
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio289625_track_files, R.array.Audio289625_track_titles,
                        R.array.Audio289625_track_descriptions, R.array.Audio289625_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289625_track_types, R.array.Audio289625_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289625_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial colors from the theme; onToolbarSwatchReady may recolor the controls later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills their content each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DLG_ID:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
                // state no longer treat the dialog as open.
                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                };
                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel);
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog, so the next request builds a fresh one. With no task running, nothing
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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
     * Shows share as an always-visible action when enabled. Keeps the refresh item only when
     * needRefreshAction is set, and replays a busy request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        final int menuShowAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        MenuItem item = null;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(menuShowAsAction);
                if (item != null) {
                    item.setShowAsAction(menuShowAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startRefreshWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's variant that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference. Unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseBlink();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. Share builds text from the
     * service, the current playlist item or the app name, in that order. The shuffle items do not
     * set handled, so super also receives them; the repeat items count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The service's text is used unless it equals the no_track string; a remote
                    // current item then adds its uri.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = describeItem(currentItem);
                }
                if (listeningTo.length() == 0) {
                    final String colorName = AppNameHelper.getAppName(this, appNameResId);
                    listeningTo = getString(R.string.listening_to, colorName);
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Context context = this; // activity
                    final Intent intent2 = new Intent(audioService.getStopAction(),
                            null, context, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each display. In the info dialog, each section, heading and divider
     * included, is shown only when its text is non-empty. For the progress dialog it starts the
     * fetch for pendingItem: stream metadata for live streams, tag reading for assets and for
     * other files.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        if (id == TRACK_INFO_DLG_ID) {
            // Skipped when the dialog has been closed or the view is missing.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll to the saved offset is posted, so it runs after the new text
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is fetched only when hasNewTrackInfo says its uri differs from
                    // lastInfoHtml; otherwise the dialog opens at once with empty metadata.
                    if (hasNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public final void onError(final String html, final int code) {
                                // For error codes -1 and -3 the returned text is kept in
                                // lastInfoHtml; other codes leave it unchanged. This listener does
                                // not call showTrackInfo on an error.
                                if (code == -1 || code == -3) {
                                    lastInfoHtml = html;
                                }
                            }

                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        final MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        // infoTask is set before execute, so cancelling the progress dialog can
                        // stop the task.
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            // The dialog gets null metadata here, so it shows the item's own title
                            // and description with the file's tags.
                            showTrackInfo(item, null, trackInfo);
                        }

                    };
                    // Asset items are opened with the playlist folder prefixed; for example,
                    // folder audio and uri a.mp3 give audio/a.mp3.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String node = item.uri;
                            final String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                node = folderPath + "/" + node;
                            }

                            final AssetFileDescriptor assetFd = getAssets().openFd(node);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (final IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio289625.this,
                                                R.string.error_could_not_get_file_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their uri by FileInfoTask.
                        final FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is closed at once with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(Audio289625.this, R.string.error_could_not_get_file_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem topMenuItem = menu.findItem(R.id.shuffle_mode);
        if (topMenuItem != null) {
            final SubMenu submenu = topMenuItem.getSubMenu();
            if (submenu != null) {
                final MenuItem item = submenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        topMenuItem = menu.findItem(R.id.repeat_mode);
        if (topMenuItem != null) {
            final SubMenu submenu = topMenuItem.getSubMenu();
            MenuItem item = null;
            if (submenu != null) {
                final RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in requestRingtonePermission. A grant sets the
     * pending row as that sound, and every result clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable playlist: an EXPANDED manager status
     * starts a new expansion, and a SAVED one reloads the saved file. Ads are refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio289625_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(LONG_EXPIRE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state. The scroll offset is read from the live view only while the
     * dialog is showing; otherwise no offset is written, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(KEY_REFRESH_ACTION_READY, startRefreshWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service unless a binding exists or is under way, binds the cache service,
     * and registers each of the three receivers once. These calls pair with the unbinds and
     * unregistrations in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;
            final Intent intent = new Intent(ACTION_SERVICE_START, null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL_PLAYER);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_PLAYER_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_PLAYER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Uses whatever audioService is set at this moment; onServiceConnected refreshes the bar
        // again once the binding is made.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache pass.
     * It then releases both bindings and all receivers, forgets cached views so they are looked up
     * again, and ends the refresh busy state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio289625_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceConnecting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        hideRefreshAction();
    }

    /**
     * Paints the controls bar with the primary swatch color when one is given, and recolors the
     * controls from the secondary one.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies player broadcasts to the controls, and ignores all of them while the service holds
     * another playlist. State changes update buttons, seek bar, blink and title, then redraw the
     * list. Position changes move the seek bar, text changes set the title, and errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (ACTION_PLAYER_STATE_CHANGED.equals(action)) {
                    final String playerStateString = intent.getStringExtra(EXTRA_PLAYER_STATE);
                    // The state extra must hold the exact name of a PlaybackState constant.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
                    switch (state) {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            resumeBlink();
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the title shows the upcoming track and the bar starts
                        // at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resumeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            resumeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            pauseBlink();
                            break;
                        default:
                            break;
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped becomes blank, unless the title currently shows no_track.
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);

                } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_PLAYER_ERROR.equals(action)) {
                    // Only error broadcasts reach this branch; track change broadcasts pass all
                    // branches without effect.
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Reacts to the manager. A loaded or expanded playlist replaces the local one, takes the
     * stored modes, is synced with the service and shown. A load that found nothing starts an
     * expansion, and an expansion error ends the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist. It is true when the service has no playlist or a matching
                // one, and false without a service.
                final boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = loadRepeatMode();
                final ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio289625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();
                    // Only the loaded branch saves; the expanded branch relies on the save after
                    // expanding that expandPlaylist requested.
                    savePlaylist();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            pauseBlink();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                final boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = loadRepeatMode();
                final ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio289625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The busy indicator ends even when the manager had no playlist to give.
                hideRefreshAction();
            } else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                // Saved broadcasts need no action; of the error statuses, only ERROR_EXPANDING
                // changes the UI.
                final String statusString = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {

            } else if (ACTION_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

}
