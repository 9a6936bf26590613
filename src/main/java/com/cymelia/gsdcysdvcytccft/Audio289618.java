/*
 * Runs a screen that shows one playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cache state. At creation the
 * playlist is either built straight from resource arrays or requested from
 * Audio289618_PlaylistManager, which loads a saved JSON file or expands the tracks and answers
 * with broadcasts that PlaylistManagerReceiver turns into the shared playlist field. Playback
 * changes come back as broadcasts to AudioServiceReceiver, which updates the seek bar, title,
 * blinking time text and play/pause buttons, but only while this screen's playlist is the one the
 * service holds. Services are bound and receivers registered in onStart and released in onStop, so
 * each visible period has one set. Per-row context menu actions set tracks as ringtone,
 * notification or alarm sounds through a write-settings then storage permission chain, share or
 * show track info, and drive downloads and playback.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the transport and mode buttons, and as the item click and context
 * menu listener that PlaylistAdapter calls back with a row position.
 */
public class Audio289618 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Matches each playlist item's cache entry to what the player is doing and starts queued
     * downloads, off the UI thread, then redraws the list in onPostExecute when any entry changed.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground dereferences it with no null check.
         */
        Audio289618 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Both the playlist and the cache service are needed; without either the task reports
            // no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The two network flags are read once per run, so every item in the loop is judged
                // against the same network state.
                boolean wifiConnected = NetworkState.isCacheAllowed();
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so isCurrentItem is decided against it and the playing-state
                    // block below is skipped because playlistPlaying is false.
                    boolean playlistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so onStop's cancel(true) ends the loop
                    // between items instead of after the whole list.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        // Null items are skipped and leave changed as it was.
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A downloaded flag is cleared when the network check fails or the
                            // file is gone from disk; for example, with wifiConnected false every
                            // item marked downloaded is reset to not downloaded.
                            if (cacheItem.downloaded && !(wifiConnected && this.activity.isFileCached(url))) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED item starts downloading only when auto download is allowed
                            // and the item is downloadable and not a live stream; the download
                            // call does not set changed.
                            if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentItem)) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is then overwritten from the live service:
                        // streaming, playing or paused; a service in none of these leaves the
                        // entry untouched.
                        if (playlistPlaying && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the downloaded flags are checked, by the
                    // same rule as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).downloaded
                                && !(wifiConnected && this.activity.isFileCached(url))) {
                            this.activity.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            // The result is boxed because the task's generic types are Object; onPostExecute casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a finished, uncancelled run that changed something and
            // while the RecyclerView exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * screen's, a failed load falls back to expansion, and an expansion error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because it compares the service's
                // playlist with the old screen playlist: the service gets the new one only if it
                // had none or was holding this screen's.
                boolean updateService = Audio289618.this.audioService != null && (Audio289618.this.audioService.getPlaylist() == null || Audio289618.this.audioService.getPlaylist().matches(Audio289618.this.playlist));
                // Stored repeat and shuffle preferences override whatever modes the loaded
                // playlist carries, so the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = Audio289618.this.getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = Audio289618.this.getShuffleModePreference();
                // The manager hands over the playlist through a static holder rather than in the
                // intent; a null holder leaves the screen as it was.
                Playlist playlist = Audio289618_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio289618.this.playlist = playlist;
                    Audio289618.this.playlist.repeatMode = repeatMode;
                    Audio289618.this.playlist.shuffleMode = shuffleMode;
                    // Synchronizing before refreshList lets the new playlist take over the
                    // service's current index before the rows are drawn.
                    Audio289618.this.synchronizePlaylist(Audio289618.this.playlist);
                    Audio289618.this.refreshList();
                    Audio289618.this.updateModeIndicators();
                    // Only the LOADED branch writes the playlist back; the EXPANDED branch relies
                    // on the SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    Audio289618.this.savePlaylist();
                    if (updateService) {
                        Audio289618.this.audioService.setPlaylist(Audio289618.this.playlist);
                        // startIndex is reset to 0 after each setPlaylist call, as elsewhere in
                        // this class.
                        Audio289618.this.audioService.startIndex = 0;
                    }
                    shouldRefreshSeekBar();
                    Audio289618.this.updateSeekBar();
                    isDebugLoggingEnabled();
                    // A playlist reloaded while its playback is paused resumes the blinking time
                    // text that marks the paused state.
                    if (Audio289618.this.audioService != null && Audio289618.this.isCurrentPlaylistPlaying() && Audio289618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio289618.this.startTitleBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the tracks are expanded from the resource
                // arrays instead.
                Audio289618.this.expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio289618.this.audioService != null && (Audio289618.this.audioService.getPlaylist() == null || Audio289618.this.audioService.getPlaylist().matches(Audio289618.this.playlist));
                Playlist.RepeatMode repeatMode = Audio289618.this.getRepeatModePreference();
                Playlist.ShuffleMode shuffleMode = Audio289618.this.getShuffleModePreference();
                Playlist playlist = Audio289618_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio289618.this.playlist = playlist;
                    Audio289618.this.playlist.repeatMode = repeatMode;
                    Audio289618.this.playlist.shuffleMode = shuffleMode;
                    Audio289618.this.synchronizePlaylist(Audio289618.this.playlist);
                    Audio289618.this.refreshList();
                    Audio289618.this.updateModeIndicators();
                    if (updateService) {
                        Audio289618.this.audioService.setPlaylist(Audio289618.this.playlist);
                        Audio289618.this.audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }
                // The refresh spinner is hidden whether or not the manager supplied a playlist.
                Audio289618.this.hideRefreshAction();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio289618.this.hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reflects the service's playback broadcasts in the controls; every broadcast is ignored
     * unless this screen's playlist is the one the service holds, so playback from another
     * playlist leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio289618.this.isCurrentPlaylistPlaying()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra must name a PlaybackState constant; a missing extra makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing a track shows its text, switches to the pause button, stops
                        // blinking and resets elapsed time to 0:00 before any position arrives.
                        case Preparing:
                            if (Audio289618.this.audioService != null) {
                                Audio289618.this.setTrackTitle(Audio289618.this.audioService.getNowPlayingText());
                            }
                            Audio289618.this.updatePlayPauseButtons(true);
                            Audio289618.this.stopTitleBlink();
                            if (Audio289618.this.seekBar != null) {
                                Audio289618.this.seekBar.setProgress(0);
                            }
                            Audio289618.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio289618.this.resetSeekBar();
                            Audio289618.this.updatePlayPauseButtons(false);
                            Audio289618.this.stopTitleBlink();
                            // On stop the title is cleared unless it already shows the no_track
                            // text, which is kept.
                            if (Audio289618.this.statusText != null && !Audio289618.this.statusText.equals(Audio289618.this.getString(R.string.no_track))) {
                                Audio289618.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-reads duration and position and restarts the one-second
                            // progressUpdater through updateSeekBar.
                            shouldRefreshSeekBar();
                            Audio289618.this.updateSeekBar();
                            Audio289618.this.updatePlayPauseButtons(true);
                            Audio289618.this.stopTitleBlink();
                            break;
                        case Paused:
                            Audio289618.this.updatePlayPauseButtons(false);
                            Audio289618.this.startTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // After any state change every row is redrawn so per-row play indicators
                    // follow; recyclerView is set in onCreate and is not checked here.
                    RecyclerView.Adapter adapter = Audio289618.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio289618.this.seekBar != null) {
                        // The position extra defaults to 0 and is shown both on the bar and as
                        // formatted elapsed time.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289618.this.seekBar.setProgress(position);
                        Audio289618.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isDebugLoggingEnabled();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldUpdateNowPlaying();
                    String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text is shown as no_track; non-empty text received while
                    // the service is stopped is blanked, unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio289618.this.getString(R.string.no_track);
                    } else if (Audio289618.this.audioService != null && Audio289618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio289618.this.statusText != null && !Audio289618.this.statusText.equals(Audio289618.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio289618.this.setTrackTitle(nowPlaying);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio289618.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * One static helper for all instances, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentAccessChecker = new AndromoActivity.ActivityHelper();
    /**
     * Flipped by titleBlinker on each tick to alternate the time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but not yet connected, so onStart and playTrackAt do not
     * bind twice; onStop clears it with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance is taken from the ServiceBinder's reference and cast to
            // AudioService.
            Audio289618.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio289618.this.serviceBound = true;
            Audio289618.this.updateSeekBar();
            isDebugLoggingEnabled();
            // audioService is dereferenced here without a null check, so this relies on the
            // binder's reference still holding the service.
            if (Audio289618.this.isCurrentPlaylistPlaying() && Audio289618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio289618.this.startTitleBlink();
            }
            if (Audio289618.this.playlist != null && Audio289618.this.audioService != null) {
                Playlist servicePlaylist = Audio289618.this.audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it matches this screen's, so
                // both share one instance with the same index and order; a non-empty playlist that
                // does not match is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio289618.this.playlist.matches(servicePlaylist)) {
                        Audio289618.this.playlist = servicePlaylist;
                        Audio289618.this.audioService.startIndex = 0;
                        // isCachingEnabled returns false, so auto play is switched off for the
                        // service here.
                        Audio289618.this.audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio289618.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's, so the
                    // service is ready for the first play request.
                    Audio289618.this.audioService.setPlaylist(Audio289618.this.playlist);
                    Audio289618.this.audioService.startIndex = 0;
                    Audio289618.this.audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // A reload requested before the service connected starts the first track now,
                // once, and clears the flag.
                if (Audio289618.this.playlistNeedsReload) {
                    Audio289618.this.playTrackAt(0);
                    Audio289618.this.playlistNeedsReload = false;
                }
            }
            // Indicators are updated even when no playlist exists yet, from preferences alone.
            Audio289618.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio289618.this.serviceBound = false;
        }
    };
    /**
     * Blinks the elapsed-time view rather than the title: each tick toggles its visibility, and
     * the tick does nothing while the view is unknown.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Audio289618.this.timeCurrentView == null) return;
            if (Audio289618.this.blinkOn) {
                Audio289618.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                Audio289618.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            Audio289618.this.blinkOn = !Audio289618.this.blinkOn;
        }
    });
    /**
     * Whether the tracks need expanding through the playlist manager; it decides between loading,
     * expanding and direct building, and is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts track 0 once and clears it; onCreate sets
     * it to false.
     */
    private boolean playlistNeedsReload;
    /**
     * The menu's refresh item, held so the spinner can be expanded or collapsed after the menu is
     * built; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; it is removed when false.
     */
    private boolean refreshNeeded;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Mirrors the last text passed to setTrackTitle and is saved in the instance state so a
     * recreated screen shows the same title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean showShareAction = true;
    /**
     * One Toast is reused so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    private int toolbarTextColor = -536870913;
    private int iconTint = -536870913;
    /**
     * Refreshes the bar and elapsed time from the service and re-posts itself every 1000 ms while
     * playing; it stops re-posting once the service is not playing, and a position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio289618.this.audioService == null) return;
            if (Audio289618.this.seekBar == null) {
                isDebugLoggingEnabled();
                return;
            }
            int position = Audio289618.this.audioService.getPosition();
            if (position != -1) {
                Audio289618.this.seekBar.setProgress(position);
                Audio289618.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio289618.this.seekBar.setProgress(position);
                Audio289618.this.setCurrentTimeText("0:00");
            }
            if (!Audio289618.this.audioService.isPlaying()) return;
            Audio289618.this.seekBar.postDelayed(Audio289618.this.progressUpdater, 1000L);
        }
    };
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set when the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    private static boolean firstLaunch = true;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Bound to the thread that creates the activity, so track-info results posted through it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The showingTrackInfo flag and the trackInfo fields hold the track info dialog's content and
     * scroll offset so the dialog can be rebuilt after recreation from the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the metadata task's error callback writes it; differsFromLastHtml compares
     * item URIs with it, and a live stream whose URI equals it skips the metadata fetch.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Binds the cache service and points it at this screen's own cache file as soon as it
     * connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio289618.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio289618.this.cacheServiceBound = true;
            Audio289618.this.audioCacheService.setCurrentCacheFile("Audio289618_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio289618.this.cacheServiceBound = false;
            // The cache session is dropped with the connection.
            Audio289618.this.cacheSession = null;
            isCachingEnabled();
        }
    };
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
     * dialogs and screens; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheLoader cacheSession;
    private CacheStateTask cacheStateTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 until onCreate fills in AppNameHelper.defaultColor.
     */
    private int appNameResId = -1;
    /**
     * Replaced in onStart with the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Fixed flags; the results are not used by the callers
    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Builds a share label as title plus any of artist, album and year in parentheses, for example
     * title Song, empty artist, album Live and year 1999 give Song (Live, 1999); remote items add
     * a space and their URI.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
            label = text;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            label = audioItem.uri;
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Returns audio_event, the lower-cased type name with a suffix.
     */
    private static String getBroadcastEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the platform ringtone type values 1, 2 and 4 (ringtone, notification, alarm) to display
     * names; any other value throws, so callers translate request codes 1, 2, 3 to these types
     * first.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the largest file
     * age it may accept; the outcome arrives as a LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.LOAD", null, this, Audio289618_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289618_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Starts expanding the tracks in the manager service and shows the refresh spinner, which
     * stays until an EXPANDED or expansion ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio289618_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289618/playlist_772900_703316_289618";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePreference();
        expander.repeatMode = this.getRepeatModePreference();
        expander.className = this.getClass().getName();
        // The seed playlist is made current before the service starts, carrying this screen's
        // path, modes and class name alongside the four resource array ids sent in the intent.
        Audio289618_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289618_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289618_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289618_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289618_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289618_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of 0, the
     * platform's none value, returns false and hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the service is bound and holds a playlist that matches this screen's; a null
     * service playlist is passed to matches as it stands.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Saves the first fully visible row, with -1 when none is fully visible stored as 0, plus the
     * playlist's state and current index; refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) return;
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", firstVisible);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before the screen is paused
        // further.
        editor.commit();
    }

    /**
     * Reads the shared PLAYLIST_MODE preference, defaulting to SEQUENTIAL; the playlist, service
     * and SEQUENTIAL fallbacks apply only when no preferences object is returned. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModePreference() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only for a non-empty URL whose cache file path, as given by the bound cache service,
     * exists on disk.
     */
    private boolean isFileCached(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Reads the shared REPEAT_MODE preference, defaulting to OFF, with the same fallback order and
     * throwing behaviour as getShuffleModePreference.
     */
    private Playlist.RepeatMode getRepeatModePreference() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A null URL returns false, so such items are treated like the recorded value and skip the
     * metadata fetch.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to grant write-settings; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // which is -1 for the positive button and -2 for the negative one; negative, any
                // other value and cancel all clear the pending request.
                switch (which) {
                    case -2: {
                        Audio289618.this.pendingRequestCode = -1;
                        Audio289618.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        Audio289618.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio289618.this.pendingRequestCode = -1;
                        Audio289618.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio289618.this.pendingRequestCode = -1;
                Audio289618.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm; with storage already
     * granted the track is set at once and the pending pair cleared, otherwise the permission is
     * requested and onRequestPermissionsResult finishes the job.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 for a granted permission.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2: {
                                Audio289618.this.pendingRequestCode = -1;
                                Audio289618.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                // The dialog runs later, so the stored pendingRequestCode is sent
                                // as the request code rather than the method argument.
                                ActivityCompat.requestPermissions(Audio289618.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio289618.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio289618.this.pendingRequestCode = -1;
                                Audio289618.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio289618.this.pendingRequestCode = -1;
                        Audio289618.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    this.setTrackAs(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setTrackAs(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setTrackAs(trackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Publishes the screen's playlist through the manager's static holder first, then starts the
     * SAVE action that writes it to the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.SAVE", null, this, Audio289618_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289618_playlist.json");
        Audio289618_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Finds the view on first use; onStop does not clear this one, and a layout without it turns
     * the call into nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView == null) return;
        this.timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView == null) return;
        this.timeTotalView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still captures
     * the text; onStop and playTrackAt clear the view so it is found again here.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView == null) return;
        this.trackTitleView.setText(text);
    }

    /**
     * Pause is shown only when playing and this screen's playlist is the service's; in every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the full toolbar text color; SEQUENTIAL
     * and any other mode use the shuffle icon with the dimmer iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with iconTint; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both tinted with the toolbar text color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist's own fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleModePreference());
        this.updateRepeatIndicator(this.getRepeatModePreference());
    }

    /**
     * Sets the mode on the screen playlist and on the service playlist, shuffling each; the
     * service copy is shuffled only if its order differs from the screen's, so a shared instance
     * is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The chosen mode is persisted so getShuffleModePreference returns it on the next
                // reload or launch.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the screen playlist, updates the indicator,
     * persists REPEAT_MODE and shows the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Collapsing the action view ends the spinner; the pending flag is cleared so
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * With no menu item yet the request is only remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Null or empty messages are dropped; the Toast is created once with empty text and reused.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Also makes the time view visible again so a stop never leaves it in the hidden half of a
     * blink; nothing happens while that view is unknown.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, then zeroes both the bar and the elapsed-time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * A textColor of -1 means no color was supplied, so it is read from the toolbar theme
     * attribute when one is set; iconTint becomes the theme's inactive variant of that color, used
     * for the mode indicators.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        this.iconTint = this.toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTextColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarTextColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarTextColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * Creates the adapter on first call and swaps its playlist afterwards, then scrolls to the
     * saved row.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio289618));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlistNeedsReload && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            // Reads as stopped, or paused on another playlist: a service paused on this playlist
            // is left alone, a stopped one always starts track 0.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }
            this.playlistNeedsReload = false;
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop drops it; the bar is enabled only while
     * this screen's playlist is the one playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress and seek positions share
                // the service's time units.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }
                // The updater is started only while playing; Playing broadcasts call this method
                // again to restart it.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this screen's playing playlist;
                    // programmatic setProgress calls from the updater pass fromUser false and are
                    // ignored.
                    if (!fromUser || Audio289618.this.audioService == null) return;
                    if (Audio289618.this.isCurrentPlaylistPlaying()) {
                        Audio289618.this.audioService.seekTo(progress);
                    }
                    Audio289618.this.setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track, so a
     * reload does not jump playback; without a service or a new playlist it does nothing.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        if (this.audioService == null) return;
        if (newPlaylist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            // When the service already holds a playlist equal to the screen's, only the playback
            // state is copied across.
            if (!servicePlaylist.equals(this.playlist)) {
                // A service playlist that does not match the new one is left in place and the
                // method returns without replacing it.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only if it still points at the playing item;
                // otherwise the item is searched in the new playlist by identity, then by URI, and
                // -1 results are ignored by the isValidIndex check.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startIndex = 0;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has telephony; each failure
     * shows its own toast and the first passing path starts SetRingtoneService.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index, then plays the adapter's item at that position through
     * the service; when the service is not bound yet it is started and bound, and the seek bar
     * updates once it connects.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate and is not checked here.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Cleared so updateSeekBar and setTrackTitle find the title view again and show the
            // new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * audioItem must be non-null. Missing metadata, including the shared empty instance (compared
     * by identity), gives a title-only dialog. Artist, album and year are the file's tags in
     * info; without them onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata, TrackInfo info) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the stream is added under the item title, separated by a
            // blank line.
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // The server status text lists online or offline, current and unique listeners, peak,
            // maximum and bitrate on separate lines.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackMetadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = info != null ? info.artist : "";
        this.trackInfoAlbum = info != null ? info.album : "";
        this.trackInfoYear = info != null ? info.year : "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from task callbacks, so the dialog work is posted to the handler's thread; the fetch
     * references are cleared at once, before the post.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata, final TrackInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable() {

            @Override
            public final void run() {
                // The progress dialog is removed before the info dialog is shown; showingTrackInfo
                // must be true for onPrepareDialog to fill the views.
                Audio289618.this.removeDialog(3);
                Audio289618.this.fillTrackInfo(audioItem, trackMetadata, info);
                Audio289618.this.trackInfoScrollY = 0;
                Audio289618.this.showingTrackInfo = true;
                Audio289618.this.showDialog(2);
                Audio289618.this.differsFromLastHtml(audioItem.uri);
            }
        });
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getBroadcastEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio289618_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentAccessChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 marks the return from the write-settings screen; if writing is now allowed
     * the stored request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons: play hands the screen playlist to the service and starts at its current
     * index (0 without a playlist); pause and stop need a bound service and are otherwise ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (this.audioService == null) {
                    return;
                }
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getBroadcastEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
            case R.id.pause: {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.stop: {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.prev: {
                // When this playlist is not playing, previous and next only move the screen
                // playlist's cursor and redraw the rows, without starting audio.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // preference.
                if (this.getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = this.getRepeatModePreference();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action; an id of -1 goes to the
     * superclass. Groups 1 to 3 run the permission chain with request codes 1, 2 and 3, which map
     * to ringtone, notification and alarm types 1, 2 and 4.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithStoragePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String label = this.formatTrackLabel(audioItem);
                            // An empty label falls back to listening_to with the app name.
                            String shareText = label.length() == 0 ? this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Setting gettingTrackInfo before showDialog(3) is what makes
                        // onPrepareDialog start the fetch for this item.
                        this.gettingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 11 downloads with auto play and group 12 without; when the cache
                        // service is not bound the request goes as a DOWNLOAD intent instead.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getBroadcastEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                this.playTrackAt(position);
                getBroadcastEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(position);
                getBroadcastEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; any other row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Group 18 restarts a track: the playing current row seeks to 0 and its cached
            // progress resets; any other row only has its cached progress reset, and the list
            // redraws when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 removes the item's cached file through the bound cache service, or through
            // a DELETE intent when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * No items are added without a playlist or for an invalid position; track info is offered only
     * for a real item, and the ringtone entry only when the device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareMenuEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state and then chooses the playlist
     * source: a fresh load or a direct build when the manager is idle, or waiting for the manager
     * when it is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio289618_activity_title);
        boolean trackInfoPending = false;
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, the platform's no id value, lets the inflated controls keep
            // their own layout ids, which the findViewById calls below rely on.
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameHelper.getAppNameResId(this);
        }
        if (bundle != null) {
            // A track info dialog shown or being fetched at save time marks the info as pending.
            trackInfoPending = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.playlistNeedsReload = false;
        if (!Audio289618_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289618_track_types, R.array.Audio289618_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The saved playlist may be up to 86400000 ms (24 hours) old, but 0 is passed
                // while track info is shown or pending.
                this.loadPlaylistFromCache(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Tracks that need no expansion are built straight from the four resource arrays
                // with the stored modes, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289618/playlist_772900_703316_289618";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio289618_track_files, R.array.Audio289618_track_titles, R.array.Audio289618_track_descriptions, R.array.Audio289618_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleModePreference();
                builder.repeatMode = this.getRepeatModePreference();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // Only a fresh start recomputes expandability; a recreated screen keeps its saved
                // flags.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289618_track_types, R.array.Audio289618_track_files);
            }
            if (Audio289618_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is the platform's music stream, so the volume keys change playback volume on
        // this screen.
        this.setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog; dialog 3 is the indeterminate fetch progress, whose cancel stops the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio289618.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio289618.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio289618.this.trackInfoTask == null) return;
                        Audio289618.this.trackInfoTask.cancel(true);
                        Audio289618.this.trackInfoTask = null;
                        Audio289618.this.gettingTrackInfo = null;
                        Audio289618.this.removeDialog(3);
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is pinned as an action when enabled; the refresh item is kept only when
     * refreshNeeded, and a spinner request made earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops blinking and cancels any running info fetch so late callbacks do not reach a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the scroll state, then re-expands the tracks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getBroadcastEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Sharing prefers the service's now-playing text plus a remote URI, falls back to
                // the current playlist item's label, and then to listening_to with the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Items left unhandled go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title and shows each of artist, album, year, status and description only
     * when non-empty; dialog 3 starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                } else {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout by posting, since scrolling
                    // before the text is measured has no height to scroll.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio289618.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                // Live streams fetch server metadata unless their URI equals the value recorded in
                // lastBadHtml, in which case the info is shown at once from the item alone.
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {

                            @Override
                            public void onError(String html, int code) {
                                // Only error codes -1 and -3 record the value; other errors leave
                                // it as it was.
                                if (code == -1 || code == -3) {
                                    Audio289618.this.lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                Audio289618.this.showTrackInfo(item, trackMetadata, null);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    this.gettingTrackInfo = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio289618.this.showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins folder and URI, for example folder music and
                            // URI a.mp3 give music/a.mp3; a null or empty folder uses the URI
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A file that cannot be opened still shows a dialog with the item's
                            // title and description, through the same posted path as a successful
                            // fetch.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Audio289618.this.showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio289618.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences, with OFF as
     * the fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleModePreference() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (this.getRepeatModePreference()) {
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults[0] of 0 means granted; an empty array, given for an interrupted
                // request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes passed on to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed on return: an expanded status re-expands, a saved one
     * reloads the file with the 24-hour age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) return;
        AdHelper.refresh();
        PlaylistStatus status = Audio289618_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylistFromCache(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Captures the info dialog's current scroll offset at save time; the keys must match the ones
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless bound or already pending, binds the cache service on every
     * start, and registers each receiver once; onStop undoes all of these, and updateSeekBar runs
     * with whatever service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache work, unbinds both services, unregisters the receivers and drops cached views so the
     * next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio289618_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text color is always passed on
     * to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
