/*
 * Runs the playlist screen for one audio section: it lists tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for cached files, and turns button taps,
 * seek-bar drags and context-menu choices into service calls or intents. The playlist is either
 * built at once from resource arrays in onCreate or produced asynchronously by
 * Audio289577_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and pass the result
 * through adoptPlaylist to the service. The fields playlist, audioService and cacheService are the
 * shared state most methods read, and nearly every path guards them against null because the
 * services connect after onCreate. onStart binds both services and registers three receivers, and
 * onStop undoes each of those steps, so the two must stay paired. Track info, set-as-sound and the
 * shuffle and repeat modes each run their own small flow through dialogs, permission requests and
 * SharedPreferences.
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
 * The activity is its own click listener for the control buttons and also both listeners that
 * PlaylistAdapter needs, which is why refreshList passes this three times when it creates the
 * adapter. Row taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio289577 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //***************************************************************************
    //***** DECLARATIONS
    //***************************************************************************

    static private boolean enabled = true;

    // Helper used to compute if a parent activity can be reached.
    static private AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Name of the SharedPreferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys. The
     * load and set methods for both modes open this same file, while the list scroll state goes to
     * getPreferences instead, so the two stores never share keys.
     */
    private static final String CLASS_NAME_AUDIOACTIVITY = "com.cymelia.gsdcysdvcytccft.AudioActivity";

    /**
     * Intent actions for AudioCacheService, used only while cacheService is not bound; once it is
     * bound, the same work goes through direct method calls.
     */
    private static final String ACTION_DOWNLOAD = "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE";
    /**
     * Handed to the cache service as soon as it connects, so the cache state for this screen is
     * kept in its own file.
     */
    private static final String CACHE_FILE = "Audio289577_cache.dat";

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog
     * refills it before every showing, which is also where the track info fetch starts.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen. It stays apart from the values 1 to 3
     * below, so onActivityResult cannot confuse it with a storage permission request.
     */
    private static final int RQC_MANAGE_WRITE_SETTINGS = 50;

    // Request codes, also used as the pending sound request type
    private static final int RQC_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Each value maps to a RingtoneManager type in setAsSoundWithPermission and
     * onRequestPermissionsResult: 1 to ringtone, 2 to notification, 3 to alarm. Because the same
     * number is the permission request code, the grant callback knows which sound was wanted
     * without any extra state.
     */
    private static final int RQC_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int RQC_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    /**
     * The group id selects the action and the item id carries the playlist index, so
     * onContextItemSelected reads both from one MenuItem. Group ids from 11 upward are handled
     * there as well.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_CACHE_ADD = 11;
    private static final int MENU_CACHE_ADD_DO_NOT_PLAY = 12;
    private static final int MENU_CACHE_DOWNLOAD_STOP = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_CACHE_DELETE = 19;

    /**
     * Background colour last reported by onToolbarSwatchReady. It stays 0 until a swatch other
     * than -1 arrives.
     */
    private int toolbarColor;

    // What we're displaying
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected changes
     * serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks, and reset by onStop
     * when the cache service is unbound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The receiver fields also act as registered flags. onStart registers a receiver only while
     * its field is null, and onStop unregisters it and nulls the field, so a second onStart never
     * registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this background check of cache states, which ends the task's walk over the
     * playlist once the screen is hidden.
     */
    private TrackCacheCheckTask cacheCheckTask;

    /**
     * Root of the track info layout. It is inflated once in onCreateDialog and filled in by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info ScrollView. onSaveInstanceState reads it from the view,
     * onCreate restores it, and onPrepareDialog scrolls back to it after layout.
     * showTrackInfoDialog resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value is saved in the bundle, and onCreate
     * treats its presence as a fetch in progress, which makes it request the playlist load with a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from the MetadataTask error listener and read by isNewError. Being volatile, a write
     * is visible to whichever thread reads it next. It is also saved to and restored from the
     * bundle.
     */
    volatile String lastErrorHtml;

    // Track expansion is only available for local folder and auto file assets
    private boolean playlistExpandable;

    // Play the first track once the service is connected
    private boolean refreshPending;

    // Not saved in instance state
    private boolean retainingConfig;

    /**
     * refreshList creates its adapter on first use, so getAdapter() can return null until a
     * playlist has been shown.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when the refresh action is wanted and null otherwise.
     * While it is null, showRefreshProgress records the request in startProgressWhenReady instead
     * of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu checks it and
     * starts the progress once the item is there. This flag and needRefreshAction both survive
     * recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog leaves the dialog
     * unfilled when it is false.
     */
    boolean showingTrackInfo;

    // Current playlist
    private Playlist playlist;
    private CacheLoader cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet. onCreate fills it once from AppNameHelper, and both share paths
     * use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Pending set-as-sound request, -1 when there is none. The type is one of the
     * RQC_WRITE_EXTERNAL_STORAGE_* values and the index is a playlist position. Both are cleared
     * together on every denial, cancel or completion.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one Toast, changing its text, instead of creating a new toast for each
     * mode change.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyToolbarTheme runs at the end of onCreate. The accent tints
     * the active controls, and the inactive colour tints the shuffle and repeat indicators when
     * they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested is set before bindService and serviceBound in onServiceConnected.
     * onStop unbinds when either is true, so a bind that was requested but has not yet connected
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the pause blink. Each blinker tick shows the time when this is true and hides it
     * otherwise, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so its posts run on the main thread. The dialog work that
     * finishes in task callbacks is posted through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it syncs the controls with the service and settles
     * which playlist both use: ours is handed over when the service has none, and the service's
     * instance replaces ours when the two match.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder carries a reference to the service object itself, which works only
            // because the service runs in this process. The cast fails for any other binder type.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();

            // Marks the bind as live. onStop and playTrackAt read this flag.
            serviceBound = true;

            // This runs before the playlist is settled, so the seek bar reflects whatever the
            // service was already playing.
            updateSeekBar();

            // A service that is already paused on our list restarts the blinking time, so the
            // blink comes back after the screen returns, without waiting for a new state
            // broadcast.
            if (isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {

                // If the service already has a playlist then adopt that one
                Playlist spl = audioService.getPlaylist();
                if (spl != null && spl.size() != 0) {

                    // When the lists match, our field points at the service's instance from then
                    // on, so index and state changes made by the service show in the list
                    // directly. A service list that does not match is left alone, and ours is not
                    // handed over.
                    if (playlist.matches(spl)) {
                        playlist = spl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(spl);
                        }
                    }
                }
                else {

                    // New service with no playlist
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and auto-play off hand the list over without asking for
                    // playback here.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // refreshPending asks for the first track once the service is available. It is
                // cleared right after, so a later reconnect does not restart playback.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The mode icons are redrawn from the stored preferences, which hold the user's
            // choice.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here. audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the service is pointed at this screen's cache
     * file, and on disconnect the cache loader is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentCacheFile(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the elapsed-time view's visibility and then the phase, so two runs
            // make one full blink. Nothing happens before the view has been looked up.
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

    /**
     * Polls the service about once a second while it plays, copying the position to the seek bar
     * and the elapsed-time text. It reposts itself only while isPlaying() is true, so pausing or
     * stopping ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The bar is given -1, which ProgressBar
                    // clamps to its minimum, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Update elapsed time. Leave total time as-is.
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost is tied to the seek bar. Once onStop has dropped the field, the
                    // next run does nothing and the loop ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //***************************************************************************
    //***** ACTIVITY LIFECYCLE
    //***************************************************************************

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289577_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a shared resource array for the base activity's parent lookup.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and the list, restores the saved UI, then decides where the playlist
     * comes from. When the playlist manager is idle, an expandable playlist is loaded
     * asynchronously and arrives through PlaylistManagerReceiver, while a fixed one is built here
     * from resource arrays and shown at once. When the manager is already busy, nothing is
     * requested and its broadcast delivers the result. The services are not bound yet at this
     * point, so nothing here starts playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289577_activity_title);

        // Create interface elements
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout rather than taking the
        // stub's. A failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are kept in fields because updatePlayPauseButtons toggles them on every
        // state change. It repeats this lookup while they are still null.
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

        // Prev, next
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);

        // Playlist mode
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        // List
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppNameHelper.getAppNameResId(this);

        // Records whether a track info fetch was underway before recreation. Together with
        // showingTrackInfo, it sets the load age below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {

            // These keys must match the ones written in onSaveInstanceState. A missing key reads
            // as false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown right away, before any service broadcast can update
                // it.
                setTrackTitle(statusText);
            }

            // Refresh progress data
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Only when the manager reports it is not loading does this screen start a load or build
        // the list itself. Otherwise it waits for the manager's broadcast.
        if (!Audio289577_PlaylistManager.isLoading(this)) {

            // Expandability is decided from the track types and files arrays. Only expandable
            // playlists go through the manager and get the refresh menu action.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289577_track_types, R.array.Audio289577_track_files);

            // Are we expanding tracks later?
            if (playlistExpandable) {

                // No refresh of the file list while track info is shown or being fetched
                long maxAgeMillisecs = 60*60*24*1000;  // Auto up to 24 hours
                // 60*60*24*1000 is 86,400,000 ms. Either track info flag drops it to 0 for the
                // request below.
                if (showingTrackInfo) maxAgeMillisecs = 0L;
                else if (gettingTrackInfo) maxAgeMillisecs = 0L;

                // Keeps the refresh item in the options menu for this expandable playlist.
                needRefreshAction = true;
                requestPlaylistLoad(maxAgeMillisecs);
            }
            else {

                // Create one now, but can't play until got audioService
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                // The path, resource arrays, source, saved modes and class name all feed the
                // expander. build() returns the playlist directly, so refreshList can attach it to
                // the adapter in the same pass.
                exp.path = "Audio289577/playlist_772900_703316_289577";

                exp = exp.withResources(this,
                        R.array.Audio289577_track_files,
                        R.array.Audio289577_track_titles,
                        R.array.Audio289577_track_descriptions,
                        R.array.Audio289577_track_types);

                exp.source = Playlist.PlaylistSource.AUTOMATIC;

                exp.shuffleMode = loadShuffleMode();
                exp.repeatMode = loadRepeatMode();
                exp.className = getClass().getName();

                playlist = exp.build();
                // The adapter is attached now, but playback waits until the service connection
                // hands this playlist to the service.
                refreshList();
            }
        }
        else {

            // With no saved state the flags are computed fresh. After recreation they were already
            // restored from the bundle and are kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289577_track_types, R.array.Audio289577_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is still running, progress is requested again. With no menu yet, the
            // request is held in startProgressWhenReady.
            if (Audio289577_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume will control app volume only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are attached into contentAdLayout. onRestart later calls AdHelper.refresh for
        // expandable playlists.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);

        // Last rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the accent from the toolbar theme. onToolbarSwatchReady
        // may call it again later with a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and current track go to preferences on every pause, so refreshList can
     * restore the list position the next time it runs.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs only when the screen returns after onStop. For an expandable playlist, an EXPANDED
     * status triggers a fresh expansion, and SAVED triggers a load that accepts copies up to
     * 86,400,000 ms (24 hours) old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Auto-update playlist
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(60 * 60 * 24 * 1000);   // Auto up to 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info state, the refresh progress flags and the title under the keys
     * onCreate reads back. The title is stored as statusText, which setTrackTitle keeps current.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Written only when set, so onCreate can use the key's presence to detect a fetch in
        // progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing. Otherwise no key
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Persisted refresh action UI
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Persisted ui
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers receivers for playback, ringtone and
     * playlist broadcasts. Each step is guarded so that it happens once per start, and onStop
     * releases each one.
     */
    @Override
    protected void onStart()
    {

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // One bind per start. The requested flag prevents a second bindService while the first is
        // still connecting.
        if (!serviceBound) {

            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The action and the player-type extra reach the service through the bind intent.
                // BIND_AUTO_CREATE creates the service if needed without a startService call.
                Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache bind has no guard, which matches the unconditional unbindService in onStop:
        // each start binds once and each stop unbinds once.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // All five playback actions go to one receiver, which drops them unless the service is
            // playing this screen's playlist.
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
            IntentFilter filterRing = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filterRing.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filterRing.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filterRing);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this screen only. Every action name carries this
            // screen's own prefix.
            IntentFilter plFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, plFilter);
            }
        }

        // On the first start audioService is still null, so this disables the seek bar until the
        // connection callback updates it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache check, releases both
     * service binds and all three receivers, and drops cached view references.
     */
    @Override
    protected void onStop()
    {

        super.onStop();

        // isSaving prevents a second save from being queued while one is still running.
        if (playlistExpandable && !Audio289577_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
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

        // Dropping these makes the next setTrackTitle and updateSeekBar look the views up again.
        // updateSeekBar sets the title from the service only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed and the deferred flag cleared, so a returning screen
        // shows progress only when something asks for it again.
        hideRefreshProgress();
    }

    /**
     * Stops the blink, cancels a running info fetch and forgets its item, then drops the service
     * reference. Unbinding has already happened in onStop.
     */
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
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //***************************************************************************
    //***** OPTIONS MENU
    //***************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is shown as an action or removed, depending on shareOptionEnabled. The
        // refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // When the refresh item is kept, a progress request made before the menu existed is
        // honoured now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Resume refresh progress (bundle restored in onCreate)
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This base-class overload takes the inflater and a flag as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the stored mode's submenu entries each time the menu opens, so the menu reflects
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode mode = loadShuffleMode();

                // SEQUENTIAL checks the off item, and any other mode checks the on item.
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        // Repeat

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {

                // The default is off. The switch covers all three modes; for example, ALL_TRACKS
                // checks repeat_mode_all.
                int submenuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(submenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here set nothing and return true. Items that set doDefault, including the two
     * shuffle choices, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doDefault = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it after the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat

            case R.id.repeat_mode_all:
                // With no playlist, the repeat choice is passed to the base class instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    doDefault = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    doDefault = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    doDefault = true;
                }
                break;

            case R.id.share:
            {
                // The text comes from the service's now-playing text when it has a track, plus the
                // stream address for a remote item. Otherwise it comes from the playlist's current
                // item via buildTrackLabel. A now-playing text equal to the no-track string is
                // skipped, so a remote item then shares only its address.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (text.length() > 0) text += " ";
                            text += current.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildTrackLabel(item2);
                }

                Intent intent;

                // An intent without text in its extras causes confusion
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
            }
                break;

            // Shuffle (the default handling still runs)

            case R.id.shuffle_mode_off:
                // Both shuffle choices set doDefault, so the base class also sees the item after
                // the mode is saved.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                doDefault = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                doDefault = true;
                break;

            // Stop goes through startService with the service's own stop action, not through a
            // method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                doDefault = true;
                break;
        }

        // doDefault false means the item was handled here and true is returned. Otherwise the base
        // class decides.
        boolean result = false;
        if (doDefault == false) {
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //***************************************************************************
    //***** RECEIVERS
    //***************************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored modes, hand it to the service through adoptPlaylist and redraw
     * the list. NOT_LOADED falls back to expanding from resources, and ERROR hides the progress
     * after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // found is computed before playlist is replaced. It is false when the service is
            // unbound, true when the service has no list, and otherwise whether the service's list
            // matches the old playlist.
            if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean found = true;
                if (audioService == null) {
                    found = false;
                }
                else {
                    Playlist spl = audioService.getPlaylist();
                    if (spl != null) {
                        found = spl.matches(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes its result through a static slot rather than the intent. A
                // null result leaves the screen unchanged.
                Playlist pl = Audio289577_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Playlist loaded in async, so apply the saved modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded list is saved straight back, together with the modes applied
                    // above.
                    savePlaylist();

                    // Only hand the reloaded list to the service if it was playing this list
                    if (found) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No stored playlist could be used, so one is expanded from the resource arrays.
                // expandPlaylist also shows the progress.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except there is no save here, because expandPlaylist asked
                // the manager to save after expanding. The progress is hidden even when no
                // playlist came back.
                boolean found = true;
                if (audioService == null) {
                    found = false;
                }
                else {
                    Playlist spl = audioService.getPlaylist();
                    if (spl != null) {
                        found = spl.matches(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio289577_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Playlist expanded in async, so apply the saved modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (found) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws on a name it
                // does not know. Only ERROR_EXPANDING changes the screen, by stopping the refresh
                // progress.
                String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Copies service broadcasts onto the controls, but only while the service plays this screen's
     * list. While another list is playing, every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingOurPlaylist()) {

                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {

                    // The STATE extra must hold a PlaybackState name. Preparing and Playing show
                    // the pause button and stop the blink, Paused shows play and starts the blink,
                    // and Stopped resets the bar to 0:00 and shows play.
                    String stateText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        case Preparing:

                            if (audioService != null) {
                                // The service's text is shown as soon as preparation starts,
                                // before the track plays.
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:

                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title, unless it already reads the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Playing:
                            // updateSeekBar reads the duration and position and restarts the
                            // once-a-second progress loop.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, so the adapter can show the new
                    // playback state.
                    RecyclerView.Adapter lva = recyclerView.getAdapter();
                    if (lva != null) lva.notifyDataSetChanged();

                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {

                    // Runs only while the seek bar is present. The position is shown both as bar
                    // progress and as formatted time.
                    if (seekBar != null) {
                        int playerPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(playerPosition);

                        String text = TimeFormatter.format(playerPosition);
                        setCurrentTimeText(text);
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text is blanked while the
                    // service is stopped and the title is not already the no-track string,
                    // matching the Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title. A broadcast without a message leaves
                    // the title unchanged.
                    String errorText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    //***************************************************************************
    //***** PERMISSIONS
    //***************************************************************************

    private boolean canWriteSettings() {

        // Before API 23 this permission needs no runtime grant, so the method returns true. From
        // API 23 the user must allow it on the system settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio289577.this);
        }
        else {
            return true;
        }
    }

    /**
     * After the write-settings screen closes, the permission is checked again and resultCode is
     * not used. If it is allowed and a request is pending, the flow moves on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RQC_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    // Denied
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton, and the cancel
     * listener covers back presses and outside taps. The callers clear the pending request on
     * every path except OK.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending request is stored first because the answer comes back in onActivityResult after
     * another screen. OK opens the system write-settings page for this package with
     * RQC_MANAGE_WRITE_SETTINGS; Cancel or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(final int type, int itemIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                        int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                myIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(myIntent, RQC_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The request code is the sound type code, so each grant maps straight to a RingtoneManager
     * type. An empty grantResults, as when the request is interrupted, counts as denied. The
     * pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RQC_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RQC_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RQC_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    // The type is the storage permission request code for the wanted sound
    private void setAsSoundWithPermission(int type, int itemIndex) {

        // The pair is stored before any prompt because the permission answer comes back in a
        // callback. If storage permission is already granted, the sound is set at once and the
        // pair cleared. Otherwise a rationale dialog or a direct request follows, with type as the
        // request code.
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog shows only when Android reports that the user declined before.
            // OK then asks again, using the stored type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289577.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is granted
            switch (type) {
                case RQC_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RQC_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RQC_WRITE_EXTERNAL_STORAGE_ALARM:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, and then the kind of item. A live stream cannot become a sound, and a ringtone
     * needs a phone radio. Anything else goes to SetRingtoneService with the item, the playlist
     * folder and the type. Each failure shows a toast, several of them naming the sound type.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    //***************************************************************************
    //***** CONTEXT MENU
    //***************************************************************************

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // An invalid index or a missing playlist adds no items. Track info is offered only when
        // the item exists, and ringtone only on devices with a phone radio; the other entries
        // follow their enabled flags.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored. Any other index starts playback of that row.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and -1 sends the item to
     * the base class. Each group performs one action on that index, and unknown groups also go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean result = false;

        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            result = true;

            switch (menuItem.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The write-settings permission comes first. When it is missing, the
                        // request goes through the system settings screen and resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(RQC_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RQC_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(RQC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RQC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(RQC_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RQC_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
                        }
                    }
                    break;
                case MENU_SHARE:

                    if (shareMenuEnabled) {

                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // A missing item shows an error toast. Otherwise buildTrackLabel
                            // supplies the text, with the app name as fallback when it is empty.
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else {
                                String text = buildTrackLabel(item);

                                // An intent without text in its extras causes confusion
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            // The track info is fetched when the progress dialog is prepared
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        // Only downloadable items that are not live streams are queued. A bound
                        // service gets a direct call; otherwise an intent starts the service with
                        // the address and an autoplay extra.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent add = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                add.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                add.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(add);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_CACHE_ADD_DO_NOT_PLAY:
                    // Same as MENU_CACHE_ADD, but autoplay is false on both paths.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            }
                            else {
                                Intent add = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                add.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                add.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(add);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DOWNLOAD_STOP:
                    // Cancelling needs the bound service, and there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play now and play next both start the chosen track immediately through
                // playTrackAt.
                case MENU_PLAY_NOW: {
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;
                case MENU_PLAY_NEXT: {
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;
                case MENU_PAUSE:
                    // Pause and stop act only when our list is the one playing and the chosen row
                    // is its current track. Any other row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                        if (inPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                        if (inPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_RESET_POSITION:
                    // For the current track of our playing list, the player seeks to 0 and the
                    // cache's stored progress is reset. For any other row only the stored progress
                    // is reset, which needs the cache service; without it nothing changed and the
                    // redraw is skipped.
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                        if (inPlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        else {
                            // Nothing changed
                            break;
                        }

                        RecyclerView.Adapter lva = recyclerView.getAdapter();
                        if (lva != null) {
                            lva.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_CACHE_DELETE:
                    // A bound cache service deletes directly. Otherwise an ACTION_DELETE intent
                    // starts the service with the address.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent del = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                del.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                startService(del);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    //***************************************************************************
    //***** CONTROLS
    //***************************************************************************

    @Override
    public void onClick(View view) {
        // Each control id maps to one action. Play, pause and stop need a bound service, and prev
        // and next fall back to moving the local cursor when our list is not playing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts its current index,
                // or 0 when there is no playlist. Nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While our list plays, the service changes the track. Otherwise only the local
                // cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new one.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a
                // toast for the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * A bgColor of -1, which is also the int value of opaque white 0xFFFFFFFF, leaves the
     * controls' background alone. The theme value is passed on as applyToolbarTheme's accent
     * argument, where -1 again means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int theme) {
        // Tinge controls background
        if (bgColor != -1) {

            toolbarColor = bgColor;

            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(theme);
    }

    /**
     * Takes the accent colour from the argument or, for -1, from the toolbar theme's text colour,
     * then derives the inactive colour from it. Play, pause, prev, next and the title and time
     * texts take the accent. Shuffle and repeat start with the inactive colour until their update
     * methods recolour them.
     */
    private void applyToolbarTheme(int accentColorArg) {

        // -1 means take the accent colour from the toolbar theme
        if (accentColorArg == -1) {

            int themeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttributeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttributeId));
            }
        }
        else {
            accentColor = accentColorArg;
        }

        inactiveColor = accentColor;

        int themeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttributeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttributeId), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list matches it.
     * Most service-driven updates and controls are gated on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device
        // without voice calls.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Started when the menu item is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again, then enables it for our playing list or disables it. With a track
     * loaded, it sets the maximum to the duration, shows the position and total time (0:00 for
     * -1), starts the one-second loop while playing, installs the drag listener and updates the
     * play and pause buttons.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service only when the cached view was dropped, as
                    // playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playerPosition = audioService.getPosition();

                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);

                        String text = TimeFormatter.format(playerPosition);
                        setCurrentTimeText(text);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek only while our list plays,
                // and the elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek if our playlist is playing
                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTimeText(text);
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
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * hasPlayer false always shows play. When it is true, pause shows only if the service plays
     * our list; for example, the Paused broadcast passes false, so play appears.
     */
    private void updatePlayPauseButtons(boolean hasPlayer) {

        boolean playingOurPlaylist = false;
        if (hasPlayer) {
            playingOurPlaylist = isPlayingOurPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored as well, so onSaveInstanceState keeps the title across recreation. The
     * view is looked up once and then cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages show nothing. Otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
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

    //***************************************************************************
    //***** PLAYLIST
    //***************************************************************************

    private String buildTrackLabel(AudioItem item) {
        // Example: title Song, artist Band, no album and year 1999 give Song (Band, 1999). A
        // remote item appends a space and its address. With no title, the address alone is used,
        // or an empty string if there is none. The result, even for a null item, is always wrapped
        // in the listening_to string.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillisecs. The receiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {

        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.LOAD", null, this, Audio289577_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289577_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager's static playlist with this screen's path, source and modes, then sends
     * the four resource array ids and the file name so the manager can expand the tracks and save
     * the result. Progress is shown at once, and the EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289577_PlaylistManager.class);

        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = "Audio289577/playlist_772900_703316_289577";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = loadShuffleMode();
        exp.repeatMode = loadRepeatMode();
        exp.className = getClass().getName();
        Audio289577_PlaylistManager.setCurrentPlaylist(exp.build());

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289577_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289577_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289577_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289577_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289577_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.SAVE", null,
                this, Audio289577_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289577_playlist.json");
        Audio289577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * listIndex saved by saveListState, defaulting to 0. A pending first-track request is served
     * here when the service is free.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289577));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int scrollTo = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollTo);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !inPlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void adoptPlaylist(Playlist newPlaylist) {
        // Needs a bound service and a new list. When the service's list is not our current one, it
        // must match the new list, or the method returns without handing anything over; the
        // service's current track is then located in the new list. Whenever the service had a
        // list, the new list also takes the service's playback state before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service list's index 3 holds an item other than the one
                    // playing, the playing item is searched for in the new list with indexOf and
                    // then indexOfUri. If both return -1, the new list's index is left unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty address and an existing file at the path
     * the service gives for it. The background cache check calls this.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is missing. valueOf throws for
     * a stored name that is not a RepeatMode. The playlist and service fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences sp = getSharedPreferences(CLASS_NAME_AUDIOACTIVITY, MODE_PRIVATE);
        if (sp != null) {
            rm = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            }
            else if (audioService != null) {
                rm = audioService.getRepeatMode();
            }
            else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Same pattern as loadRepeatMode: the stored name under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL, with the playlist and then the service as fallbacks when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences(CLASS_NAME_AUDIOACTIVITY, MODE_PRIVATE);
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the first fully visible row (0 when there is none) and, with a playlist, its playback
     * state name and current index. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null)
                {
                    spe.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to our playlist, redraws the icon, stores the mode where
     * loadRepeatMode reads it, and shows the prompt if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String promptMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getSharedPreferences(CLASS_NAME_AUDIOACTIVITY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (promptMessage != null && promptMessage.length() > 0) {
            showToast(promptMessage);
        }
    }

    /**
     * OFF and any unknown mode use the plain drawable in the inactive colour. ONE_TRACK uses the
     * repeat-one drawable in the accent, and ALL_TRACKS the plain drawable in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles our list and also the service's list, unless its order already
     * equals ours. Choosing SEQUENTIAL only changes the mode field on both lists. The choice is
     * then drawn and stored for loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String promptMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change service list (if set)
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If same order as ours then leave the order alone else reshuffle it
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sp = getSharedPreferences(CLASS_NAME_AUDIOACTIVITY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }

        if (promptMessage != null && promptMessage.length() > 0) {
            showToast(promptMessage);
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps whatever drawable it has. SEQUENTIAL and unknown
     * modes also reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves our cursor, then, if the adapter has an item at that index and the service is bound,
     * hands over our list and sends a play intent with the index. Clearing trackTitleView lets
     * updateSeekBar refresh the title. If the service is not bound, it is bound with the same
     * intent.
     */
    private void playTrackAt(int itemIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    //***************************************************************************
    //***** DIALOGS
    //***************************************************************************

    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO builds an alert around the inflated info view, and both its OK button and
        // cancelling clear showingTrackInfo. GETTING_TRACK_INFO builds an indeterminate progress
        // dialog whose cancel stops a running fetch and removes the dialog, so it is built again
        // next time.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling acts only while a task exists. After the task has finished,
                        // showTrackInfoDialog has already cleared the state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

    /**
     * TRACK_INFO copies the stored strings into the view. GETTING_TRACK_INFO starts the fetch for
     * pendingTrackInfoItem: live streams go through MetadataTask, assets through AssetInfoTask on
     * a file descriptor, and other items through FileInfoTask. Each task's result is passed to
     * showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the no-title text rather than a blank row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                View tvLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description rows all follow this
                // pattern: the heading, divider and text are shown when the text is non-empty and
                // all hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                    if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                    if (tvLine != null) tvLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                tvHeading = trackInfoView.findViewById(R.id.album_heading);
                tvLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                    if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                    if (tvLine != null) tvLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                tvHeading = trackInfoView.findViewById(R.id.year_heading);
                tvLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                    if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                    if (tvLine != null) tvLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                    if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                    if (tvLine != null) tvLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                tvHeading = trackInfoView.findViewById(R.id.description_heading);
                tvLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                    if (tvLine != null) tvLine.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scollView != null) {

                            // Restore the scroll position once laid out
                            scollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                    if (tvLine != null) tvLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // Don't retry a stream that failed last time
                        if (isNewError(item.uri)) {
                            pendingTrackInfoItem = item;
                            // Live streams are queried through MetadataTask. The result comes back
                            // through onMetadataLoaded.
                            MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata, null);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -1 and -3 record the returned html. Other
                                    // failures leave lastErrorHtml as it was.
                                    if (code == -1 || code == -3) lastErrorHtml = html;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // For a stream that failed last time, the info dialog is shown with
                            // empty metadata instead of querying the stream again.
                            showTrackInfoDialog(item, TrackMetadata.empty(), null);
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfoDialog(item, TrackMetadata.empty(), info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder music and uri a.mp3 give music/a.mp3. A null or
                                // empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                // openFd throws when the asset cannot be opened as a file
                                // descriptor. The fetch state is then cleared, and the info dialog
                                // still appears with empty info through the UI handler.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, TrackMetadata.empty(), null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then, on the main thread, removes the progress dialog, fills
     * the track info fields from the item, the metadata and the file tags, and shows the info
     * dialog with its scroll reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // The metadata is compared by reference against TrackMetadata.empty(), and
                    // only real metadata adds the stream fields.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String chunk = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title Station and song title Song A give Station, two
                            // line separators, then Song A.
                            trackInfoTitle = item.title + chunk + chunk + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online count reads as online.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The status text is built in five parts joined by line separators: online
                        // state, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted by its string resource.
                        trackInfoShoutcast += chunk;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += chunk;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += chunk;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += chunk;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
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
                    // The description always comes from the playlist item, for streams and files
                    // alike.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                }
            });
        }
    }

    /**
     * False for a null id. Otherwise true unless id equals the stored lastErrorHtml value.
     */
    private boolean isNewError(String id) {
        return id != null && !id.equals(lastErrorHtml);
    }

    //***************************************************************************
    //***** CACHE CHECK
    //***************************************************************************

    // Brings the cache states of the playlist items in line with the player and the stored files
    final class TrackCacheCheckTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * both services from a background thread.
         */
        Audio289577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Nothing is checked without a playlist and a bound cache service. With the audio
            // service bound, each item is checked against storage, the download queue and the
            // current playback; without it, only the downloaded flags are checked. The loop stops
            // early once the task is cancelled.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingOurs = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, no item counts as current, so any PLAYING or
                    // STREAMING mark in this list is reset to STOPPED.
                    AudioItem current = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is kept only when caching is allowed and the
                                // file really exists.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed.
                                // Starting a download does not count as a change.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingOurs || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, and unchanged when stopped.
                            if (playingOurs && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
