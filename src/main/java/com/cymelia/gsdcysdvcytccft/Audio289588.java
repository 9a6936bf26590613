/*
 * Drives an audio player screen: it lists a playlist in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for cached files, and asks Audio289588_PlaylistManager to load,
 * expand and save the playlist. Playback changes come back as broadcasts, and AudioServiceReceiver
 * turns them into seek bar, time, title and play or pause updates. PlaylistManagerReceiver
 * installs each loaded or expanded playlist and passes it to the service. Bindings and receivers
 * start in onStart and end in onStop, but audioService is nulled only in onDestroy. Shuffle and
 * repeat modes persist in PREFS_FILE.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio289588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean enabled = true;

    /**
     * Shared helper that isParentReachable consults to decide whether the parent screen can be
     * reached.
     */
    static private AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet chosen. onCreate fills it from AppNameHelper.
     */
    int appNameResId = -1;

    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onCreate loads or builds the playlist, whether onRestart refreshes it and whether
     * onStop saves it, and it survives recreation under KEY_PLAYLIST_EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate sets it false.
     */
    private boolean needsRefresh;
    /**
     * Request code (1, 2 or 3) of a ringtone action that waits on a permission, or -1 when none
     * waits. Every dialog cancel, denial and permission result puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list index of the track that waits on a permission. Callers pass the track index
     * as the type argument of requestRingtonePermission, and it later reaches setRingtone as
     * itemIndex. It is -1 when nothing waits.
     */
    private int pendingRingtoneType = -1;
    /**
     * Replaced on every onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it false.
     */
    private boolean retaining;
    /**
     * Created in onCreate. playTrackAt and the receivers call list.getAdapter() directly, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * Views cached on first use. Each setter looks its view up again while the field is null, and
     * onStop and playTrackAt null titleView (onStop also seekBar) to force a fresh lookup.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast that showToast reuses, created on its first non-empty message.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheState;
    /**
     * Status bar colour received in onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int swatchColor;
    private int rotation = -1;
    /**
     * The toolbar refresh item. It stays null until onCreateOptionsMenu finds it with
     * needRefreshAction set, so showRefreshAction records an early request in refreshAnimating
     * instead.
     */
    private MenuItem refreshItem;

    // playColor tints the playback controls and texts, iconColor the shuffle and repeat indicators
    private int playColor = 0xdfffffff;

    /**
     * applyThemeColors recomputes it as the toolbar theme's inactive shade of playColor whenever
     * that theme attribute resolves.
     */
    private int iconColor = 0xdfffffff;

// List state
    private final static String LIST_INDEX = "listIndex";

// Preferences
    final static String PREFS_FILE = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    /**
     * Keys inside PREFS_FILE. The modes are stored by enum name and read back with valueOf, so a
     * stored value must name a constant of the matching enum.
     */
    final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * savePosition writes these two into the activity's own getPreferences file, not into
     * PREFS_FILE.
     */
    final static String PREF_PLAYER_STATE = "playerState";
    final static String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

