/*
 * Runs a playlist screen for a bound audio playback service: it builds or loads a playlist, shows
 * it in a RecyclerView, and drives play, pause, seek, shuffle and repeat through intents and
 * direct calls on the service. onStart binds the audio and cache services and registers three
 * broadcast receivers, and onStop undoes each of those steps, so service-driven UI updates arrive
 * only between the two calls. A playlist manager service loads, expands and saves the playlist in
 * the background and answers by broadcast. Context-menu actions open track info dialogs, share
 * tracks, manage cached downloads, and set a track as ringtone, notification or alarm sound after
 * the needed permissions.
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

import java.io.File;
import java.io.IOException;

/**
 * View.OnClickListener handles the control buttons in onClick, ItemClickListener delivers row taps
 * to onItemClick, and ContextMenuListener lets the adapter ask onCreateItemContextMenu to fill a
 * row's long-press menu.
 */
public class Audio289705 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These four overrides answer fixed questions from AndromoActivity: this is not a detail
     * screen, it shows a toolbar, it does not handle a custom window color, and whether the parent
     * screen can be reached is delegated to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds a share or status line from an item's tags: the title, then whichever of album,
     * artist and year are non-empty, in that order, comma-separated inside parentheses. Example:
     * title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)"; with only a
     * title the text is "Song". The result is always passed through R.string.listening_to, even
     * when the item is null and the argument is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The uri is appended only in the titled branch, because an untitled item already
                // falls back to showing its uri alone below, so the uri never appears twice.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // With no title, the uri itself becomes the text; a null or empty uri leaves the
                // text empty.
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lowercases the literal type name and appends "_event", so the result is always
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one helper is shared by every instance of this activity across recreations.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the R.array.activity_000_classes resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reacts to the audio service's broadcasts only while the service plays a playlist that
     * matches this screen's playlist; any broadcast arriving while the service plays some other
     * list is dropped, so another screen's playback never repaints these controls. It is created
     * and registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String sessionState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the extra is missing, so the sender must always
                    // put one of the PlaybackState names in this extra.
                    switch (AudioService.PlaybackState.valueOf(sessionState)) {
                        // Preparing: a new track is starting, so the title is taken from the
                        // service, the pause button shows, blinking ends and position and time are
                        // reset to zero before the new duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing: updateProgressUi sets the seek bar maximum, position and
                            // total time, and schedules progressUpdater because the service now
                            // reports playing.
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused: the play button comes back and the current time starts blinking
                        // as the pause marker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            // Stopped: seek bar and time go back to zero; the title is blanked
                            // unless it already reads R.string.no_track, which is kept so the
                            // screen still says there is no track.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so every state change repaints the whole
                    // list; recyclerView is set in onCreate, before any receiver is registered in
                    // onStart.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra uses the same units as the seek bar's progress, whose
                        // maximum is the service's duration; a missing extra gives 0.
                        int currentPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTitle = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes R.string.no_track. Otherwise, when the
                    // service is stopped and the title is something other than no_track, the
                    // incoming text is replaced with an empty string, so the title line is blanked
                    // instead of showing the new text.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // Don't clear the text, in case the current track has been deleted while streaming
                        newTitle = "";
                    }
                    setTrackTitle(newTitle);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title untouched; a present one replaces it
                    // until the next title update.
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion from the resource arrays, and ERROR with
     * ERROR_EXPANDING closes the refresh action. Unlike AudioServiceReceiver, it acts whatever the
     * audio service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This local value, separate from the field of the same name, is true only when
                // the service is bound and its playlist is either null or matches the current
                // playlist; it is false when unbound or when the service holds some other list. It
                // is computed before playlist is replaced, so the match is against the old list.
                boolean pendingRefresh = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist)));

                // The stored modes are read before the swap and written onto the new playlist, so
                // a loaded file never overrides the user's saved shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289705_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing with the service before updateAdapter carries the service's selected
                    // track into the new list, so the rows are drawn with the right selection.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    // Save the playlist, saving the JSON equivalent of the current state.
                    savePlaylist();

                    // When the service held no list or one matching the old list, it is given the
                    // new instance again and restarted from index 0, whatever syncServicePlaylist
                    // decided.
                    if (pendingRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap, progress and buttons are refreshed, and a pause on this same
                    // list is flagged again by blinking, because the new list arrived while the
                    // old screen state may have been reset.
                    updateProgressUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file might have been missing, so we will have to expand the playlist and
                // save it again.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the LOADED branch: true only when the service is bound and its
                // list is null or matches the old playlist.
                boolean pendingRefresh = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio289705_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    // Unlike the LOADED branch, no save is started here; the EXPAND request sent
                    // by expandPlaylist already asks the manager to save after expanding.
                    if (pendingRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Runs even when the manager returned no playlist, so the refresh action always
                // closes once expansion has ended.
                hideRefreshAction();

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusValue = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Kill refresh action
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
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
     * Reconciles the cache service's per-track records with the current playlist and playback on a
     * background thread, and returns whether any record changed so onPostExecute repaints rows
     * only when needed. Every access goes through the activity field, so it must be set before
     * execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio289705 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... arg0) {
            // Set by each write to the cache service below; it decides whether the list is
            // repainted afterwards.
            boolean wereChanges = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // wifiConnected holds NetworkState.isCacheAllowed(), which decides whether a
                // downloaded file may count as usable; isOnline holds
                // NetworkState.isDownloadAllowed(), which decides whether queued downloads are
                // started.
                boolean wifiConnected = NetworkState.isCacheAllowed();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isServicePlaying is true when the service's playlist matches this one;
                    // otherwise playingItem is AudioItem.empty(), and items are compared against
                    // that placeholder.
                    boolean isServicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each pass, so cancel(true) from onStop ends the loop before
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The flag is cleared when caching is not allowed, the uri is null
                                // or empty, or no file exists at the cache path. Example:
                                // downloaded is true but isCacheAllowed() is false, so
                                // setDownloaded(uri, false) runs and wereChanges becomes true.
                                if (cacheItem.downloaded
                                        && !(wifiConnected
                                        && (activity.audioCacheService != null)
                                        && (uri != null)
                                        && (uri.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(uri)).exists()))) {
                                    // Item is marked downloaded, but its file can't be used. Clear the flag.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    wereChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream; the
                                // two false arguments match the plain Download context action.
                                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && !(isServicePlaying && isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    wereChanges = true;
                                }
                            }
                            // The service's current item has its state rewritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the entry as it is.
                            if (isServicePlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        wereChanges = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        wereChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wereChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-flag check runs; play
                    // states are left untouched because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded
                                        && !(wifiConnected
                                        && (activity.audioCacheService != null)
                                        && (uri != null)
                                        && (uri.length() > 0)
                                        && (new File(activity.audioCacheService.getFilePath(uri)).exists()))) {
                                    // Item is marked downloaded, but its file can't be used. Clear the flag.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    wereChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(wereChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wereChanges = (Boolean) result;
            // Repaints the list only if the task was not cancelled, something changed, and the
            // list still exists.
            if (!isCancelled() && wereChanges && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means the name resource has not been looked up yet; onCreate fills it once via
     * AppNameHelper.
     */
    int appNameResId = -1;

    /**
     * -1 in both means no permission flow is running. The code holds one of the
     * SET_*_PERMISSION_REQUEST values and the type holds the playlist position picked from the
     * context menu; both survive the confirm dialog, the settings screen and the permission prompt
     * until startSetRingtone uses them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so quick repeated toggles replace the
     * text instead of queueing toasts.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls; applyThemeColors replaces both tints from the theme or the
     * toolbar swatch.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Mirrors the last text given to setTrackTitle; it is saved in onSaveInstanceState and
     * compared with R.string.no_track by the receiver.
     */
    private String statusText;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again; onStop clears it.
     */
    private boolean serviceStartRequested = false;
    /**
     * Each flag gates both adding its context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, on the thread that creates activities, so posted
     * runnables run where views may be touched.
     */
    private final Handler uiHandler = new Handler();
    private View trackInfoView;
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // UI elements
    private MenuItem refreshMenuItem;
    // Set when the refresh action should be shown as soon as the options menu has been created.
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; true for expandable playlists and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True while the track info dialog is open; saved so a recreated activity fills the dialog
     * again.
     */
    boolean showingTrackInfo;
    private TextView totalTimeView;
    /**
     * Null means the title must be looked up again; playTrack and onStop clear it so the next
     * updateProgressUi reloads the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Content
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown; after onServiceConnected it may be the very instance the service holds, so
     * selection changes are shared.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager; it drives loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set false in each onCreate; when set, onServiceConnected or updateAdapter plays track 0 once
     * and clears it.
     */
    private boolean pendingRefresh;

    private CacheLoader cacheLoader;
    private boolean cacheBound;
    /**
     * Filled when the cache service connects; null until then, so every use checks it or falls
     * back to an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    private int toolbarColor;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is pending, and
     * saved as a parcelable so a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the description, restored after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The dialog's text fields, filled by the tag or stream callbacks and saved in
     * onSaveInstanceState so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Codes 1 to 3 serve both as permission request codes and as the pending code that picks the
     * ringtone type; 50 is the startActivityForResult code for the write-settings screen.
     */
    static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
    static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Written by the stream metadata listener for error codes -1 or -3 and compared in
     * shouldFetchStreamInfo; volatile, so a write from another thread is seen by later reads.
     * Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sAutoStart = true;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        // A position of -1 is passed to the seek bar as is, which ProgressBar
                        // clamps to 0, and the time reads "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call superclass for initialization
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289705_activity_title);

        // Set up the controls, which are in a ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later looks up R.id.music_controls and casts it to
            // LinearLayout.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub so no empty space is left.
            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // Restore activity state
        boolean needRestoreDialog = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open; used below only to skip
            // reloading the playlist.
            needRestoreDialog = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle also stores the text back into statusText.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation, so a refresh request never survives recreation.
        pendingRefresh = false;

        // Without a playlist file, an expandable playlist is loaded by the playlist manager,
        // and any other playlist is built here from the resource arrays.
        boolean PlaylistFileExists = Audio289705_PlaylistManager.isLoadingOrExpanding(this);
        if (!PlaylistFileExists) {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // manager must expand them.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289705_track_types,
                    R.array.Audio289705_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when a track info
                // dialog is being restored.
                if (showingTrackInfo || needRestoreDialog) {
                    // Track info is being redrawn, no point in downloading the playlist.
                    maxAgeMillis = 0L;
                } else {
                    // Don't auto-reload the playlist unless it is at least a day old.
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Built synchronously: path, the four resource arrays, AUTOMATIC source, the
                // stored modes, and this class's name, which ties the playlist to this activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289705/playlist_772900_703316_289705";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio289705_track_files,
                        R.array.Audio289705_track_titles,
                        R.array.Audio289705_track_descriptions,
                        R.array.Audio289705_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();

                // Now assign it and update the adapter.
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Computed only on first creation; after recreation the restored flags are kept as
                // they are.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289705_track_types,
                        R.array.Audio289705_track_files);
            }
            // If the manager is mid-expansion, the refresh action is shown; showRefreshAction
            // defers this until the menu exists.
            if (Audio289705_PlaylistManager.isExpanding(this)) {
                // Playlist is currently being loaded or expanded. Show it.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial configuration
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored only if a default display is available.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int titleColor) {
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289705_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The active tint comes from the argument, or for -1 from the toolbar theme's text color; the
     * inactive tint is derived from it by ThemeUtils. Shuffle and repeat start with the inactive
     * tint; the indicator updates switch them to active when a mode is on. If the theme attribute
     * resolves to 0, the earlier values are kept: tint -1 with attribute 0 leaves activeTint
     * unchanged and sets inactiveTint equal to it.
     */
    private void applyThemeColors(int tint) {
        if (tint == -1) {
            int hitThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (hitThemeAttr != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, hitThemeAttr));
            }
        } else {
            activeTint = tint;
        }
        inactiveTint = activeTint;
        int hitThemeAttr1 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (hitThemeAttr1 != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, hitThemeAttr1), activeTint);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the service, if not connected.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The START action and PLAYER_TYPE 0 travel with a bind, not startService, so the
            // service receives this intent in onBind rather than onStartCommand.
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Bound on every onStart and unbound on every onStop, so the pair stays balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null; onStop unregisters it and sets it back to null.
        if (audioServiceReceiver == null) {
            // Register for broadcasts from the audio service
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Be sure to unregister the receiver when this activity is not active. This prevents leaks.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register for broadcasts from the ringtone service
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Be sure to unregister the receiver when this activity is not active. This prevents leaks.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register for broadcasts from the playlist manager
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Be sure to unregister the receiver when this activity is not active. This prevents leaks.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this disables the seek bar;
        // onServiceConnected refreshes again once the service arrives.
        updateProgressUi();
    }

    // Bind to the audio service, so we can interact with it.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The service instance is read from the ServiceBinder's serviceRef, so this only works
            // with a binder of that type.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            updateProgressUi();

            // A pause that began while this screen was gone is flagged again by blinking.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list without starting playback. A matching service
                // keeps its own instance, which this screen adopts so both share the current
                // selection.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Save as current playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Update the adapter to reflect current selection.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the service connected is applied now, once, by
                // playing the first track.
                if (pendingRefresh) {
                    // A refresh was requested early.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators follow the stored modes rather than the service's list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Selects the track locally, then hands the whole playlist to the service and sends its play
     * action with the index. Nothing is sent when the adapter has no item at that position or the
     * service is not bound; the local selection still changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            // Make sure the new playlist is ready to go.
            audioService.setPlaylist(playlist);
            // Make sure the new track will start from the beginning.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the audio service's background ops by sending an intent.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The service learns which track to play from this index, not from the playlist's
            // current index.
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next updateProgressUi reads the new title from the service.
            trackTitleView = null;

            // Without a connection, the same play intent is also used to bind, so controls refresh
            // when onServiceConnected runs.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Creates the adapter once, otherwise swaps its playlist, then scrolls to the row saved by
     * saveListState. A pending refresh plays track 0 when the service is stopped, or paused on a
     * different list, because && binds tighter than ||.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289705));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameTracks = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this playlist; exactly
        // one of play and pause is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
     * Looks up the seek bar on every call and enables it only when the service plays this
     * playlist. Maximum, position and total time come from the service, with "0:00" for a -1
     * position or duration, and a new listener replaces any earlier one on each call.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater once a second while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist;
                        // otherwise just the time text follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons are set last, from the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up only if not cached, since onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView to stop, and forces it visible so a stop never leaves the time
        // hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both indicators are driven by the persisted modes, not by the playlist fields.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Thin wrapper so the receiver and listeners share TimeFormatter's format.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so saved state still holds the
        // title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the service, keeping the service's selection when both lists match.
     * When the service list differs from the activity's list and does not match the new one,
     * nothing is handed over. Example: the service plays item X, selected at index 2 of its list;
     * X sits at index 5 of the new list, so index 5 is selected there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's selected track selected in the new playlist,
                    // or else select the track the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is re-derived when the service has no selection or its selected
                    // item is not what it plays: by item first, then by uri, and -1 when nothing
                    // is playing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy player state to new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Now set the updated playlist in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
                // read the scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                // OK and cancel both clear the flag, so onSaveInstanceState
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request creates a
                // fresh one.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to R.string.track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text show only for a non-empty value;
                // otherwise all three are GONE so no blank row remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams query stream metadata; assets read tags through a file descriptor;
                // any other item reads tags from its uri.
                if (item.type.isLiveStream()) {
                    // shouldFetchStreamInfo returns false here when the uri is null or equals
                    // lastBadHtml, and then an empty info is shown.
                    if (shouldFetchStreamInfo(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.DownloadListener streamListener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // For error codes -1 and -3 the returned text is remembered in
                                // lastBadHtml.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata info) {
                                showStreamInfo(item, info);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result means no tags: the rows stay empty and the title falls back.
                            String title = info == null ? null : info.title, album = info == null ? null : info.album,
                                    artist = info == null ? null : info.artist, year = info == null ? null : info.year;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The tag title wins when non-empty, else the playlist title; the
                            // stream row stays empty and the scroll starts at the top.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The folder prefixes the uri: folder "music" and uri "a.mp3" give
                            // "music/a.mp3"; a null or empty folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showStreamInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask remoteTask = new FileInfoTask(tagListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private boolean shouldFetchStreamInfo(String uri) {
        // True for any non-null uri except one equal to lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void fillStreamInfo(AudioItem item, TrackMetadata info) {
        // The check against TrackMetadata.empty() compares by reference, so only that exact instance
        // counts as empty.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is shown under the station title, separated by a blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status for a non-zero online value, current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info never has artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showStreamInfo(final AudioItem item, final TrackMetadata info) {
        // The task and item are cleared at once on the calling thread; the dialog swap is posted
        // to the UI handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // refreshMenuItem is held for showRefreshAction; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    private void showRefreshAction() {
        // With the menu ready the action view expands; otherwise startProgressWhenReady makes
        // onCreateOptionsMenu do it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The deferred request is cleared even when no menu item exists yet.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode cacheMode = loadShuffleMode();
                int radioId = ((cacheMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem shuffleRadio = subMenu.findItem(radioId);
                if (shuffleRadio != null) {
                    shuffleRadio.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int radioId = 0;
                Playlist.RepeatMode cacheMode = loadRepeatMode();
                switch (cacheMode) {
                    case OFF:
                        radioId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                    default:
                        radioId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatRadio = subMenu.findItem(radioId);
                if (repeatRadio != null) {
                    repeatRadio.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        // Saves the scroll and selection each time the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        Object retainedObject = super.onRetainCustomNonConfigurationInstance();
        return retainedObject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289705_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Seeds the manager with a playlist holding path, modes and class name, then sends EXPAND with
     * the four resource array ids and the file name, asking it to save afterwards. The refresh
     * action stays open until an EXPANDED or ERROR broadcast closes it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio289705_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289705/playlist_772900_703316_289705";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio289705_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289705_track_files);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289705_track_titles);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289705_track_descriptions);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289705_track_types);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289705_playlist.json");
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.SAVE",
                null,
                this,
                Audio289705_PlaylistManager.class);
        saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289705_playlist.json");
        // Update the playlist in the playlist manager before launching it,
        // so it can save it if necessary.
        Audio289705_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist.
        Intent loadIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.LOAD",
                null,
                this,
                Audio289705_PlaylistManager.class);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289705_playlist.json");
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Applies the mode to the local list and the service's list, updates the indicator, persists
     * the mode under PLAYLIST_MODE, and shows an optional toast; a null or empty message shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list, or when there is no local list.
                if ((playlist != null ? !playlist2.hasSameOrder(playlist) : true)) {
                    playlist2.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // The service is told first so a running track honours the mode, then the local list, the
        // indicator and the stored REPEAT_MODE follow.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; Enum.valueOf throws for a stored name that
     * is not a constant. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode, under REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only switches to the active tint.
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK uses the repeat-one icon; both ON modes end with the active tint,
                    // since the second setColorFilter in ALL_TRACKS replaces the first.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded again.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                retValue = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers with the R.string.no_current_track toast.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            }

            // The shuffle cases leave retValue false, so the superclass also sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are applied only with a playlist; otherwise the superclass
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            }

            case R.id.share: {
                Intent sendIntent = null;
                String text = "";
                // With a service track the text is built from the service's now-playing text plus
                // the uri for remote items; otherwise from the playlist's selected item; an empty
                // result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }

                retValue = true;
                break;
            }

            default:
                break;
        }

        if (!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers tell the buttons apart by the which
        // argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio289705_PlaylistManager.isSavingOrExpanding(this)) {
                // Playlist has not been saved. Save it.
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested even without a connection, so a pending bind is also
        // released.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next updateProgressUi and setTrackTitle find the views and
        // reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // Bind to getting cached tracks, if any
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Each connection tells the cache service which cache file this screen uses.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCacheFile("Audio289705_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Make sure the new playlist is ready to go.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Play starts from the playlist's selected index, or 0 without a playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio289705.this,
                            audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio289705.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio289705.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist implies audioService is non-null, so the intent can be
                // built.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode cacheMode = loadShuffleMode();
                // The toggle reads the stored mode, so it flips what the indicator shows.
                if (cacheMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode cacheMode = loadRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
                switch (cacheMode) {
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

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist matches this one; most UI updates
        // depend on it.
        boolean isPlayingCurrentPlaylist = ((audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist()));
        return isPlayingCurrentPlaylist;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is stored, with NO_POSITION stored as 0;
            // updateAdapter scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasPhoneService() {
        // Assumes a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
        // counts as having one.
        boolean hasPhone = true;
        TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tpm != null) && (tpm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime check, so writing settings always counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then asks the user to grant write-settings access; OK opens the
     * system screen for this package and onActivityResult resumes the flow, while any other answer
     * clears the pending request.
     */
    private void handleWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Send the user to modify system settings, from which they should return here to continue.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Remembers the request, then either asks for storage permission, explaining first when
     * Android says a rationale is due, or, when already granted, starts setting the sound at once
     * and clears the pending state.
     */
    private void handleStoragePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // See if we need to request the permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // See if we need to let the user know what this permission is for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the pending field, so
                                        // onRequestPermissionsResult can pick the sound type.
                                        ActivityCompat.requestPermissions(Audio289705.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted. Start the ringtone service
            switch (requestCode) {
                // The request code picks the ringtone type; pendingRequestType carries the
                // playlist position.
                case SET_RINGTONE_PERMISSION_REQUEST: {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the settings screen, the flow continues only when writing is now allowed
            // and a request is still pending.
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                // The user is back from the system settings screen. Whether or not anything
                // was changed there, check whether we can now write system settings.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        handleStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // User didn't give permission, so clear the pending request.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Start the ringtone service
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Start the ringtone service
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Start the ringtone service
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone; only then is SetRingtoneService started with the item, folder and
     * type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playletItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (playletItem != null) {
                    if (playletItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio289705.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", playletItem);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Using the menu group for the action, and pos as item id.
        if ((playlist != null) && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        pos,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1,
                        pos,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        pos,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        pos,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        pos,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Write-settings access is checked first; only with it does the
                            // storage permission step follow.
                            handleStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            handleWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            handleWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            handleWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem playletItem = playlist.getItem(position);
                            if (playletItem != null) {
                                String text = getNowPlayingText(playletItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem playletItem = playlist.getItem(position);
                        if (playletItem != null && playletItem.isDownloadable() && !playletItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The last argument true asks the cache service to play after
                                // downloading, matching the AUTOPLAY extra used without a
                                // connection.
                                audioCacheService.download(playletItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", playletItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem playletItem = playlist.getItem(position);
                        if (playletItem != null && playletItem.isDownloadable() && !playletItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playletItem.uri, false, false);
                                // This break leaves the whole switch, so the intent fallback runs
                                // only without a cache connection.
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", playletItem.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem playletItem = playlist.getItem(position);
                        if (playletItem != null) {
                            audioCacheService.cancelDownload(playletItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the row through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio289705.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                Audio289705.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        // Rewind seeks the playing track to 0 and resets its cached progress; any
                        // other row only has its cached progress reset. The rows repaint when
                        // something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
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
                }
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem playletItem = playlist.getItem(position);
                        if (playletItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playletItem.uri);
                                // As in the Download case, this break skips the DELETE intent when
                                // the cache service is bound.
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", playletItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }

                default: {
                    // Returns at once, skipping the itemHandled assignment below.
                    return super.onContextItemSelected(item);
                }
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored; any other row starts playing through playTrack.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}
