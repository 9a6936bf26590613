/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, while its
 * control bar reflects that service's state. The list comes either straight from string-array
 * resources or, when expandable, from Audio289644_PlaylistManager: LOAD, EXPAND and SAVE service
 * intents go out, and the results come back as broadcasts. The player and cache services are
 * bound, and three broadcast receivers registered, in onStart; all are released in onStop. The
 * player receiver and the seek bar check isPlayingPlaylist, so state from a service playing some
 * other list is ignored. Context-menu actions set a track as a ringtone, notification or alarm
 * sound after write-settings and storage-permission checks, share now-playing text, manage cache
 * downloads, or fetch track details in two dialogs (progress dialog 3, then info dialog 2), while
 * repeat and shuffle modes persist in a shared-preferences file.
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so taps on rows and buttons all end up in methods of this class.
 */
public class Audio289644 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved in the bundle
     * while the dialog shows, reapplied after the description is laid out, and reset to 0 for each
     * newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream status and description shown in dialog 2. showTrackInfo
     * fills them, and the saved-instance bundle carries them so the dialog can be refilled after
     * the activity is recreated.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; null when no fetch is
     * pending. It is cleared when the fetch ends, fails or is cancelled, and restoring it from the
     * bundle counts as restoring track info in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata or tag-reading task, kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value the metadata task's error callback records for codes -1 and -3. isNewBadHtml
     * compares a stream URI with it to decide whether a new fetch starts.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show its contents. onPrepareDialog only fills the view when it is
     * set, and a restored true value forces a playlist load age of 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Resource id for the app name used in the fallback share text; -1 until onCreate resolves it.
     */
    int appNameResId;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position that wait across a
     * write-settings or storage-permission round trip. A value of -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private Playlist playlist;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built directly from resources; onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * Read in onStart from PodcastPreferences. The bind intent and the play-button intent still
     * send a fixed PLAYER_TYPE extra of 0.
     */
    private PlayerType playerType;
    private AudioCacheService cacheService;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver ringtoneReceiver;
    private BroadcastReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheSession;
    private Toast toast;
    /**
     * Colors for the control bar: active for buttons, labels and enabled indicators, and inactive
     * for shuffle and repeat when they are off. Both start at the same constant, and
     * applyToolbarColors replaces them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Tracks the player connection callbacks. serviceBindRequested keeps onStart from binding
     * twice before the callback arrives, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBindRequested;
    /**
     * Decide which context-menu and options-menu entries appear and whether their handlers act.
     * The constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean contextShareEnabled;
    private boolean optionsShareEnabled;
    /**
     * Whether the next blink tick shows the current-time label; each tick flips it.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private BlinkTimer blinker;
    /**
     * When true, the next service connection or refreshList plays track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Remembers a request to show refresh progress made before the options menu exists.
     * onCreateOptionsMenu applies it, and it is saved in the bundle so it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Set when the instance is kept across a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;
    /**
     * Shared helper for the parent-navigation check, created once in the static initializer.
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    private static boolean sFirstLaunch;
    /**
     * Last text put in the title label. It is kept so the label can be restored from the bundle
     * and compared with the no-track string.
     */
    private String statusText;

    /**
     * Sets defaults and creates the two service connections, the blink timer and the progress
     * updater once per instance. bindService and unbindService therefore always receive the same
     * connection objects.
     */
    public Audio289644() {
        super();
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.contextShareEnabled = true;
        this.optionsShareEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Gets the service through the binder's serviceRef; the casts assume the player
                // service hands back a ServiceBinder.
                Audio289644.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio289644.this.serviceBound = true;
                // The seek bar and buttons can only show real state once the service is known, so
                // they are refreshed right away.
                Audio289644.this.updateSeekBar();
                // If the service is paused on this same list, the blinking time label starts
                // again, as it would after a Paused broadcast.
                if (Audio289644.this.isPlayingPlaylist() && Audio289644.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio289644.this.blinker != null) {
                    Audio289644.this.blinker.start();
                }
                if (Audio289644.this.playlist != null && Audio289644.this.audioService != null) {
                    final Playlist servicePlaylist = Audio289644.this.audioService.getPlaylist();
                    // If the service already holds a matching, non-empty list, the activity adopts
                    // the service's object, so both share one current index and one order. If the
                    // service has no list or an empty one, it is given the activity's list. In
                    // both cases auto-play is turned off and the start index is reset to 0.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-matching service list is left untouched, so the service keeps
                        // playing whatever it had.
                        if (Audio289644.this.playlist.matches(servicePlaylist)) {
                            Audio289644.this.playlist = servicePlaylist;
                            Audio289644.this.audioService.startIndex = 0;
                            Audio289644.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio289644.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio289644.this.audioService.setPlaylist(Audio289644.this.playlist);
                        Audio289644.this.audioService.startIndex = 0;
                        Audio289644.this.audioService.setAutoPlay(false);
                    }
                    // A refresh that was waiting for the service is carried out now by playing the
                    // first track.
                    if (Audio289644.this.pendingRefresh) {
                        Audio289644.this.playTrackAt(0);
                        Audio289644.this.pendingRefresh = false;
                    }
                }
                // The indicators read the persisted modes, not the service's, so they agree with
                // the menu check marks.
                Audio289644.this.updateShuffleIndicator(Audio289644.this.getShuffleMode());
                Audio289644.this.updateRepeatIndicator(Audio289644.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy sets it to null.
                Audio289644.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio289644.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio289644.this.cacheBound = true;
                // Tells the cache service which cache file holds this screen's entries.
                Audio289644.this.cacheService.setCurrentCacheFile("Audio289644_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio289644.this.cacheBound = false;
                // The cache session is dropped, so a later reconnect starts without it.
                Audio289644.this.cacheSession = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible, so the label
        // blinks while the timer runs. The timer is started on pause and stopped on play, prepare
        // or stop, with the label forced visible again.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio289644.this.currentTimeView != null) {
                    if (Audio289644.this.blinkVisible) {
                        Audio289644.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio289644.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio289644.this.blinkVisible = !Audio289644.this.blinkVisible;
                }
            }
        });
        // Copies the service position into the seek bar and the time label, and posts itself again
        // 1000 ms later while the service is playing. Once playback stops it is not posted again,
        // so updateSeekBar must post it to restart the ticking.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio289644.this.audioService != null && Audio289644.this.seekBar != null) {
                    final int position = Audio289644.this.audioService.getPosition();
                    // A position of -1 shows the time as 0:00.
                    if (position != -1) {
                        Audio289644.this.seekBar.setProgress(position);
                        Audio289644.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio289644.this.seekBar.setProgress(position);
                        Audio289644.this.setCurrentTime("0:00");
                    }
                    if (Audio289644.this.audioService.isPlaying()) {
                        Audio289644.this.seekBar.postDelayed(Audio289644.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Gives "audio_event": the lower-cased type name followed by a suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    
    static {
        Audio289644.parentChecker = new ActivityHelper();
        Audio289644.sFirstLaunch = true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio289644_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Parent navigation is checked against the "material" key through the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio289644.parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * A swatch color of -1 leaves the control bar's background alone; any other value is stored
     * and painted on the music_controls layout. The text color always goes through
     * applyToolbarColors, where -1 means it is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Works out the active and inactive colors and paints the control bar. Active comes from the
     * given color, or from the toolbar theme's text color when -1 is passed. Inactive is derived
     * from the theme and the active color, and equals active when the theme attribute resolves to
     * 0. Shuffle and repeat get the inactive color here, and their update methods recolor them by
     * mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // A theme resource of 0 means none; activeColor then keeps its earlier value.
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        final int activeColor = this.activeColor;
        this.inactiveColor = activeColor;
        // The color parameter is reused to hold the theme resource id.
        color = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (color != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, color), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicator_shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicator_repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(activeColor);
        }
    }
    
    /**
     * Inflates the control bar, wires the buttons, restores track-info and refresh state from the
     * bundle, then either asks the playlist manager for the list or builds it from resources. The
     * bundle is read before the load because an open or pending track-info dialog changes the load
     * age passed to the manager.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio289644_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout, which onToolbarSwatchReady looks up as music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not already cached, since updatePlayPauseButtons may
        // have cached them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself.
        // layoutManager is kept for saving and restoring the scroll position.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app-name resource id is resolved once and reused for the fallback share text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // restoringTrackInfo is true when the info dialog was open or a fetch was still
            // pending.
            restoringTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key's spelling must match the one written in onSaveInstanceState, or the value
            // comes back as null.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored status text goes into the title label right away.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // A new load or build starts only when the manager is not already loading, for example
        // after a rotation mid-load. Otherwise the running job's broadcast delivers the list to
        // PlaylistManagerReceiver.
        if (!Audio289644_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289644_track_types, R.array.Audio289644_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A max age of 0 is passed while track info is shown or restored; otherwise the
                // age is 86,400,000 ms, which is 24 hours.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built at once from the four string arrays, with the
                // persisted shuffle and repeat modes and this class's name, and shown straight
                // away.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio289644/playlist_772900_703316_289644";
                final Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio289644_track_files, R.array.Audio289644_track_titles, R.array.Audio289644_track_descriptions, R.array.Audio289644_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else {
            // On a fresh start during a running load, expandability is recomputed; with a bundle,
            // the saved values stand.
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio289644_track_types, R.array.Audio289644_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // An expansion that is already running gets its refresh progress shown again.
            if (Audio289644_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes the controls take their colors from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Writes every field that onCreate reads back. The track-info scroll offset is read from the
     * live scroll view and written only while the dialog is shown; otherwise no offset is saved
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsAndSet. If writing is
     * now allowed and a request is pending, the flow goes on to the storage check; if not, the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSave(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1, 2 and 3 come from requestStorageAndSave and map to ringtone types 1, 2 and
     * 4, which getRingtoneTypeName names ringtone, notification and alarm. A first grant result of
     * 0 is PERMISSION_GRANTED. The pending pair is cleared afterwards for every request code,
     * including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Binds the player service at most once per start, binds the cache service, and registers the
     * three receivers. Each receiver is guarded by a null check, so it is never registered twice
     * before onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags guard the bind: a bind that was requested but has not connected yet must not
        // be repeated.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running.
            this.bindService(intent, this.playerConnection, 1);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it each
        // time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            // Player broadcasts for AudioServiceReceiver; only those that arrive while this
            // screen's list is playing reach the UI.
            final IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            // Playlist manager results for PlaylistManagerReceiver; onStop unregisters it, so
            // results that arrive while stopped are missed.
            final IntentFilter intentFilter3 = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Refreshes the seek bar in case the service connected before this point.
        this.updateSeekBar();
    }
    
    /**
     * Registered in onStart for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Both outcomes are accepted without any visible reaction.
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, a failed load starts an expansion from resources, a saved result is ignored, and an
     * expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // reattach decides whether the service gets the new list. It stays true only when the
            // service is bound and has either no list or one that matches the current list, so
            // audioService is non-null wherever reattach is later used.
            boolean reattach = true;
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio289644.this.audioService == null
                        || Audio289644.this.audioService.getPlaylist() != null && !Audio289644.this.audioService.getPlaylist().matches(Audio289644.this.playlist)) {
                    reattach = false;
                }
                // The modes are read before the list is swapped, so the persisted choices override
                // whatever the loaded list carried.
                final Playlist.RepeatMode repeatMode = Audio289644.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio289644.this.getShuffleMode();
                // The manager publishes its result through a static slot; a null there leaves the
                // current list in place.
                final Playlist currentPlaylist = Audio289644_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio289644.this.playlist = currentPlaylist;
                    Audio289644.this.playlist.repeatMode = repeatMode;
                    Audio289644.this.playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service when the service plays a matching list,
                    // keeping the track it is on.
                    Audio289644.this.syncServicePlaylist(Audio289644.this.playlist);
                    Audio289644.this.refreshList();
                    Audio289644.this.updateShuffleIndicator(Audio289644.this.getShuffleMode());
                    Audio289644.this.updateRepeatIndicator(Audio289644.this.getRepeatMode());
                    // Starts a save of the list with the modes just applied.
                    Audio289644.this.savePlaylist();
                    if (reattach) {
                        Audio289644.this.audioService.setPlaylist(Audio289644.this.playlist);
                        Audio289644.this.audioService.startIndex = 0;
                    }
                    Audio289644.this.updateSeekBar();
                    // Restarts the blinking time label when the service is paused on this list.
                    if (Audio289644.this.audioService != null && Audio289644.this.isPlayingPlaylist()
                            && Audio289644.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            && Audio289644.this.blinker != null) {
                        Audio289644.this.blinker.start();
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources by expansion.
                Audio289644.this.expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio289644.this.audioService == null
                        || Audio289644.this.audioService.getPlaylist() != null && !Audio289644.this.audioService.getPlaylist().matches(Audio289644.this.playlist)) {
                    reattach = false;
                }
                final Playlist.RepeatMode repeatMode = Audio289644.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio289644.this.getShuffleMode();
                final Playlist currentPlaylist = Audio289644_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio289644.this.playlist = currentPlaylist;
                    Audio289644.this.playlist.repeatMode = repeatMode;
                    Audio289644.this.playlist.shuffleMode = shuffleMode;
                    Audio289644.this.syncServicePlaylist(Audio289644.this.playlist);
                    Audio289644.this.refreshList();
                    Audio289644.this.updateShuffleIndicator(Audio289644.this.getShuffleMode());
                    Audio289644.this.updateRepeatIndicator(Audio289644.this.getRepeatMode());
                    if (reattach) {
                        Audio289644.this.audioService.setPlaylist(Audio289644.this.playlist);
                        Audio289644.this.audioService.startIndex = 0;
                    }
                }
                // The refresh progress collapses even when no list came back.
                Audio289644.this.hideRefreshAction();
            }
            else if (!"com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // A status name that is not a PlaylistStatus makes valueOf throw. Only
                    // ERROR_EXPANDING has an effect: it collapses the refresh progress.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio289644.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a list. When the service has no list yet, the new
        // one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service already holds the activity's list, there is no index to carry
                // over, but the playback state is still copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing an unrelated list keeps it; the method returns without
                    // replacing it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The carried-over index is the service list's current index, unless that slot
                    // no longer holds the item the service is playing. In that case the playing
                    // item is looked up in the new list, first as an item, then by URI. Example:
                    // the service plays an item at position 3 that sits at position 5 in the new
                    // list, so the new list's current index becomes 5. A miss gives -1, which
                    // isValidIndex rejects, so the new list's index stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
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
                // Copies the service's playback state, so the list shows the same play or pause
                // state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after every hand-over in this class.
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Clearing trackTitleView
     * makes the next updateSeekBar rewrite the title from the service; seekBar is found again
     * there.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio289644_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection callback never came,
        // matching the bindService calls in onStart and playTrackAt.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    /**
     * Saves the list's scroll position and playback state on every pause, so refreshList can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Publishes a playlist that has only a path, source, modes and class name to the manager, then
     * starts the EXPAND action with the four resource arrays and the JSON file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result. The EXPANDED broadcast delivers
     * the list, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio289644_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio289644/playlist_772900_703316_289644";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio289644_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289644_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289644_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289644_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289644_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289644_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * Asks the manager to load the saved JSON list if it is newer than maxAgeMillis. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.LOAD", null, this, Audio289644_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289644_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * The manager reads the list from its static current-playlist slot, so the slot is set before
     * the SAVE intent goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.SAVE", null, this, Audio289644_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289644_playlist.json");
        Audio289644_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Creates the adapter on first use and swaps the list in afterwards, then scrolls to the first
     * fully visible row saved by savePosition (0 if none was saved). A pending refresh plays track
     * 0 when the service is stopped, or when it is paused on a different list.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio289644));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }
    
    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Adds entries only for a valid position. Each entry uses its group id as the action and the
     * position as the item id, which onContextItemSelected reads back. A null item gets the
     * generic header and no track-info entry, but the other entries still appear.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasNoGsmPhone to return true.
            if (this.ringtoneMenuEnabled && this.hasNoGsmPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE (0).
     */
    private boolean hasNoGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Before API 23 no special permission is needed to write system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * Stores the pending pair and asks the user to open the write-settings screen. OK (-1) opens
     * it for the app's package with request 50, which onActivityResult answers. Cancel (-2), any
     * other button, and cancelling the dialog all clear the pending pair.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio289644.this.pendingRequestCode = -1;
                        Audio289644.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Audio289644.this.pendingRequestCode = -1;
                        Audio289644.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        Audio289644.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio289644.this.pendingRequestCode = -1;
                Audio289644.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Stores the pending pair. If storage writing is already granted, the sound is set straight
     * away; otherwise the permission is requested, with an explanation dialog first when the
     * system says one is due. The result comes back to onRequestPermissionsResult with the same
     * request code.
     */
    private void requestStorageAndSave(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // The stored request code is sent, so the result maps back to the
                                // same sound type.
                                ActivityCompat.requestPermissions(Audio289644.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio289644.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Audio289644.this.pendingRequestCode = -1;
                                Audio289644.this.pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                Audio289644.this.pendingRequestCode = -1;
                                Audio289644.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio289644.this.pendingRequestCode = -1;
                        Audio289644.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
        }
        else {
            // Request codes 1, 2 and 3 become ringtone types 1, 2 and 4. Any other code sets
            // nothing but still clears the pending pair.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that there is a playlist and a valid
     * item, that the item is not a live stream and, for type 1, that hasNoGsmPhone returns true;
     * each failure shows a long toast. When all checks pass, SetRingtoneService gets the item, the
     * playlist folder and the type, and replies by broadcast.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasNoGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException, so callers must
     * pass the mapped type, not request code 3.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String s = null;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return s;
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the which value (-1
     * positive, -2 negative). Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * The group id picks the action and the item id is the track position. An item id of -1, and
     * any group not listed, goes to super. Every listed group returns true, even when nothing
     * happened.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean onContextItemSelected = true;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    onContextItemSelected = super.onContextItemSelected(menuItem);
                    break;
                }
                // Deletes the cached copy directly through a bound cache service, or by a DELETE
                // intent when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Resets the stored progress to 0. If the row is the service's current track
                    // on this list, playback also seeks to 0. The rows are redrawn only when
                    // something changed.
                    if (this.audioService != null && this.playlist != null) {
                        int changed = 0;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            changed = 1;
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = 1;
                        }
                        if (changed != 0) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                // Stop and pause act only when the chosen row is the service's current track on
                // this list.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 15: {
                    // Groups 14 and 15 both play the chosen track.
                    this.playTrackAt(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 12 downloads without autoplay and group 11 with it. Both accept only
                // downloadable items that are not live streams; a bound cache service is called
                // directly, otherwise an intent starts it.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent2 = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                intent2.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
                // from there.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    // Shares the item's now-playing text as plain text. A missing list or item
                    // shows a toast instead.
                    if (this.contextShareEnabled) {
                        Intent intent3;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String s;
                                // An empty share text falls back to "listening to" with the
                                // display name from AppNameHelper.
                                if ((s = this.buildNowPlayingText(item)).length() == 0) {
                                    s = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                                }
                                intent3 = new Intent("android.intent.action.SEND");
                                intent3.setType("text/plain");
                                intent3.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                intent3 = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            intent3 = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent3 != null) {
                            this.startActivity(intent3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Sound groups 3, 2 and 1 each check their menu flag, then write-settings, then
                // storage, before setting the sound.
                case 3: {
                    if (!this.alarmMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSave(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsAndSet(3, itemId);
                    break;
                }
                case 2: {
                    if (!this.notificationMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSave(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsAndSet(2, itemId);
                    break;
                }
                case 1: {
                    if (!this.ringtoneMenuEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSave(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsAndSet(1, itemId);
                    break;
                }
            }
        }
        else {
            onContextItemSelected = super.onContextItemSelected(menuItem);
        }
        return onContextItemSelected;
    }
    
    /**
     * Share is either shown as an action (setShowAsAction 2 is SHOW_AS_ACTION_ALWAYS) or removed.
     * The refresh item is kept and remembered only when needRefreshAction is set, and a progress
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.optionsShareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled stays 0 for the shuffle items, and for repeat items when there is no list, so
        // those also reach super.
        int handled = 0;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows a toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                handled = 1;
                // Saves the scroll position, then rebuilds the list from resources by expansion.
                this.savePosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                handled = 1;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = 0;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = 0;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // With a service track, the share text is the listening_to string with the now-playing
            // text (unless that is empty or the no-track string), followed by a space and the
            // item's URI if the item is remote. Example: now-playing text X with a remote item
            // gives the listening_to text for X, a space and the URI. Without a service track, the
            // list's current item is used, and an empty result falls back to the app name.
            case R.id.share: {
                handled = 1;
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String s2;
                if ((s2 = s).length() == 0) {
                    s2 = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                break;
            }
        }
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Ticks the shuffle and repeat sub-menu items that match the persisted modes; a repeat mode
     * not listed here ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = 0;
                switch (repeatMode) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Stores the first fully visible row (0 when none is fully visible) and, if there is a list,
     * its playback state name and current index in the activity's private preferences. The write
     * uses a synchronous commit.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Play hands the list to the service and plays the list's current index, or 0 without a list.
     * Prev and next go to the service only when it plays this list; otherwise they just move the
     * list's cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * The persisted name wins. Because the default is OFF, the fallback to the list, the service
     * or OFF runs only when no preferences object is returned. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }
    
    /**
     * Applies the mode to the service and the list, repaints the indicator, persists the mode with
     * a synchronous commit, and shows s as a toast when it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        this.updateRepeatIndicator(repeat);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active color; OFF
     * and any other value use the inactive one.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Resolves the mode the same way as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL
     * as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }
    
    /**
     * Turning shuffle on reshuffles the activity's list, and the service's list only when its
     * order differs, so a service list already in the same order is not shuffled again. Turning it
     * off only changes the mode fields. The mode is then shown, persisted and toasted.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffle, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffle);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * SHUFFLE only recolors the button; the other modes also reset the icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the list's current index, then plays that position through the service if the adapter
     * returns an item and a service exists. Clearing trackTitleView makes the next updateSeekBar
     * rewrite the title. If the service is not bound yet, the play intent itself is used to bind,
     * and the seek bar updates when the connection arrives.
     */
    private void playTrackAt(final int startIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(startIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(startIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", startIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Coming back from the stopped state reloads an expandable list: an EXPANDED status runs the
     * expansion again, and a SAVED status reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio289644_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * True only when the service is known and holds a list that matches the activity's. The UI
     * uses this to ignore state from other lists.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * statusText is kept so it can be saved in the bundle; the label is looked up once and then
     * cached.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Finds the seek bar again on every call. When the service plays this list, the bar is
     * enabled, its max set to the duration, the position and both time labels filled (-1 shows
     * 0:00), the progress updater posted if playing, and a listener installed that seeks only on
     * user drags. Otherwise the bar is disabled and the play and pause buttons are left as they
     * are.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the cached label reference has been
                    // cleared, as playTrackAt and onStop do.
                    if (this.trackTitleView == null) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Restarts the once-a-second updater, which stops posting itself again
                        // when playback ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // setProgress calls from code arrive with fromUser false, so updater ticks
                        // do not cause seeks.
                        if (fromUser && Audio289644.this.audioService != null) {
                            if (Audio289644.this.isPlayingPlaylist()) {
                                Audio289644.this.audioService.seekTo(progress);
                            }
                            Audio289644.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Joins the title with any non-empty artist, album and year, comma-separated inside
     * parentheses, then adds a space and the URI for remote items. Example: title Song, artist A,
     * no album, year 1999 gives Song (A, 1999). A blank title falls back to the URI or to empty
     * text, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
            else {
                text = "";
            }
        }
        else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }
    
    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels any track-info fetch, then drops the service
        // reference.
        super.onDestroy();
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only when playing and the service plays this list; play and pause are never
        // visible together.
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * One Toast is reused, so a new message replaces the text of the one already on screen.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * True for a non-null value that differs from lastBadHtml. A value equal to it means the
     * stream already failed, so no new fetch starts.
     */
    private boolean isNewBadHtml(final String anotherString) {
        return anotherString != null && !anotherString.equals(this.lastBadHtml);
    }
    
    /**
     * Asks the cache service for the file path and checks that the file exists; false without a
     * service or a URI.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Dialog 2 shows track info in a newly inflated view kept in trackInfoView, and closing it
     * either way clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch and removes the dialog, so it is created again next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio289644.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio289644.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio289644.this.trackInfoTask != null) {
                            Audio289644.this.trackInfoTask.cancel(true);
                            Audio289644.this.trackInfoTask = null;
                            Audio289644.this.gettingTrackInfo = null;
                            Audio289644.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Dialog 2 is filled from the track fields, hiding each section's heading, line and text when
     * its value is empty. Preparing dialog 3 starts the fetch for gettingTrackInfo: stream
     * metadata for live streams, tags from an asset file descriptor for assets, and tags read from
     * the URI otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        textView.setText(this.trackTitle);
                    }
                    else {
                        // A missing title shows the no-title string instead of hiding the row.
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll restore is posted, so it runs after the description has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio289644.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem gettingTrackInfo = this.gettingTrackInfo;
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the fetch and shows the item
                    // with empty metadata.
                    if (this.isNewBadHtml(gettingTrackInfo.uri)) {
                        this.gettingTrackInfo = gettingTrackInfo;
                        this.trackInfoTask = new MetadataTask(new MetadataTask.DownloadListener() {
                            @Override
                            public final void onError(final String html, final int code) {
                                // Only error codes -1 and -3 are recorded; other codes leave
                                // lastBadHtml unchanged.
                                if (code == -1 || code == -3)
                                    Audio289644.this.lastBadHtml = html;
                            }

                            @Override
                            public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
                                // Stream results carry no tag info, so artist, album and year end
                                // up blank.
                                Audio289644.this.showTrackInfo(gettingTrackInfo, trackMetadata, null);
                            }
                        });
                        ((MetadataTask)this.trackInfoTask).execute(new String[] { gettingTrackInfo.uri });
                    }
                    else {
                        this.showTrackInfo(gettingTrackInfo, TrackMetadata.empty(), null);
                    }
                }
                else {
                    this.gettingTrackInfo = gettingTrackInfo;
                    final TrackInfoCallback trackInfoUpdateHandler = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            Audio289644.this.showTrackInfo(gettingTrackInfo, TrackMetadata.empty(), info);
                        }
                    };
                    // The asset is opened as a file descriptor on this thread. If that fails, the
                    // fetch state is cleared and empty info is posted, so the progress dialog
                    // still closes.
                    if (gettingTrackInfo.isAsset()) {
                        this.trackInfoTask = new AssetInfoTask(trackInfoUpdateHandler);
                        try {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3". Without a playlist the
                            // URI is used as it is.
                            String s = gettingTrackInfo.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + s;
                            }
                            ((AssetInfoTask)this.trackInfoTask).execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio289644.this.showTrackInfo(gettingTrackInfo, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Files and remote items are read by a task that takes the URI.
                        this.trackInfoTask = new FileInfoTask(trackInfoUpdateHandler);
                        ((FileInfoTask)this.trackInfoTask).execute(new String[] { gettingTrackInfo.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With nothing to fetch, the progress dialog is removed on the handler, after the
                // current showDialog call returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio289644.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Clears the fetch state, then on the handler closes progress dialog 3, fills the track fields
     * and shows dialog 2. Metadata that is null, or that is the very same object as
     * TrackMetadata.empty(), leaves the stream lines blank and the title plain.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata, final TrackInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio289644.this.removeDialog(3);
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio289644.this.trackTitle = audioItem.title;
                        Audio289644.this.trackShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Tune give Radio, two line
                            // separators, then Tune.
                            Audio289644.this.trackTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio289644.this.trackTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, joined by the system line separator.
                        Audio289644.this.trackShoutcast = ((trackMetadata.online != 0) ? Audio289644.this.getString(R.string.metadata_status_online) : Audio289644.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio289644.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + Audio289644.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + Audio289644.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + Audio289644.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    Audio289644.this.trackArtist = info != null ? info.artist : "";
                    Audio289644.this.trackAlbum = info != null ? info.album : "";
                    Audio289644.this.trackYear = info != null ? info.year : "";
                    Audio289644.this.trackDescription = audioItem.description;
                    // Each newly shown info view starts at the top.
                    Audio289644.this.trackInfoScrollY = 0;
                    Audio289644.this.showingTrackInfo = true;
                    Audio289644.this.showDialog(2);
                    Audio289644.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Expands the refresh item's action view if the menu exists; otherwise startProgressWhenReady
     * puts it off until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the action view and drops any request still waiting.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    // Brings the cache states of the playlist's items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity whose list, services and views are read; doInBackground uses it at once, so it
         * must be set before execute.
         */
        Audio289644 activity;
        
        /**
         * Walks the list in the background, stops early when cancelled, and returns whether any
         * cache entry changed. Without a player service, it only clears downloaded flags on
         * entries whose storage is not allowed or whose file is gone.
         */
        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = NetworkState.isCacheAllowed();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(). The
                    // playingThisPlaylist checks below then keep the current-track branch from
                    // running for any entry.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded entry whose storage is not allowed, or whose file
                                // is missing, is marked not downloaded.
                                if (cacheItem.downloaded && !(storageAvailable && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed.
                                // Entries left PLAYING or STREAMING that are not the current track
                                // of this list are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded && !(storageAvailable && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Redraws the list only when not cancelled, something changed and the view still
            // exists.
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Updates the control bar from player broadcasts, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio289644.this.isPlayingPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // A missing or unknown state extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows the pause button early and resets the time to 0:00 with
                        // blinking stopped.
                        case Preparing: {
                            if (Audio289644.this.audioService != null) {
                                Audio289644.this.setStatusText(Audio289644.this.audioService.getNowPlayingText());
                            }
                            Audio289644.this.updatePlayPauseButtons(true);
                            if (Audio289644.this.blinker != null && Audio289644.this.currentTimeView != null) {
                                Audio289644.this.blinker.stop();
                                Audio289644.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio289644.this.seekBar != null) {
                                Audio289644.this.seekBar.setProgress(0);
                            }
                            Audio289644.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Audio289644.this.seekBar == null) {
                                Audio289644.this.seekBar = (SeekBar)Audio289644.this.findViewById(R.id.seekbar);
                            }
                            if (Audio289644.this.seekBar != null) {
                                Audio289644.this.seekBar.setProgress(0);
                            }
                            Audio289644.this.setCurrentTime("0:00");
                            Audio289644.this.updatePlayPauseButtons(false);
                            if (Audio289644.this.blinker != null && Audio289644.this.currentTimeView != null) {
                                Audio289644.this.blinker.stop();
                                Audio289644.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is blanked unless it already shows the no-track
                            // text.
                            if (Audio289644.this.statusText != null && !Audio289644.this.statusText.equals(Audio289644.this.getString(R.string.no_track))) {
                                Audio289644.this.setStatusText("");
                            }
                            break;
                        }
                        case Playing: {
                            // Playing runs updateSeekBar again, which sets the duration and
                            // restarts the progress updater.
                            Audio289644.this.updateSeekBar();
                            Audio289644.this.updatePlayPauseButtons(true);
                            if (Audio289644.this.blinker != null && Audio289644.this.currentTimeView != null) {
                                Audio289644.this.blinker.stop();
                                Audio289644.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            Audio289644.this.updatePlayPauseButtons(false);
                            if (Audio289644.this.blinker != null) {
                                Audio289644.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the rows, so the current row's state stays in
                    // step.
                    final RecyclerView.Adapter adapter = Audio289644.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio289644.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289644.this.seekBar.setProgress(intExtra);
                        Audio289644.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String string;
                    // Empty or missing text shows the no-track string. While the service is
                    // stopped, other text is blanked unless the label already shows no-track.
                    if ((string = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT")) != null && string.length() != 0) {
                        if (Audio289644.this.audioService != null && Audio289644.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio289644.this.statusText != null && !Audio289644.this.statusText.equals(Audio289644.this.getString(R.string.no_track))) {
                            string = "";
                        }
                    }
                    else {
                        string = Audio289644.this.getString(R.string.no_track);
                    }
                    Audio289644.this.setStatusText(string);
                }
                else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action) && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio289644.this.setStatusText(stringExtra2);
                    }
                }
            }
        }
    }
    
    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