// Service related
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected sets serviceBound. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBindRequested = false;
    /**
     * These switches gate which context menu entries onCreateItemContextMenu adds and which of
     * them onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitleText. It is compared with the no_track string to decide
     * whether a stop blanks the title, and it is saved under KEY_STATUS_TEXT.
     */
    private String statusText;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Phase of the paused-time blink, flipped on every BlinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper,
     * including those posted from track info lookups.
     */
    private final Handler handler = new Handler();
    /**
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers it only
     * when it is null, and onStop unregisters it and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each tick flips currentTimeView between visible and invisible. blinkOn starts false, so the
     * first tick hides the time and the second shows it again. Every Paused path starts the timer,
     * and the Preparing, Stopped and Playing paths stop it and force the view visible.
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

// Updates the seek bar and the current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself on the seek bar only while isPlaying is true, so it ends by
            // itself after a pause or stop, and updateSeekBar starts it again. A position of -1 is
            // shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
// Run again in one second
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

// Service connection interface
    private ServiceConnection playerConnection = new ServiceConnection() {
// Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // serviceRef in the binder yields the service instance. Every method and receiver then
            // shares audioService until onDestroy nulls it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Positions and duration can be read now, so the controls refresh right away.
            updateSeekBar();

// If playback is paused, start the indicator blinking
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {

                    Playlist audioPlaylist = audioService.getPlaylist();

                    // A service without tracks takes this playlist at start index 0 with auto play
                    // off, so connecting never starts playback by itself.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both describe the same tracks, the screen adopts the service's
                        // instance so the list shows the service's current index and state.
                        if (playlist.matches(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // needsRefresh holds back a start until a service exists; playing index 0 here
                    // uses it up.
                    if (needsRefresh) {
                        playTrackAt(0);
                        needsRefresh = false;
                    }
                }
            }

            // The icons show the modes stored in PREFS_FILE, not those carried by the service's
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

// Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

// Service connection interface
    private ServiceConnection cacheConnection = new ServiceConnection() {
// Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Once bound, the cache service is pointed at this screen's own cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentCacheFile("Audio289588_cache.dat");
        }

// Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
// Ignore the broadcast unless this activity's playlist is the one in the service
                return;
            }

            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {

                AudioService.PlaybackState state;
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on null or on any other string.
                String playerState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                state = AudioService.PlaybackState.valueOf(playerState);

                switch (state) {
                    // A new track is starting: its title is shown, the pause button appears, any
                    // blink stops and progress goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:

                        // onStop may have nulled the seek bar, so it is looked up again before the
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A no_track message stays on screen; any other title is blanked when
                        // playback stops.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }

                        break;
                    case Playing:
// If playback is playing (but was paused), move the seekbar
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button, and the time blinks until another state
                        // stops the timer.
                        updatePlayPauseButtons(false);

// If playback is paused, start the indicator blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

// Update the UI of the list adapter
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {

// Get the seek position
                if (seekBar != null) {
                    // The position arrives in the same units as getPosition and seek bar progress,
                    // and is 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
// Update the progress bar to the same position
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

// Get the now playing text from the intent
                String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. A non-empty text is blanked while the
                // service is stopped and the title is not already no_track, as in the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
// nop
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone result actions; both actions are accepted and nothing
     * further is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
// nop
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
// nop
            }
        }
    }

    /**
     * Handles results from the playlist manager that startPlaylistLoad, expandPlaylist and
     * savePlaylist start. On success it takes the playlist that the manager left in
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

// Is the current playlist still playing?
                boolean playlistIsPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)) ?
                                true :
                                false);

// Save the current repeat/shuffle modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // playlistIsPlaying and both modes were read first because the next lines replace
                // playlist. The check is true when the service has no playlist or its playlist
                // matches the list shown before the load.
                Playlist loaded = Audio289588_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;
                    // The loaded playlist takes the stored repeat and shuffle modes, so a saved
                    // file cannot override the user's current choice.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

// Take the loaded list
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    // The service gets the new instance at start index 0 when it held no playlist
                    // or was on this list.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
// If playback is paused, start the indicator blinking
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays;
                // that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
// Is the current playlist still playing?
                boolean playlistIsPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)) ?
                                true :
                                false);

// Save the current repeat/shuffle modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loaded = Audio289588_PlaylistManager.getCurrentPlaylist();

                // Same steps as PLAYLIST_LOADED except for the save, since expandPlaylist already
                // asks for SAVE_AFTER_EXPANDING.
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

// Take the expanded list
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has ended, with or without a playlist, so the refresh indicator stops.
                hideRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
// nop
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything: it stops the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Background pass that brings owner's cache records in line with the playlist and playback
     * state. It returns Boolean true when any record changed, so onPostExecute can redraw the
     * list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio289588 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistModified;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                // NetworkState policy decides whether cached files are checked on disk and whether
                // queued downloads may start.
                boolean validateCacheFiles = NetworkState.isCacheAllowed();
                boolean initiateDownloads = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {

                    // When another playlist plays, currentAudioItem is AudioItem.empty(), so no
                    // item of this list counts as playing.
                    boolean currentTrackIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = (currentTrackIsPlaying ? owner.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int count = owner.playlist.size();
                    playlistModified = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            boolean thisItemIsPlaying = item.isSameAs(currentAudioItem);

                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);

// Cached file is missing or could not be checked
                                if (cacheItem.downloaded && !(validateCacheFiles && owner.cachedFileExists(itemUri))) {
                                    owner.cacheService.setDownloaded(itemUri, false);
                                    playlistModified = true;
                                }

                                CacheItem.CacheState cacheItemStatus = cacheItem.state;

// Download any items still queued
                                if (initiateDownloads && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only when downloads are
                                    // allowed, and never for live streams or items that are not
                                    // downloadable. Otherwise a PLAYING or STREAMING record that
                                    // is not the current track drops to STOPPED.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING ||
                                        cacheItemStatus == CacheItem.CacheState.STREAMING) &&
                                        (!currentTrackIsPlaying || !thisItemIsPlaying)) {

// Set any items with a Playing or Streaming state which are no longer
// the current item to the Stopped state
                                    owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and untouched while
                            // stopped.
                            if (currentTrackIsPlaying && thisItemIsPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        playlistModified = true;
                                    } else {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        playlistModified = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a playback service, only the downloaded flags are checked.
                    int count = owner.playlist.size();
                    playlistModified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (owner.cacheService.hasItem(itemUri)
                                    && owner.cacheService.getItem(itemUri).downloaded
                                    && !(validateCacheFiles && owner.cachedFileExists(itemUri))) {
// Cached file is missing or could not be checked
                                owner.cacheService.setDownloaded(itemUri, false);
                                playlistModified = true;
                            }
                        }
                    }
                }
            } else {
                playlistModified = false;
            }
            return new Boolean(playlistModified);
        }

        @Override
        protected final void onCancelled() {
// nop
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;

            // No redraw when the task was cancelled (onStop cancels it) or when no record changed.
            if (!isCancelled() && result && owner.list != null) {
// The playlist was modified, refresh the list
                RecyclerView.Adapter adapter = owner.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for a track. With no title the uri alone is used. Otherwise the title
     * is followed by any of artist, album and year in parentheses, separated by commas, and a
     * remote item adds a space and its uri. Example: title Song, artist Ann, year 1999, no album
     * gives Song (Ann, 1999), which is then wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String itemName = item.title;
            if (itemName == null || itemName.length() <= 0) {
                itemName = item.uri;
                if (itemName != null && itemName.length() > 0) {
                    trackTitle = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = itemName + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                } else {
                    trackTitle = itemName;
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Below API 23 no runtime grant exists for writing system settings, so the result is true;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a null
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * False without a bound cache service or for a null or empty uri. Otherwise it checks whether
     * the file at the cache service's path for that uri exists.
     */
    private boolean cachedFileExists(String itemUri) {
        return cacheService != null && itemUri != null && itemUri.length() > 0
                && new File(cacheService.getFilePath(itemUri)).exists();
    }

    /**
     * A color of -1 means none was supplied, so playColor takes the toolbar theme's text colour
     * when that attribute resolves and otherwise keeps its value. iconColor starts equal to
     * playColor and becomes its inactive shade when a toolbar theme exists. Playback views are
     * tinted with playColor, and the shuffle and repeat indicators with iconColor.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                playColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            playColor = color;
        }

        iconColor = playColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), playColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(playColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(playColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(playColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before that, it sets
     * refreshAnimating so onCreateOptionsMenu calls this method again once refreshItem is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the indicator if the menu exists and always clears the pending request, so a later
     * menu creation does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * requestCode selects the sound kind (1 ringtone, 2 notification, 3 alarm) and type carries
     * the track index. Both are stored first, for the dialog and for onRequestPermissionsResult.
     * If storage writing is already granted, the sound is set at once and the pending values are
     * cleared; otherwise a rationale dialog or the system request follows.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[0]) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the confirm dialog asks first. OK then launches
            // the system request with the stored code; any other button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissions[0])) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289588.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Maps request codes to the types that setRingtone and getRingtoneTypeName understand:
            // 1 to 1, 2 to 2 and 3 to 4.
            switch (requestCode) {
                case 1:
                    setRingtone(type, 1);
                    break;
                case 2:
                    setRingtone(type, 2);
                    break;
                case 3:
                    setRingtone(type, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when writing system settings is not allowed. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes with the stored code and track
     * index if the grant was made. Any other choice clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for type 1 a phone service exists. Each failure shows its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4, so only
                        // those can build this message.
                        Toast.makeText(Audio289588.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhoneService()) && (type == 1)) {
                            Toast.makeText(Audio289588.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio289588.this, SetRingtoneService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio289588.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio289588.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio289588.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty messages. It reuses one Toast and replaces its text instead of
     * creating a new toast for each message.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets the mode on the shown playlist and shuffles it for SHUFFLE. The service's playlist gets
     * the same mode and is shuffled only when nothing is shown or its order differs from the shown
     * list. The mode is then stored in PREFS_FILE, where getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!audioPlaylist.hasSameOrder(playlist)) {
// Different playlist is playing - shuffle it
                            audioPlaylist.shuffle();
                        }
                    } else {
// No playlist is displayed - shuffle the playing playlist
                        audioPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the shown playlist, updates the icon and stores the mode
     * for getRepeatMode to read.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws if the name is not a
     * RepeatMode constant. The fallbacks below cover a null value: the shown playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the text in statusText even when no title view is found, so the text is still saved
     * and compared later.
     */
    private void setTrackTitleText(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks the shared navHelper whether the parent screen can be reached, passing the material
     * style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this screen's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives audio_event: the lowercase type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps types 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * A statusBarColor of -1 means no colour was extracted, so the controls keep their background.
     * The toolbar colour, which may be -1, still goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolBarColor) {

        if (statusBarColor != -1) {
            swatchColor = statusBarColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(toolBarColor);
    }

    /**
     * Only for expandable playlists: refreshes ads, then expands again when the stored status is
     * EXPANDED, or reloads a saved playlist with a 24 hour maximum age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio289588_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L /* 24 hours */);
            }
        }
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into the existing one,
     * then scrolls to the row that savePosition stored.
     */
    private void refreshList() {
        if (list != null) {
            if (list.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289588
                );
                list.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {

                boolean currentTrackIsPlaying = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !currentTrackIsPlaying) {
// Cause the service to play with the current playlist
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
     * playback state and current index in the activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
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
     * Asks the playlist manager to load the JSON playlist file, passing maxAgeMilliseconds as the
     * maximum age; the receiver handles the LOADED and NOT_LOADED results.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.LOAD", null, this, Audio289588_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289588_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Gives newPlaylist to the service and keeps positions in step. If the service's playlist
     * neither equals the field playlist nor matches newPlaylist, nothing is handed over. Otherwise
     * the service's current index is reused. If that index is -1 or points at another item than
     * getCurrentItem, the item is looked up in newPlaylist, first as an item and then by uri.
     * Example: index 4 holds another track and the item sits at 2, so newPlaylist moves to 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.reset();

                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

// Point the new playlist at the item the service is playing
                    int position = audioPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(audioPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with playColor. SEQUENTIAL and any other
     * mode restore the shuffle icon tinted with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in iconColor. ONE_TRACK shows the repeat-one icon
     * in playColor, and ALL_TRACKS the repeat icon in playColor, the last tint set.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again and enables it only when the service plays this playlist. With a
     * track loaded, the range is the duration, progress and times come from the service (0:00 for
     * -1), and progressRunnable starts while playing. The new listener seeks only on user drags,
     * and only on this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is filled only while no title view is cached, for example after
                    // playTrackAt or onStop nulled it.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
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

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only while playing and only when this playlist is the service's;
     * otherwise the play button shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when a service is set and the shown playlist matches the service's playlist.
     * Receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {

                if (playlist.matches(audioService.getPlaylist())) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }

    /**
     * Moves the shown playlist to index, hands it to the service at start index 0 with auto play
     * off, and sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item at index or audioService is null. Without a live connection, the same intent is used to
     * bind so onServiceConnected refreshes the controls; otherwise updateSeekBar does it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);

                startService(intent);

                // Forces the next title update to look the view up again and lets updateSeekBar
                // fill in the title.
                titleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
// Update the seek bar
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The SAVE request goes out only after the playlist is placed in the manager's static slot,
     * under the same JSON filename that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.SAVE", null, this, Audio289588_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289588_playlist.json");
        Audio289588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a starter playlist for the asset path with the stored modes and this class name, and
     * gives it to the manager. It then asks the manager to expand it from the track resource
     * arrays and save afterwards. The refresh indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289588_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio289588/playlist_772900_703316_289588";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

// Create playlist
        Audio289588_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289588_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289588_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289588_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289588_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289588_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands the shown playlist to the service and starts its current index, or 0
            // without a playlist, as player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and Next go through the service when it plays this list. Otherwise they
                // only move the shown playlist's cursor and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio289588.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio289588.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's own field, to choose the
                // next mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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

            }
        }
    }

    /**
     * Binds the playback service once per start cycle, binds the cache service on every start, and
     * registers the three receivers if they are not already registered; onStop undoes all of it.
     * updateSeekBar runs last so the controls refresh at once from whatever audioService holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Cached views are then
     * dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio289588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

// Disconnect from playback service
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound on every stop because onStart binds it on every start.
        unbindService(cacheConnection);
        cacheBound = false;

// Unregister broadcast receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
     * Negative indexes are ignored; any other tap plays that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry uses the track index as its item id so onContextItemSelected can recover the
     * track, and the group id selects the action. The ringtone entry also needs a phone service,
     * and a null item still gets a menu under the generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_DETAILS, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

// Context menu callback
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index; -1 marks an entry that is not a track, and the
        // superclass handles it.
        int index = item.getItemId();
        boolean handled;

        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm each check write-settings access first, then
                // start the storage permission flow with request code 1, 2 or 3 and the track
                // index.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {

                                // Share text comes from buildTrackTitle, with the app name as the
                                // fallback when the text is empty.
                                String message = buildTrackTitle(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio289588.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio289588.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_GROUP_DETAILS:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            // The item is remembered and the progress dialog shown;
                            // onPrepareDialog then starts the info lookup for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // With a bound cache service the download is requested directly. Otherwise an
                // intent asks AudioCacheService to download with AUTOPLAY true.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);

// Play after downloading
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                // This break leaves the switch, so the intent path below runs only
                                // without a bound cache service; handled is still set true.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);

                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_LOCALLY:
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service plays this list and index is its
                    // current track.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart seeks the current track to 0 and resets its stored progress. For any
                // other track only the stored progress is reset, which needs the cache service.
                // The list is redrawn when either happened.
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changedState;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changedState = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changedState = true;
                        } else {
                            changedState = false;
                        }

                        if (changedState) {
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CLEAR:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                // As with download only, this break skips the DELETE intent
                                // whenever the cache service is bound.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly and skip handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Managed dialogs are created once per id. The track info dialog inflates infoView here, later
     * displays reuse it, and onPrepareDialog fills it. Closing it with OK or a cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the lookup and removes the dialog, so the next showDialog
                // creates and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
// Cancel the task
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
     * Runs before every display. For track info, each section shows only when its text is
     * non-empty. For the progress dialog, the lookup for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo) {
                if (infoView != null) {

                    TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleView.setText(infoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    View artistLineView = infoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = infoView.findViewById(R.id.album_heading);
                    View albumLineView = infoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = infoView.findViewById(R.id.year_heading);
                    View yearLineView = infoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(infoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

// Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the refilled content is laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream fetches metadata only when its uri differs from lastBadHtml;
                // otherwise the dialog is filled at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        TrackDownloadListener listener = new TrackDownloadListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        final TrackMetadata metadata = TrackMetadata.empty();
                        applyTrackInfo(item, metadata);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio289588TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {

                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set and non-empty:
                            // folder music and uri a.mp3 give music/a.mp3, and no folder gives
                            // a.mp3.
                            String dataSource = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            AssetFileDescriptor assetInfo = getAssets().openFd(dataSource);
                            task.execute(new AssetFileDescriptor[]{assetInfo});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {

                // With no pending item, for example after a cancel, the error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * False for null or for a value equal to lastBadHtml, true otherwise.
     */
    private boolean isNewTrackInfo(String info) {
        boolean isNew = false;
        if (info != null) {
            if (!info.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Clears the pending lookup, then on the handler's thread closes the progress dialog, fills
     * the info fields and shows the info dialog. Null metadata or the empty() instance leaves only
     * the item title and description. Other metadata adds the song title after a blank line and
     * lists online status, current and unique listeners, peak, maximum and bitrate. Album, artist
     * and year are always cleared, and the scroll goes back to the top.
     */
    void applyTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
// Close the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with the value TrackMetadata.empty() returns.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        infoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        infoTitle = item.title;

                        infoShoutcast = "";
                    }

                    infoAlbum = "";
                    infoArtist = "";
                    infoYear = "";

                    infoDescription = item.description;

                    infoScrollY = 0;

                    showingTrackInfo = true;

// Show the metadata in a dialog
                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores track info and menu
     * state from the bundle. It then picks the playlist source: an idle manager either loads an
     * expandable playlist or the list is built from resources, while a busy manager delivers its
     * playlist later by broadcast. It ends by routing volume keys, attaching ads and tinting the
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289588_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            // An inflated id of -1 (View.NO_ID) keeps the root id of the inflated layout.
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null) {

                viewStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            // Track info is being restored when a lookup was pending or the dialog was open.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Creation alone never starts playback.
        needsRefresh = false;

        if (!Audio289588_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio289588_track_types,
                    R.array.Audio289588_track_files
            );
            if (playlistExpandable) {

                needRefreshAction = true;

                // A normal start accepts a saved playlist up to 24 hours old; restoring track info
                // passes 0 instead.
                long maxAgeMilliseconds = 86400000L /* 24 hours */;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliseconds = 0L;
                }
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // Tracks that need no expansion are built straight from the resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio289588/playlist_772900_703316_289588";

                Playlist.PlaylistExpander resourceExpander =
                        playlistExpander.withResources(
                                this,
                                R.array.Audio289588_track_files,
                                R.array.Audio289588_track_titles,
                                R.array.Audio289588_track_descriptions,
                                R.array.Audio289588_track_types
                        );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // The manager is busy: only a fresh start recomputes expandability, and the refresh
            // indicator resumes if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio289588_track_types,
                        R.array.Audio289588_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio289588_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Share is forced into the toolbar when shareActionEnabled is set. The refresh item is kept
     * only when needRefreshAction is set, and a refresh requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        boolean showShareActionButton = shareActionEnabled;
        if (showShareActionButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle mode and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                int id = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {

            submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode currentMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; back or a touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        Audio289588.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and expands the playlist again.
                savePosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them too.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // With a track in the service, the text is listening_to around the now playing text
            // (left out when it is no_track) plus the uri of a remote item. Otherwise the
            // playlist's current item builds it, and an empty result falls back to the app name.
            case R.id.share: {

                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackTitle(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * A granted storage permission finishes the pending action: codes 1, 2 and 3 map to types 1, 2
     * and 4, with the track index from pendingRingtoneType. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage permission step continues; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retaining = false;
    }

    /**
     * Marks that a configuration change is retaining the instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending lookup item, the info dialog contents, the description scroll (only while
     * the dialog shows), the refresh menu flags and the status text; onCreate reads all of them
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Stops the blink, cancels any track info lookup and drops the references to the item and the
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

// Saved instance state keys
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_STATUS_TEXT = "StatusText";
    private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

// Dialog ID constants
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: 3 is the progress dialog shown while info loads, and 2 is the info
     * dialog itself.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

// Context menu group constants
    private final static int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids. Each entry's item id is the track index, so the group alone names
     * the action.
     */
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_DETAILS = 6;
    private final static int MENU_GROUP_DOWNLOAD = 11;
    private final static int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private final static int MENU_GROUP_CANCEL = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_LOCALLY = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESTART = 18;
    private final static int MENU_GROUP_CLEAR = 19;

    /**
     * Inflated once by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View infoView;

// On-demand track info retrieval
    int infoScrollY;
    /**
     * Text for the track info dialog, set by applyTrackInfo and kept across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable so a lookup can resume after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * volatile, so a write from any thread is visible to isNewTrackInfo.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh indicator was requested before the menu existed; saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

}
