/*
 * Runs a screen that lists a playlist of audio tracks and drives a bound playback service and a
 * bound download-cache service from it. The playlist is built right away from resource arrays, or
 * is loaded or expanded by a separate playlist-manager service that reports back through
 * broadcasts. Those broadcasts replace the playlist and hand it to the playback service.
 * Playback-service broadcasts drive the transport bar: play/pause buttons, seek bar, elapsed and
 * total time, and title. The activity also sets per-track ringtone, notification and alarm sounds,
 * which needs a write-settings then a storage-permission step. It shows track-info dialogs filled
 * by background tasks, and keeps repeat and shuffle modes in shared preferences.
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
 * Activity behind the audio playlist screen. It is the click target for the transport buttons and
 * receives row taps and row context-menu requests from PlaylistAdapter. Its state is split between
 * fields saved in the instance-state bundle, values kept in shared preferences, and the two bound
 * services. Those services are reachable only between their onServiceConnected callbacks and
 * onStop.
 */
public class Audio289629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean isFirstRun = true;

    /**
     * These constants are used as context-menu group ids. The item id of each entry carries the
     * playlist index it acts on. The ringtone, notification and alarm values double as permission
     * request codes, so onRequestPermissionsResult can tell which sound type was being set.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD = 11;
    private static final int MENU_ITEM_QUEUE = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_URL = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET_POSITION = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog and onPrepareDialog fills it or
     * starts the work behind it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It differs from the menu constants 1 to
     * 3, which are used as runtime-permission request codes, so onActivityResult cannot confuse
     * the two flows.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means the app-name resource has not been resolved yet. onCreate resolves it once and the
     * share actions reuse it.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Last text pushed into the track-title view, tracked even when the view is missing. It is
     * saved and restored so a recreated activity can show it again, and receivers compare it
     * against the no-track string.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built in place.
     */
    private boolean playlistExpandable;

    /**
     * Current playlist shown in the list. Broadcasts from the playlist manager replace it, and
     * onServiceConnected may swap in the service's own instance when both match.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshAdapter or service connection starts playback from index 0.
     * onCreate resets it to false.
     */
    private boolean pendingPlaybackSync;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheLoader cacheSession;

    private Audio289629.MetadataLoadTask metadataTask;

    /**
     * serviceBound is set only after the connection callback arrives. bindRequested covers the gap
     * between bindService and that callback, so onStop still unbinds a pending binding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tracks the cache-service binding, which is made on every onStart and undone on every onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Service instances taken from the binders. audioService is cleared only in onDestroy, so it
     * can stay non-null after an unbind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private Toast toast = null;
    /**
     * Ringtone flow waiting on a permission step: the sound type constant and the playlist index.
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Switches that decide which context-menu entries are offered and whether the chosen action
     * runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each start/stop cycle registers them once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int rotation = -1;
    /**
     * Records a request to show the refresh action that arrived before the menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item, held only while needRefreshAction is true so the expand and collapse
     * calls have a target.
     */
    private MenuItem refreshMenuItem;
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int swatchColor;

    /**
     * Track-info dialog state. It is copied into and out of the instance-state bundle so an open
     * dialog, its scroll position and its texts survive recreation.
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
     * Item whose info is being fetched. A non-null value restored in onCreate marks a fetch cut
     * short by recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background task filling the track-info dialog; cancelled when the progress dialog is
     * cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track-info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * URI that isNewBadHtml compares against; a live stream with this URI skips the metadata
     * fetch. It is volatile because it may be touched off the main thread, and it is saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Initial values are replaced by applyThemeColors, which onCreate calls before any indicator
     * is drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread.
     * showTrackInfo and onPrepareDialog rely on this for their UI work.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time view on each tick while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick before the time view has been looked up does nothing, not even flipping the
            // flag.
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

    /**
     * Connection to the cache service. The service object is pulled out of the binder's
     * serviceRef, so this works only for binders of the ServiceBinder type.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file name each time the binding
            // is made.
            audioCacheService.setCurrentCacheFile("Audio289629_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheSession is dropped with the binding because it belongs to the service that went
            // away.
            cacheSession = null;
        }
    };

    /**
     * Builds the controls, wires the buttons and list, restores bundle state, then gets a playlist
     * in one of three ways. If the manager is already loading, it waits for that. If the playlist
     * is expandable, it asks the manager to load. Otherwise it builds the playlist directly from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289629_activity_title);
        // The controls layout is inflated into a stub when one is present. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields are checked first because later code also looks these buttons up lazily and
        // keeps what it finds.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter changes do not change the list's own
        // dimensions, so it can skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set is kept.
        if (this.appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // Becomes true when the bundle holds an in-progress track-info item. The playlist load
        // then uses a max age of 0 instead of the usual value.
        boolean restoreTrackInfo = false;
        // Keys here must match those written by onSaveInstanceState, including the "LastBad7Html"
        // spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text so the controls do not come back blank before the
            // service reports again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a sync request never carries over from a previous instance.
        pendingPlaybackSync = false;

        // While the manager is still loading, no new load is started; a PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the playlist.
        if (Audio289629_PlaylistManager.isLoading(this)) {
            // On recreation the bundle already restored these flags, so they are computed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289629_track_types, R.array.Audio289629_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress is shown through the refresh action, or deferred until the
            // menu exists.
            if (Audio289629_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289629_track_types, R.array.Audio289629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // While a track-info dialog is shown or being restored, 0 is passed; otherwise
                // 86400000 (24 hours in milliseconds). Example: a fresh launch passes 86400000,
                // while a rotation during a track-info fetch passes 0.
                long maxAge = (!showingTrackInfo && !restoreTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289629/playlist_772900_703316_289629";
                expander = expander.withResources(this, R.array.Audio289629_track_files, R.array.Audio289629_track_titles,
                        R.array.Audio289629_track_descriptions, R.array.Audio289629_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is captured once per create; it stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme, since no swatch color is
        // known yet.
        applyThemeColors(-1);
    }

    /**
     * Class names of parent screens, read from a resource array, for the base activity's
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289629_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent is reachable under the "material" setting.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called with toolbar swatch colors. A first color of -1 leaves the controls background
     * unchanged. The second color becomes the text and icon color, and -1 there falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColor2) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(swatchColor2);
    }

    /**
     * Works out activeColor from the given color or from the toolbar theme, then inactiveColor
     * from the theme based on activeColor. It tints play, pause, prev, next, the title and both
     * times with the active color. Shuffle and repeat get the inactive color until their
     * indicators are updated.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        } else {
            this.activeColor = textColor;
        }

        // Inactive starts equal to active, so it stays usable when the theme attribute resolves to
        // 0.
        inactiveColor = this.activeColor;
        int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleId), this.activeColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle and repeat start inactive. updateShuffleIndicator and updateRepeatIndicator
            // raise them to the active color when a mode is on.
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Each start binds the playback service (unless already bound or pending), binds the cache
     * service, registers the three receivers, and pushes current player state into the controls.
     * onStop reverses every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The start action with player type 0 is the bind intent. Flag 1 is
            // Context.BIND_AUTO_CREATE, so binding also creates the service if needed.
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        // Bound on every start with no guard, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Player broadcasts go to AudioServiceReceiver, which acts only while this screen's
        // playlist is the one the service is playing.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist-manager results (loaded, not loaded, saved, expanded, error) drive playlist
        // replacement and the refresh action.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // At this point the service is usually not connected yet, so this mostly disables the seek
        // bar; onServiceConnected calls it again once the service is available.
        bindPlayerState();
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons from the service. Everything is enabled
     * only when the service is connected and playing this screen's playlist. It is called on
     * start, on connect, on Playing broadcasts, after a loaded playlist and from playTrackAt.
     */
    private void bindPlayerState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        final SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            // With no service or a different playlist in the service, the seek bar is only
            // disabled; the time texts keep their last values.
            if (this.audioService != null && this.isPlaylistActive()) {
                seekBar.setEnabled(true);

                // With no track loaded the bar just resets to 0, and the title and times are left
                // alone.
                boolean playingOrPaused = this.audioService.hasTrack();
                if (playingOrPaused) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is read from the service only when no title view is cached. onStop
                    // and playTrackAt clear that field to force a fresh read.
                    if (this.trackTitleView == null) {
                        String playerTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitleText(playerTitle);
                    }

                    // -1 means the position is unknown, so the bar and time fall back to 0 and
                    // "0:00".
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; the runnable re-posts itself only
                    // while the service is playing.
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when this playlist is active. For an inactive
                // playlist the drag just updates the elapsed-time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio289629.this.audioService != null) {
                            if (Audio289629.this.isPlaylistActive()) {
                                Audio289629.this.audioService.seekTo(progress);
                            }
                            Audio289629.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // Called last, after the bar is set up, so the buttons match the service's current
                // playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returning from the write-settings screen resumes a pending sound request with the
     * storage-permission step. If the setting is still not granted, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves list position and playback state on every pause so a later refreshAdapter can scroll
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tear-down order: save an expandable playlist unless a save is running, cancel the metadata
     * task, unbind the player, stop blinking, unbind the cache, unregister receivers, drop cached
     * views, collapse the refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio289629_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        Audio289629.MetadataLoadTask task = this.metadataTask;
        if (task != null) {
            task.cancel(true);
            this.metadataTask = null;
        }

        // Unbinding also covers a request that has not yet connected. Both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Blinking may have left the time view hidden, so it is made visible again before the
        // screen stops.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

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

        // Cleared so bindPlayerState and setTrackTitleText look up the views again after restart.
        trackTitleView = null;
        seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * Cancels any running track-info task and drops the service reference, so late callbacks find
     * nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Only for expandable playlists. An EXPANDED status triggers a new expansion and SAVED a load
     * with an 86400000 max age. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio289629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row and the playlist's playback state and current index in
     * the activity's private preferences. refreshAdapter reads "listIndex" back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible, for example an empty list) is stored as 0 so scrolling
            // back stays in range.
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed after pausing.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate restores. Scroll position is captured from the live dialog view
     * only while the track-info dialog is showing; otherwise the last stored trackInfoScrollY is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    /**
     * The share item is shown as an always-visible action when sharing is enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a deferred
     * showRefreshAction is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
     * Checks the submenu entries that match the saved modes. Shuffle maps SEQUENTIAL to "off" and
     * anything else to "on", and repeat falls back to "off" for unlisted values.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId =   R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Any item left as not handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first, so the list scrolls back there once the expanded
            // playlist arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.startPlaylistExpand();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            // Repeat choices need a loaded playlist; without one the item is passed to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing title plus the item URI for remote
            // items. Otherwise it uses the current playlist item through buildNowPlayingText, and
            // with neither it falls back to the app name. Example: title "Song" with remote URI u
            // gives the listening-to string for "Song", then a space, then u.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The service's placeholder no-track text is not shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String siteLink = currentItem.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + siteLink;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service's own class using the service's stop
            // action.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text from a playlist item: the title, then artist, album and year in
     * parentheses, comma-separated and skipping empty parts, then the URI for remote items.
     * Example: title "Song", artist "A", no album, year "1999", remote URI u gives "Song (A, 1999)
     * u". Without a title only the URI is used. The result is wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        String trackTitle;
        boolean addArtistAndAlbum;
        boolean hasTrackTitle = currentItem != null && (trackTitle = currentItem.title) != null && trackTitle.length() > 0;
        if (hasTrackTitle) {
            nowPlayingText = currentItem.title;
            String trackArtist = currentItem.artist;
            String trackAlbum = currentItem.album;
            String trackYear = currentItem.year;
            addArtistAndAlbum = trackArtist != null && trackArtist.length() > 0;
            boolean addArtist = addArtistAndAlbum;
            addArtistAndAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean addAlbum = addArtistAndAlbum;
            addArtistAndAlbum = trackYear != null && trackYear.length() > 0;
            boolean addYear = addArtistAndAlbum;
            if (addArtist || addAlbum || addYear) {
                nowPlayingText = nowPlayingText + " (";
                if (addArtist) {
                    nowPlayingText = nowPlayingText + trackArtist;
                    if (addAlbum) {
                        nowPlayingText = nowPlayingText + ", " + trackAlbum;
                    }
                    if (addYear) {
                        nowPlayingText = nowPlayingText + ", " + trackYear;
                    }
                } else if (addAlbum) {
                    nowPlayingText = nowPlayingText + trackAlbum;
                    if (addYear) {
                        nowPlayingText = nowPlayingText + ", " + trackYear;
                    }
                } else if (addYear) {
                    nowPlayingText = nowPlayingText + trackYear;
                }

                nowPlayingText = nowPlayingText + ")";
            }

            if (currentItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + currentItem.uri;
            }
        } else if (currentItem != null) {
            // Title-less items fall back to the bare URI; with no URI the inner text stays empty.
            if (currentItem.uri != null && currentItem.uri.length() > 0) {
                nowPlayingText = currentItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The playlist is handed over through the manager's static slot, and the SAVE intent only
     * names the file. setCurrentPlaylist must happen before startService so the manager sees the
     * right list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.SAVE", null, this, Audio289629_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289629_playlist.json");
        Audio289629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and cancels any deferred request, so a later menu
     * build will not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It restores the saved
     * scroll row, then, if a sync was requested, starts playback from index 0 when appropriate.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289629);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                // Playback restarts at index 0 only when the service is stopped, or paused on a
                // different playlist; a service paused on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }

                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as set in
     * onCreateItemContextMenu. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int audioItemIndex = item.getItemId();
        if (audioItemIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case MENU_ITEM_PLAY:
                    playTrackAt(audioItemIndex);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_PLAY_URL:
                    playTrackAt(audioItemIndex);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                // Sound setting needs write-settings access first, then storage permission, then
                // setAsSound; each missing step stores the request as pending and resumes it from
                // its callback.
                case MENU_ITEM_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(MENU_ITEM_RINGTONE, audioItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_ITEM_RINGTONE, audioItemIndex);
                        }
                    }
                    break;
                case MENU_ITEM_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(MENU_ITEM_NOTIFICATION, audioItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION, audioItemIndex);
                        }
                    }
                    break;
                case MENU_ITEM_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(MENU_ITEM_ALARM, audioItemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_ITEM_ALARM, audioItemIndex);
                        }
                    }
                    break;
                // Shares text for the chosen row, falling back to the app name if the built text
                // is empty; missing item or playlist shows an error toast instead.
                case MENU_ITEM_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(audioItemIndex);
                            if (item2 != null) {
                                String nowPlayingText = buildNowPlayingText(item2);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch for gettingTrackInfoItem.
                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(audioItemIndex);
                        if (item3 != null) {
                            boolean isMetadataHtml = item3.type.isLiveStream();
                            gettingTrackInfoItem = item3;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads only downloadable, non-live items. With the cache service bound it is
                // called directly; otherwise a DOWNLOAD intent starts the service. The third
                // argument and the AUTOPLAY extra are true here and false for QUEUE.
                case MENU_ITEM_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem item4 = playlist.getItem(audioItemIndex);
                        if (item4 != null) {
                            boolean isLink = item4.isDownloadable();
                            if (isLink && !item4.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item4.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item4.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_ITEM_QUEUE:
                    if (playlist != null) {
                        final AudioItem item4 = playlist.getItem(audioItemIndex);
                        if (item4 != null) {
                            boolean isLink = item4.isDownloadable();
                            if (isLink && !item4.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item4.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item4.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_ITEM_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item4 = playlist.getItem(audioItemIndex);
                        if (item4 != null) {
                            audioCacheService.cancelDownload(item4.uri);
                        }
                    }
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; other rows are ignored.
                case MENU_ITEM_PAUSE:
                    if (audioService != null && this.playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent  = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_ITEM_STOP:
                    if (audioService != null && this.playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track of the active playlist it seeks to 0 and also clears the
                // cached progress. For any other row it only clears cached progress, which needs
                // the cache service. The list is redrawn only if something changed.
                case MENU_ITEM_RESET_POSITION:
                    if (audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(audioItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(audioItemIndex);
                                audioCacheService.setProgress(fromUri, 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(audioItemIndex);
                                audioCacheService.setProgress(fromUri, 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                case MENU_ITEM_DELETE:
                    if (playlist != null) {
                        final AudioItem item4 = playlist.getItem(audioItemIndex);
                        if (item4 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item4.uri);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item4.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the row context menu only for a valid index. Each entry uses the action constant as
     * group and the row index as item id. Track info is offered only when the item exists;
     * ringtone also requires isPhoneIdle.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem menuItem = playlist.getItem(menuIndex);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, menuIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(MENU_ITEM_RINGTONE, menuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when the service is connected and its playlist matches the one shown here.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean and;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            and = Settings.System.canWrite(this);
        } else {
            and = true;
        }

        return and;
    }

    /**
     * True when no telephony manager is returned or the device reports a phone type other than
     * none.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then asks the user to confirm. OK opens the system
     * write-settings screen for this package, and the answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel, the negative button and dismissal all clear the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                            startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio289629.this.pendingRequestCode = -1;
                    Audio289629.this.pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Stores the request as pending, then goes one of three ways: with storage permission it sets
     * the sound and clears the pending state. When a rationale is due it asks through a dialog
     * first. Otherwise it requests the permission directly. The permission request code is the
     * sound-type constant so the result can be mapped back.
     */
    private void requestStoragePermissionAndSave(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode holds the sound-type constant stored just
                                    // above.
                                    ActivityCompat.requestPermissions(Audio289629.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // The result arrives in onRequestPermissionsResult, which uses pendingItemIndex
                // because the callback carries no row index.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case MENU_ITEM_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Pending state is cleared only on the granted path; the other paths keep it for their
            // callbacks.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and sets it for the pending row when permission
     * was granted. The pending state is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Transport clicks. Play hands the playlist to the service and starts at its current index.
     * Prev and next go through the service when this playlist is active; otherwise they move the
     * local cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows pause and hides play only when playing and this playlist is active; otherwise the
     * reverse. Exactly one of the two found buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldPlay = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so saved state and the no-track checks
     * still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the row, then plays it through the service if both the adapter item and the service
     * exist; otherwise only the selection changes. The title view is cleared so the next state
     * sync rereads the title. Then it binds if not yet bound, or syncs the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Assumes recyclerView was set in onCreate; the item comes from the adapter, not directly
        // from the playlist.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                // When not bound, the play intent itself is reused to bind, and onServiceConnected
                // will sync the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlayerState();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int menuIndex) {
        if (menuIndex >= 0) {
            this.playTrackAt(menuIndex);
            getEventPrefix();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect: keep the service, sync the controls, blink if paused on this playlist, reconcile
     * playlists, run any pending playback sync, and refresh the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            bindPlayerState();

            // A paused active playlist starts the blinking elapsed time right away, since no
            // Paused broadcast may follow.
            if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist simply receives ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean playlistMatch = playlist.matches(servicePlaylist);
                    if (playlistMatch) {
                        // When the lists match, the activity adopts the service's instance, so
                        // later changes on either side affect the same object. A non-matching
                        // service playlist is left untouched.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Refreshes the seek bar and elapsed time once a second. It stops rescheduling when the
     * service is not playing; bindPlayerState starts it again. An unknown position (-1) shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (Audio289629.this.seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio289629.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sequential resets the icon and uses the inactive tint. Shuffle only switches to the active
     * tint and keeps whatever drawable is set. Other values are treated as sequential.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * plain icon active; other values are treated as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlight = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(highlight);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator and stores
     * the mode name under "REPEAT_MODE". Menu choices pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant. The playlist, service and OFF fallbacks are reached only
     * if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeText = preferences.getString("REPEAT_MODE", defaultValue);
            mode = Playlist.RepeatMode.valueOf(modeText);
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

    /**
     * Sets shuffle on the local playlist and reshuffles it when turning shuffle on. The service's
     * playlist gets the same mode, but it is shuffled only if its order differs from the local
     * one, so a list shared after onServiceConnected is not shuffled twice. The mode is stored
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }

        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !playlist2.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    playlist2.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor2 = preferences.edit();
            if (editor2 != null) {
                editor2.putString("PLAYLIST_MODE", shuffleMode.name());
                editor2.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup as getRepeatMode: stored name under "PLAYLIST_MODE" defaulting to SEQUENTIAL,
     * with valueOf throwing on unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeText = preferences.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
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

    // Hands the given playlist to the audio service, keeping the service's current track selected when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist. With no service playlist the
        // new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service holds a different list than the screen's current one, the new
                // list must match it, or the method returns without handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the service's
                    // current item. Otherwise the new list is searched by item, then by URI.
                    // Example: current item at URI u is row 3 in the new list, so index 3 is
                    // selected; if it is found nowhere, index stays -1 and nothing is selected.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the UI reflects what is
                // already playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the URI is null or empty; otherwise checks the
     * file at the path the service gives.
     */
    private boolean cachedFileExists(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getFilePath(fromUri)).exists();
    }

    /**
     * The progress dialog is cancellable; cancelling stops the fetch and removes the dialog so the
     * next showDialog builds a fresh one. The info dialog's view is kept in trackInfoView for
     * filling and for saving scroll position, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog ourDialog = new ProgressDialog(this);
                ourDialog.setMessage(getString(R.string.getting_track_info));
                ourDialog.setIndeterminate(true);
                ourDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task exists; with no task the dialog is simply
                        // dismissed.
                        if (Audio289629.this.trackInfoTask != null) {
                            Audio289629.this.trackInfoTask.cancel(true);
                            Audio289629.this.trackInfoTask = null;
                            Audio289629.this.gettingTrackInfoItem = null;
                            Audio289629.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = ourDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder ourAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio289629.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio289629.this.showingTrackInfo = false;
                            }
                        });
                dialog = ourAlertDialog.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, line and text when the value
     * is empty. For the progress dialog, picks a fetch task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows: the stored title, or a "no title" text when empty.
                TextView ourTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (ourTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        ourTextView.setText(trackInfoTitle);
                    } else {
                        ourTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View ourHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View ourLineView = trackInfoView.findViewById(R.id.artist_line);
                ourTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.VISIBLE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setText(trackInfoArtist);
                        ourTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.GONE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.GONE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setVisibility(View.GONE);
                    }
                }

                ourHeadingView = trackInfoView.findViewById(R.id.album_heading);
                ourLineView = trackInfoView.findViewById(R.id.album_line);
                ourTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.VISIBLE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setText(trackInfoAlbum);
                        ourTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.GONE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.GONE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setVisibility(View.GONE);
                    }
                }

                ourHeadingView = trackInfoView.findViewById(R.id.year_heading);
                ourLineView = trackInfoView.findViewById(R.id.year_line);
                ourTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.VISIBLE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setText(trackInfoYear);
                        ourTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.GONE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.GONE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setVisibility(View.GONE);
                    }
                }

                ourHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ourLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                ourTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.VISIBLE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setText(trackInfoShoutcast);
                        ourTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.GONE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.GONE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setVisibility(View.GONE);
                    }
                }

                ourHeadingView = trackInfoView.findViewById(R.id.description_heading);
                ourLineView = trackInfoView.findViewById(R.id.description_line);
                ourTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.VISIBLE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setText(trackInfoDescription);
                        ourTextView.setVisibility(View.VISIBLE);

                        final ScrollView ourScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (ourScrollView != null) {
                            // Posted so the scroll happens after layout; scrolling before layout
                            // would have no content height to scroll within.
                            ourScrollView.post(new Runnable(){
                                @Override
                                public void run(){
                                    ourScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (ourHeadingView != null) {
                        ourHeadingView.setVisibility(View.GONE);
                    }
                    if (ourLineView != null) {
                        ourLineView.setVisibility(View.GONE);
                    }
                    if (ourTextView != null) {
                        ourTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
                // case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        AudioItemCallback metadataCallback = new AudioItemCallback(this, item);
                        MetadataTask task = new MetadataTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items read tags from an asset descriptor or from the file URI;
                    // results come back through Audio289629TrackInfoListener.
                    gettingTrackInfoItem = item;
                    TrackInfoCallback trackInfoCallback = new Audio289629TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + item.uri;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to fetch, an error toast is posted.
                if (handler != null) {
                    handler.post(new ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String audioUrl) {
        return audioUrl != null && !audioUrl.equals(lastBadHtml);
    }

    /**
     * Clears the task state at once, then on the handler removes the progress dialog, builds the
     * dialog texts and shows the info dialog. For live streams with metadata, the stream's song
     * title is appended after two line breaks and the stats fill the server section.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Compared by reference, so only the exact object returned by
                    // TrackMetadata.empty() counts as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                            (metadata.online != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden for items shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Audio289629.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with
     * current conditions. It clears download flags for missing or disallowed files, starts queued
     * downloads, and marks the current track's play state. Its result reports whether any record
     * changed.
     */
    final class MetadataLoadTask extends AsyncTask {
        Audio289629 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean best;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheWhenOnWiFi = NetworkState.isCacheAllowed();
                boolean downloadWhenOnWiFi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as
                    // "current"; currentTrack is only used together with playlistsMatch.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int max = activity.playlist.size();
                    best = false;
                    // Cancellation is checked once per item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A "downloaded" record is cleared when caching is not allowed or
                                // the file no longer exists at the cache path.
                                if (cacheItem.downloaded && !(cacheWhenOnWiFi && activity.cachedFileExists(fromUri))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    best = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading (without autoplay) only when
                                // downloading is allowed and the item is a downloadable, non-live
                                // track.
                                if (downloadWhenOnWiFi && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !currentTrack)) {
                                    // A playing or streaming mark left on any item that is not the
                                    // current track of the active playlist is reset to stopped.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    best = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no change when stopped.
                            if (playlistsMatch && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        best = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        best = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    best = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file check runs.
                    int max = activity.playlist.size();
                    best = false;
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(cacheWhenOnWiFi && activity.cachedFileExists(fromUri))) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                best = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                best = false;
            }

            return new Boolean(best);
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean allSucceeded = (Boolean) result;

            if (!isCancelled() && allSucceeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs an empty playlist shell with the saved modes in the manager's static slot, then
     * asks the manager to expand it from the resource arrays and save the result to the playlist
     * file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast. The refresh action is
     * shown meanwhile.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289629_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289629/playlist_772900_703316_289629";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        Playlist emptyPlaylist = expander.build();
        Audio289629_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289629_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289629_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289629_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289629_track_types);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289629_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.showRefreshAction();
    }

    /**
     * The manager loads the saved playlist file if it is no older than maxAgeMillis.
     * PLAYLIST_NOT_LOADED leads to an expansion in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.LOAD", null, this, Audio289629_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289629_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, so callers must switch on which; back-dismissal goes to the
     * cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * One toast is reused, so quick repeated mode changes replace the text rather than queueing
     * toasts.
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
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and, for ringtones only, isPhoneIdle. It then starts SetRingtoneService with the item,
     * folder and type. Each failed check shows its own toast.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    boolean isDownload = item.type.isLiveStream();
                    if (isDownload) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneIdle = isPhoneIdle();
                        if (!isPhoneIdle && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio289629.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    /**
     * Applies playback-service broadcasts to the controls, but only while the service plays this
     * screen's playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    int playerType = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title, shows pause, stops blinking and resets
                        // progress to zero before duration is known.
                        case Preparing:
                            if (audioService != null) {
                                String playerTitle = audioService.getNowPlayingText();
                                Audio289629.this.setTrackTitleText(playerTitle);
                            }

                            Audio289629.this.updatePlayPauseButtons(true);
                            if (Audio289629.this.blinkTimer != null && Audio289629.this.currentTimeView != null) {
                                Audio289629.this.blinkTimer.stop();
                                Audio289629.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing re-syncs everything from the service, which also restarts the
                        // progress loop.
                        case Playing:
                            bindPlayerState();

                            updatePlayPauseButtons(true);
                            if (Audio289629.this.blinkTimer != null && Audio289629.this.currentTimeView != null) {
                                Audio289629.this.blinkTimer.stop();
                                Audio289629.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused blinks the elapsed time until playing, preparing or stopping
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (Audio289629.this.blinkTimer != null) {
                                Audio289629.this.blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar and time and shows play. It blanks the title
                        // unless the no-track text is already shown.
                        case Stopped:
                            if (Audio289629.this.seekBar == null) {
                                Audio289629.this.seekBar = (SeekBar) Audio289629.this.findViewById(R.id.seekbar);
                            }
                            if (Audio289629.this.seekBar != null) {
                                Audio289629.this.seekBar.setProgress(0);
                            }

                            Audio289629.this.setCurrentTimeText("0:00");
                            Audio289629.this.updatePlayPauseButtons(false);
                            if (Audio289629.this.blinkTimer != null && Audio289629.this.currentTimeView != null) {
                                Audio289629.this.blinkTimer.stop();
                                Audio289629.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio289629.this.statusText != null && !Audio289629.this.statusText.equals(getString(R.string.no_track))) {
                                Audio289629.this.setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row states follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates reach the bar only when it is cached; otherwise they are
                    // dropped.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        Audio289629.this.setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. While stopped, a real title is
                    // blanked unless the no-track string is already showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitleText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches currently take
     * no action.
     */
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
     * Handles manager results. Loaded or expanded playlists replace the current one with the saved
     * modes, go to the service, redraw the list and indicators, and may be re-handed to the
     * service. Not-loaded triggers an expansion, and an expansion error collapses the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncPlaybackIfNeeded = true;
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Re-handing is skipped when there is no service, or when the service already
                // holds a different non-null playlist. Example: the service plays a list that does
                // not match this one, so the new list is shown but the service keeps playing its
                // own.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncPlaybackIfNeeded = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new list is read from the manager's static slot, not from the broadcast.
                Playlist newPlaylist = Audio289629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once, which also hands it to the
                    // manager's static slot.
                    savePlaylist();

                    if (syncPlaybackIfNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are re-synced, and a paused active playlist resumes blinking as
                    // onServiceConnected would.
                    bindPlayerState();

                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt by expansion.
                startPlaylistExpand();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a loaded list; no save is needed because the expand
                // request asked for saving after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncPlaybackIfNeeded = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio289629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncPlaybackIfNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh action is collapsed even when no playlist came back.
                hideRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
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
     * Receiver for cache-service broadcasts; it ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
