/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService while download state is kept in a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio289673_PlaylistManager to load one; the manager answers with broadcasts that
 * PlaylistManagerReceiver turns into the shown playlist and, where allowed, the service's
 * playlist. onStart binds both services and registers the receivers, and onStop undoes each of
 * those steps. The fields playlist, audioService and cacheService are shared by the UI callbacks,
 * the receivers and CacheSyncTask. Context menu actions set ringtones through a chain of
 * permission prompts, share tracks, manage downloads and open a track info dialog that background
 * tasks fill in.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener that refreshList hands to PlaylistAdapter.
 */
public class Audio289673 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean verbose = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it about the "material"
     * target.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. setShuffleMode
     * and setRepeatMode write to it, and loadShuffleMode and loadRepeatMode read it back. The list
     * scroll position is kept separately in getPreferences.
     */
    private static final String PODCAST_PREFS = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    /**
     * The mode is stored as an enum constant name and read back with valueOf, so renaming a
     * ShuffleMode or RepeatMode constant makes a previously stored value throw
     * IllegalArgumentException on read.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Handed to the cache service each time cacheConnection connects.
     */
    private static final String DEFAULT_CACHE_FILE = "Audio289673_cache.dat";
    /**
     * Path given to every PlaylistExpander built here, both the resource-based one in onCreate and
     * the one in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio289673/playlist_772900_703316_289673";
    /**
     * Largest accepted age of a cached playlist, in milliseconds: 24 × 60 × 60 × 1000 =
     * 86,400,000, which is one day. onCreate and onRestart pass it to loadPlaylist.
     */
    private static final long CACHED_PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Context menu groups
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * These constants are menu group IDs. onCreateItemContextMenu stores the playlist position in
     * each entry's item ID, so onContextItemSelected branches on the group and reads the position
     * back from getItemId.
     */
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_IMMEDIATELY = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * showDialog creates each of these dialogs through onCreateDialog and fills it through
     * onPrepareDialog. removeDialog throws the instance away so the next show builds it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Activity request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set when the refresh progress should be shown before the options menu exists.
     * onCreateOptionsMenu applies it once refreshMenuItem is known. It is kept in the instance
     * state so a rotation during a refresh restores the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist can
     * be expanded from a file or path.
     */
    private boolean needRefreshAction;
    /**
     * Resolved in onCreate only while it is still -1. The share actions use it to fall back to the
     * app name.
     */
    int appNameResId = -1;
    /**
     * Request code of a ringtone operation that is waiting for the user to answer a permission
     * prompt; -1 means none. The code is one of REQUEST_RINGTONE, REQUEST_NOTIFICATION or
     * REQUEST_ALARM.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist index of the item waiting for a ringtone
     * permission; -1 means none. onActivityResult and onRequestPermissionsResult use it to finish
     * the operation.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True if the current playlist can be loaded from or saved to a file.
     * False if it should only hold tracks defined in resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts playback at track 0 and clears
     * the flag. onCreate resets it to false.
     */
    private boolean needsRefresh;

    /**
     * The playlist shown in the list. It may differ from the playlist loaded into
     * the {@link AudioService}.
     */
    private Playlist playlist;

    /**
     * Scrolling list of playlist items.
     */
    protected RecyclerView recyclerView;
    /**
     * Restores the scroll position in refreshList and reads the first fully visible row in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * Updates the cache status of the playlist items in a background task.
     */
    private CacheSyncTask infoTask;

    /**
     * Seeks to a position in the current track.
     */
    private SeekBar seekBar;

    /**
     * Current playback position in the current track.
     */
    private TextView currentTimeView;

    /**
     * Total track length.
     */
    private TextView totalTimeView;

    /**
     * Name of the current track or a status message.
     */
    private TextView titleView;
    /**
     * The play and pause buttons are looked up lazily. updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queuing
     * behind the previous one.
     */
    private Toast toast = null;

    /**
     * Color for active transport buttons.
     */
    private int activeColor = -536870913;

    /**
     * Color for inactive transport buttons.
     */
    private int inactiveColor = -536870913;

    /**
     * True if we are bound to {@link #audioService}.
     */
    private boolean serviceBound = false;

    /**
     * True if binding to {@link #audioService} has been requested.
     */
    private boolean serviceStarted = false;

    /**
     * All five flags start out true. They decide which context-menu entries and share actions are
     * offered, and onContextItemSelected checks them again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Indicates if the current time label is currently visible.
     */
    private boolean titleVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables that
     * showTrackInfo and onPrepareDialog post from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the first connection, which is why every caller checks it first.
     */
    private AudioService audioService;

    /**
     * Checks the cache status of every playlist item and brings it in line with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads. It must be set before
         * execute, because every step dereferences it.
         */
        Audio289673 host;

        /**
         * Runs off the UI thread and returns a Boolean that tells onPostExecute whether any cache
         * entry changed. With a bound AudioService it also matches play states against the
         * service. Without one it only checks that downloaded files still exist.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to check, so the result
            // is false.
            if (host.playlist != null && host.cacheService != null) {
                // When caching is not allowed the file check below is skipped, so fileExists stays
                // false and every item flagged as downloaded is reset to not downloaded.
                boolean deleteAllowed = NetworkState.isCacheAllowed();
                boolean streamingAllowed = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    // If the service holds a different playlist, currentItem is the empty item, so
                    // no row counts as current and all PLAYING or STREAMING rows are stopped.
                    boolean match = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem currentItem = match ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = host.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item so that onStop's cancel(true) ends
                    // the scan quickly.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (deleteAllowed && host.cacheService != null && url != null && url.length() > 0) {
                                        File file = new File(host.cacheService.getFilePath(url));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    // An entry marked as downloaded whose file is not found on
                                    // disk loses its downloaded flag.
                                    if (!fileExists) {
                                        host.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only while downloads are
                                // allowed. Items that cannot be downloaded and live streams are
                                // left queued.
                                if (streamingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!match || !isCurrent) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row copies the service state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the row's
                            // state as it was. Each of these branches reports a change even when
                            // the state was already the same.
                            if (match && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service there is no current item, so only the downloaded
                    // flags are checked.
                    int trackCount = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (deleteAllowed && host.cacheService != null && url != null && url.length() > 0) {
                                        File file = new File(host.cacheService.getFilePath(url));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        host.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (host.playlist != null) {
                    AudioCacheService service = host.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() || !changed || host.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Synchronizes {@link #currentTimeView} with the current playback position once a second
     * while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the UI thread through seekBar.postDelayed. It schedules itself again 1000 ms
        // later only while the service reports playing, so the chain ends by itself once playback
        // stops or pauses.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has no position to report, so the label shows
            // 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Defines callbacks when {@link AudioService} connects or disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Keeps the service reference, refreshes the seek bar and restarts the blinking if
        // playback is paused. It then links the playlists: an empty service gets the shown list, a
        // service holding a matching list lends its own instance to the list view, and a service
        // holding an unrelated list is left alone. Finally the indicators are drawn from the
        // stored modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // Associate this playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Start index 0 and auto-play off, so attaching the list does not start
                    // playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already holds a version of this playlist; use that one.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopts the service's instance, so the rows and the service share one
                        // current index and one playback state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, before onStart binds the service, so it
                        // exists here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested earlier, while no service was connected, is carried out now
                // by playing the first track.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * {@link #cacheService} connection.
     */
    private AudioCacheService cacheService;

    /**
     * True if we are bound to {@link #cacheService}.
     */
    private boolean cacheBound;

    /**
     * Defines callbacks when {@link #cacheService} connects or disconnects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is set again on every connection, because the service may have been
            // recreated since the last bind.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile(DEFAULT_CACHE_FILE);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinks the current playback time.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time label, so a paused position flashes. The flag flips
        // even when the label is hidden by a tick, which keeps the on and off phases alternating.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Broadcast receiver for updates from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matching = Audio289673.this.isPlayingCurrentPlaylist();
            if (!matching) {
                return;
            }
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                int playerTypeCode = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name. valueOf throws on a null
                // or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title, except when the title already shows
                        // the no-track message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so that their play and pause
                // markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time label both take the position from the broadcast,
                    // which keeps them in step while the progressUpdater chain is not running.
                    int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track message. A non-empty text is
                // blanked while the player is stopped, unless the title already shows the no-track
                // message.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for updates from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for updates from {@link Audio289673_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED replaces the shown list with the one the manager holds. The stored
            // repeat and shuffle modes are kept, the list is saved again, and the service gets it
            // as well when supersede is true.
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean supersede = true;
                // supersede is decided before the shown list is replaced. It is true only when a
                // service exists and holds no list or a list that matches the old shown one.
                // Checked afterwards, it would compare against the new list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    supersede = false;
                }
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio289673_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried, so the user's
                    // last choice persists across loads.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // applyPlaylist runs before refreshList so that the new list already carries
                    // the service's current index and state when the rows are drawn.
                    applyPlaylist(Audio289673.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (supersede) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the position starts blinking again,
                    // as it does after a fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no cached playlist could be loaded, the list is rebuilt from its sources. The
                // outcome comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that the list is not saved here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden whether or not a list came back.
                boolean supersede = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    supersede = false;
                }
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio289673_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    applyPlaylist(Audio289673.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (supersede) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf, so it must be a constant
                // name. Of all statuses only ERROR_EXPANDING has an effect: it stops the refresh
                // progress.
                String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Broadcast receiver for updates from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Formats an item for sharing.
     * @param item  AudioItem to describe
     * @return  "Listening to" text with the title and details of the item.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (details)" followed by the item's URI for remote items. Details list
        // artist, album and year in that order, joined with commas, and only the parts that are
        // present. For example, title "Song", artist "Band" and album "Tour" on a local item give
        // "Song (Band, Tour)". Without a title the URI alone is used, with no details. A null item
        // gives an empty name. The result is always wrapped in the listening_to string.
        String name = "";
        if (item != null) {
            name = item.title;
            if (name == null || name.length() <= 0) {
                name = item.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += (", " + album);
                        }
                        if (hasYear) {
                            name += (", " + year);
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += (", " + year);
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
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
     * Ensures that we have permission to write to the SD card, and then performs the selected
     * ringtone operation.
     * @param requestCode   One of REQUEST_RINGTONE, REQUEST_NOTIFICATION, or REQUEST_ALARM
     * @param itemIndex     Zero-based index of the current playlist item
     */
    private void ensureStoragePermission(final int requestCode, final int itemIndex) {
        // Both values are stored first, because the grant arrives later in
        // onRequestPermissionsResult, which needs the item index to finish. If the permission is
        // already granted, the ringtone is set at once and both values are cleared. If the system
        // wants a rationale, a confirm dialog runs first; otherwise the permission is requested
        // directly.
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time rather than the
                                        // parameter. The two hold the same value unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio289673.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears both pending values, so a later grant
                                        // result finds nothing to complete.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Starts {@link Audio289673_PlaylistManager} to load the playlist. The result will be delivered
     * by a broadcast intent.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing the largest accepted age of a
        // cached copy. onCreate passes 0 while a track info dialog is being restored and one day
        // otherwise.
        Intent managerIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.LOAD", null, this, Audio289673_PlaylistManager.class);
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289673_playlist.json");
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * pendingItem is the item whose track info is being fetched. It is saved as a Parcelable, so a
     * rotation during the fetch restarts the query. pendingTask is the background task doing the
     * fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Holds the last URI, or text passed to onError, whose metadata query failed. A live stream
     * whose URI equals it is not queried again. The field is volatile because it is written from
     * task callbacks and read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog, kept across configuration changes.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Mirrors the text last given to setTrackTitle, even when no view was found. It is saved
     * across restarts and compared against the no-track message.
     */
    private String statusText;

    /**
     * Displays track information in a dialog based on a {@link TrackMetadata}.
     * @param item     AudioItem related to the track
     * @param metadata  TrackMetadata to display
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        // May be called from task callbacks, so the dialog work is posted to the handler. It
        // clears the pending fields, removes the progress dialog and fills the info fields. With
        // metadata, the title becomes the item title, a blank line and the song title. Listener
        // count, peak, maximum and bitrate lines are added, and onPrepareDialog shows that section
        // only when it is non-empty.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = (item.title + eol + eol + metadata.getSongTitle());
                        } else {
                            infoTitle = item.title;
                        }
                        String statusString = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol;
                        infoShoutcast = (statusString + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    infoArtist = info != null ? info.artist : "";
                    infoAlbum = info != null ? info.album : "";
                    infoYear = info != null ? info.year : "";
                    infoDescription = item.description;
                    // A newly opened dialog starts at the top. Only a restored dialog brings back
                    // a saved scroll position.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Applies the mode to the shown list and, separately, to the service's list. The service list
     * is shuffled only when hasSameOrder says it does not already have the shown list's new order.
     * The mode name is then committed to preferences synchronously and a toast shows the text if
     * there is any; menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist serviceList;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PODCAST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint. The other modes
     * reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon but ends
     * with the active tint, which tells it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the shown list, and the choice is committed to preferences
     * so loadRepeatMode returns it after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PODCAST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or a
     * tap outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * Pause is shown only when the service is playing and holds the shown playlist; in every other
     * case play is shown. For example, while another list plays, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying;
        if (showPause) {
            showPause = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null and for the value recorded as the last failed query, so that URI is
     * not fetched again.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next go to the service.
                    // Otherwise only the shown list's cursor moves and the rows are redrawn, so
                    // the selection changes without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles based on the stored mode rather than the list's field, so the
                    // indicator and the preference cannot drift apart.
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Displays a toast message.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored. The cached Toast is created with empty text once and
        // then reused.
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
     * Adjust colors of the music controls.
     * @param newColor  Color to use, or -1 for the toolbar theme's color
     */
    private void applyToolbarColor(int newColor) {
        // With -1 the active color is the text color of the toolbar theme; if that theme attribute
        // does not resolve, the previous active color stays. The inactive color is derived from
        // the theme and the active color, or equals the active color without a theme. Shuffle and
        // repeat are painted inactive here; updateShuffleIndicator and updateRepeatIndicator
        // repaint them active for enabled modes.
        if (newColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            activeColor = newColor;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Asks {@link SetRingtoneService} to use a playlist item as ringtone, notification or
     * alarm sound.
     * @param itemIndex  Zero-based index of the playlist item
     * @param type       One of the RingtoneManager types
     */
    private void setRingtone(int itemIndex, int type) {
        // Checks, in this order: external storage is mounted, a playlist exists, the index is
        // valid, and the item is not a live stream. A ringtone proper also needs phone hardware,
        // while notification and alarm sounds do not. The item, the playlist folder and the type
        // are then handed to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the time displayed as the track's total duration.
     */
    private void setTotalTime(String msg) {
        // The view is looked up lazily and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * Sets the current playlist and starts playing at the indicated position.
     * @param pos   Zero-based position in the current playlist.
     */
    private void playTrackAt(int pos) {
        // Moves the shown list's cursor, then takes the item from the adapter, which shows the
        // same list. Nothing is played when the row has no item or no service object exists. The
        // service gets the list with auto-play off, and the play intent's TRACK_INDEX selects the
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(pos);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", pos);
            startService(serviceIntent);
            // Clearing titleView makes updateSeekBar fetch the now-playing text again, because it
            // only sets the title when titleView is null.
            titleView = null;
            // If the service object is known but the connection has reported a disconnect, the
            // play intent is also used to bind again.
            if (serviceBound) {
                updateSeekBar();
            } else {
                serviceStarted = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Updates the time displayed as the current position in the current track.
     */
    private void setCurrentTime(String msg) {
        // The view is looked up lazily and cached, like setTotalTime.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private static String getEventName() {
        // Yields "audio_event": "Audio" lowercased plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289673_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the seek bar and the time labels for the current track.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls it. It is disabled unless
        // the service holds the shown list. With a track loaded, the maximum, both time labels and
        // the title (when titleView is null) are set, and the progressUpdater chain starts if
        // playback is running. A position or duration of -1 shows as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while the service plays this list, but the label follows
                // the thumb either way. Changes from setProgress have fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int process, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(process);
                            }
                            setCurrentTime(TimeFormatter.format(process));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // The buttons are updated only on this enabled path. A disabled seek bar leaves
                // them as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the list is handed over through
        // setLoadedPlaylist first.
        Intent managerIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.SAVE", null, this, Audio289673_PlaylistManager.class);
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289673_playlist.json");
        Audio289673_PlaylistManager.setLoadedPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Callback for {@link PlaylistAdapter} when one of the items in {@link #recyclerView}
     * is clicked.
     *
     * @param pos  Zero-based index of the item under the cursor.
     */
    @Override
    public final void onItemClick(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (pos >= 0) {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates a context menu for an item in the list of audio items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // An invalid position yields an empty menu. Each entry's item ID is the position, and the
        // ringtone entry needs both its flag and phone hardware. Without an item only the generic
        // header is set.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(CONTEXT_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setTrackTitle(String msg) {
        // statusText is updated even when the title view cannot be found, so onSaveInstanceState
        // still stores the text.
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Starts {@link Audio289673_PlaylistManager} to expand the playlist. The result will be delivered
     * by a broadcast intent.
     */
    private void expandPlaylist() {
        // Builds a placeholder list holding the path, source, stored modes and this class name,
        // and parks it in the manager through setLoadedPlaylist. The resource array IDs and file
        // name go into the intent, with saving after expansion requested. The refresh progress is
        // shown until the result broadcast arrives.
        Intent managerIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio289673_PlaylistManager.setLoadedPlaylist(expander.build());
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289673_track_files);
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289673_track_titles);
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289673_track_descriptions);
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289673_track_types);
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289673_playlist.json");
        managerIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls swap in the current playlist. The scroll position saved by savePlaybackState is
     * restored. A pending refresh plays track 0 when the service is stopped, or paused on a
     * different list, and is cleared in any case.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289673));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                int listIndex = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. The chain below, from playlist to service to OFF,
     * runs only when no preferences object is returned. A stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PODCAST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String repeatText = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PODCAST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String modeText = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the position of the first completely displayed item in the recycler view and the
     * current player state.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
        // returns -1, plus the list's playback state and current index. Nothing is saved before
        // the layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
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
     * Hands a newly loaded playlist to the {@link AudioService}. If the service holds an older
     * version of the same playlist, the new playlist takes over its current position and
     * playback state. If the service holds an unrelated playlist, nothing is changed.
     * @param activity  Activity whose service should be updated.
     * @param newList   Playlist loaded by {@link Audio289673_PlaylistManager}
     */
    private static void applyPlaylist(Audio289673 activity, Playlist newList) {
        // Static and given the activity explicitly; the receiver calls it after the activity's
        // playlist field already holds newList. When the service's old list equals the shown one,
        // only the playback state is copied. To find the new index, the old list's index is kept
        // if it still points at the service's current item; otherwise the new list is searched for
        // that item, then for its URI. Example: old index 3, but the service plays item Y, which
        // the new list holds at 5, so the new index is 5.
        if (activity.audioService != null && newList != null) {
            Playlist oldList = activity.audioService.getPlaylist();
            if (oldList != null) {
                int newIndex;
                Playlist.reset();
                if (!oldList.equals(activity.playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    newIndex = oldList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), activity.audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = activity.audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            newIndex = newList.indexOf(oldCurrentItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(oldCurrentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newList's own current
                    // index unchanged.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                newList.playbackState = activity.audioService.getPlaybackState();
            }
            // With no old list the new list is simply handed over. Every path except the early
            // return for an unrelated list reaches this.
            activity.audioService.setPlaylist(newList);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Returns true if the service is bound and holds the playlist shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 changing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Reports if the device has a telephone capability.
     * @return  True if the device has a telephone capability.
     */
    private boolean hasPhoneHardware() {
        // Without a TelephonyManager the device is assumed to have a phone, so the ringtone entry
        // stays available.
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Shows the progress of the refresh action, or remembers to do so once the menu exists.
     */
    private void showRefreshAction() {
        // The flag is saved in the instance state, so progress requested before the menu existed,
        // for example in onCreate, is applied by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also stops a menu created later from showing the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Request codes for setting device ringtones.
     */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Used both as permission request codes and as pendingRequestCode values.
     * ensureStoragePermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Stores the pending operation, then explains why the permission is needed. OK opens the
     * system screen for changing settings, scoped to this package by the package: URI. The outcome
     * comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with
     * ensureStoragePermission.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private MenuItem refreshMenuItem;

    /**
     * Returns a string description of a ringtone type.
     * @param type  RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return  Description of the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, so callers pass only those constants.
        String typeName = null;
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
     * Last toolbar color other than -1 received by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Rotation of the default display as recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read back through canWriteSettings instead of resultCode. If it was granted
        // and an operation is pending, the storage step runs next; otherwise the pending operation
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the playlist position set in onCreateItemContextMenu; -1 goes straight to
        // the superclass. Every known group counts as handled even when its guard stops the
        // action. Unknown groups are passed to the superclass.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The break inside this branch leaves the switch, so the settings prompt
                        // appears only when writing settings is not allowed.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE, itemId);
                            break;
                        }
                        requestSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                    break;
                case CONTEXT_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFICATION, itemId);
                            break;
                        }
                        requestSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                    break;
                case CONTEXT_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM, itemId);
                            break;
                        }
                        requestSettingsPermission(REQUEST_ALARM, itemId);
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        Intent share;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text describes the item. Only an empty description
                                // falls back to the app name.
                                String info = describeItem(audioItem);
                                String text = info.length() == 0
                                        ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)) : info;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                share = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            share = null;
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the query.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With the cache service bound the call goes straight to it.
                                // Otherwise AudioCacheService is started with a DOWNLOAD intent.
                                // The third argument mirrors the AUTOPLAY extra of the intent
                                // path: true here and false for a plain download.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent download = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                // This break leaves the switch, so the intent path runs only
                                // without a bound cache service.
                                break;
                            }
                            Intent download = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                    break;
                case CONTEXT_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. Without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_PLAY_IMMEDIATELY:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_PLAY:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_PAUSE:
                    // Pause and stop act only on the row that is current in a service holding this
                    // list. Other rows leave playback untouched.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // On the row being played the service seeks to 0 and the cache progress is
                        // cleared. On any other row only the stored progress is cleared, which
                        // needs the cache service. The rows are redrawn after either change.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // As with downloads, the bound service is preferred and a DELETE
                                // intent to AudioCacheService is the fallback.
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent delete = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the music controls and the playlist.
     *
     * @param savedInstanceState  contains the activity's previously frozen state, if there was one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated and wired before the list, the saved state is
        // read before the playlist source is chosen, and the toolbar colors are applied last, once
        // every control exists.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289673_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root ID in place instead of giving it the
            // stub's ID.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // needQuery is true when a track info dialog or query is being restored. It forces
        // loadPlaylist to reject any cached copy.
        boolean needQuery = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needQuery = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // If the manager is not already loading, an expandable list is requested from the manager
        // and the refresh action is kept; a fixed list is built from the resource arrays and shown
        // at once. If a load is running, the saved flags are kept, or recomputed on a fresh start,
        // and the progress is shown while the list is expanding.
        if (!Audio289673_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289673_track_types, R.array.Audio289673_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || needQuery ? 0 : CACHED_PLAYLIST_MAX_AGE_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio289673_track_files,
                        R.array.Audio289673_track_titles,
                        R.array.Audio289673_track_descriptions,
                        R.array.Audio289673_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = loadShuffleMode();
                resources.repeatMode = loadRepeatMode();
                resources.className = this.getClass().getName();
                this.playlist = resources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289673_track_types, R.array.Audio289673_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289673_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial rotation value
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColor(-1);
    }

    /**
     * Displays dialog boxes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info dialog inflates its view once and keeps it in trackInfoView, where
        // onPrepareDialog fills it and onSaveInstanceState reads its scroll position. OK and
        // cancel both clear showingTrackInfo.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts a running query and removes the progress dialog, so the next
                // showDialog builds and prepares a new one. Without a running task cancelling does
                // nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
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
                break;
        }
        return dialog;
    }

    /**
     * Initialize the activity's options menu.
     *
     * @param menu  The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown as an action when enabled. The refresh item is kept only when
        // needRefreshAction is set, and refreshMenuItem is captured so showRefreshAction can
        // expand it. Progress requested before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a pending metadata query and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        // Unbinding and unregistering happen in onStop. This only stops the blinking, cancels a
        // running query and drops the service reference.
        super.onDestroy();
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles menu item selections.
     * @return  True if the menu item has been handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // goto_current_track always reports that there is no current track. The repeat items need
        // a playlist. The shuffle items leave handled false, so the superclass also sees them.
        // Refresh saves the list position before expanding.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String info = "";
                // With a loaded track the share text is the now-playing text, unless it is the
                // no-track message, followed by the URI of a remote item. Otherwise the shown
                // list's current item is described. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String stateText = audioService.getNowPlayingText();
                    if (stateText != null && stateText.length() > 0 && !stateText.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, stateText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    info = describeItem(item2);
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(share);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state.
     */
    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshList can restore it after a
        // restart.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. For the track info dialog the artist, album, year, listener and
        // description sections are shown only when their text is non-empty, and each section's
        // heading, divider line and text are switched together. An empty title shows the no-title
        // message.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleText.setText(infoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Streams are queried for metadata unless their URI was the last failure, in which
            // case the dialog opens without it. Other items have their tags read by AssetInfoTask
            // for assets and FileInfoTask otherwise. With no pending item the progress dialog is
            // removed, posted so the removal happens after the current show completes.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // Only error codes -1 and -3 record the value as a failed query.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // A null result also marks the URI as failed, and the dialog still
                                // opens with the item's own title.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder and the URI joined by "/", or
                            // the URI alone when there is no folder: folder "music" and URI
                            // "a.mp3" give "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens. It checks the shuffle and repeat radio items from the
        // stored modes, which setShuffleMode and setRepeatMode keep up to date.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the playlist, unbinds from the playback service and unregisters the broadcast
     * receivers.
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, and cancels the cache
        // scan. Each connection and receiver set up in onStart is released. The audio service is
        // unbound only when bound or requested, since unbinding a connection that was never bound
        // throws IllegalArgumentException. The cached views are nulled so the next start looks
        // them up again.
        super.onStop();

        if (playlistExpandable && !Audio289673_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Unbound unconditionally, because onStart binds the cache service on every start.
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
     * Binds to the playback service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds the audio service with the START action only if it is neither bound nor requested,
        // and binds the cache service on every start. Each receiver is registered once, so
        // broadcasts update this screen only between onStart and onStop. updateSeekBar runs before
        // the connection arrives and usually leaves the bar disabled until onServiceConnected
        // calls it again.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent playerIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as from an interrupted request, counts as a denial and does
        // nothing. The pending values are cleared in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react: the ads are refreshed, an expanded list is expanded again
        // and a saved list is reloaded if its cached copy is at most a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus pms = Audio289673_PlaylistManager.readStatus(this);
            if (pms == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pms == PlaylistStatus.SAVED) {
                loadPlaylist(CACHED_PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads. While the track info dialog is open, its current scroll
        // position is captured first so the restored dialog opens at the same place.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorText) {
        // A toolbar color of -1 leaves the controls' background unchanged. colorText is passed on
        // even when it is -1, in which case applyToolbarColor derives the colors from the toolbar
        // theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(colorText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
