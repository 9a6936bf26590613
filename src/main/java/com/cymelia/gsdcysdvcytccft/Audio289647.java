/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a second binding to AudioCacheService for per-track download state. The playlist is either
 * built straight from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Audio289647_PlaylistManager service; each result comes back as a broadcast to
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the audio service. Shuffle
 * and repeat modes are kept in SharedPreferences and copied into the playlist, the service and the
 * indicator buttons. Bindings and receivers are set up in onStart and torn down in onStop, and
 * views are looked up again lazily after that. Setting a track as a ringtone, notification or
 * alarm sound first needs the write-settings permission and then storage permission, with
 * pendingRequestCode and pendingTrackIndex carried across each asynchronous step.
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

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist that is played by a bound AudioService.
 * Supports shuffle and repeat modes, setting a track as ringtone, notification or
 * alarm sound, sharing and track info dialogs.
 */
public class Audio289647 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * SharedPreferences file holding only the repeat and shuffle modes under the two keys below.
     * The list scroll position and playback state go to the activity's own
     * getPreferences(MODE_PRIVATE) file instead, so the two stores must not be mixed up when
     * adding new settings.
     */
    private static final String PREFERENCES_FILENAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog by switching on them, so any new dialog needs an id distinct from these two.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    static private boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;

    /**
     * Updated by setTrackTitle even when the title view is missing, then saved as "StatusText" and
     * written back to the view in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;                  // Currently shown in track title control

    // Audio service
    private AudioService audioService;
    /**
     * Created and registered in onStart only when null, then unregistered and set back to null in
     * onStop, so each start/stop pair registers exactly once; the ringtone and playlist receivers
     * below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;       // Receive broadcasts from AudioService

    // Cache service
    private boolean cacheBound;
    /**
     * Set once the cache binding connects. While it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent, and cancel and rewind-progress
     * actions do nothing.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;               // Receive broadcasts from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;       // From playlist manager service
    /**
     * Background cache reconciliation run; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheTask;

    /**
     * Inflated when the track info dialog is first created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position, so both must cope with it being null before
     * that.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved only while the dialog is showing and reapplied
     * by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Track info strings are filled by setTrackInfo and saved in the instance state, so the dialog
     * can be redrawn with the same text after a configuration change without repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as "GettingTrackInfo" so a recreated
     * activity can resume the lookup.
     */
    AudioItem pendingItem;

    /**
     * Running info lookup (metadata, asset or file task). The progress dialog's cancel listener
     * and onDestroy cancel it; showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string MetadataTask passed to onError with code -1 or -3. isNewHtml compares
     * stream uris with it and skips a new lookup on an exact match; volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    // This playlist contents are loaded dynamically (sometimes called a "managed playlist")
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateTrackList starts track 0 and then clears it;
     * onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Set true while the framework retains state across a configuration change and reset in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Protected so subclasses can reach the list; the adapter on it is always a PlaylistAdapter,
     * which several methods cast to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the menu exists or when the playlist is not expandable;
     * startRefreshing and stopRefreshing expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Activity's playlist. When the service already holds a matching list, the service's instance
     * replaces this one so both share the same current index and state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheSession;

    // Views in control area
    private PlayerType playerType = PlayerType.STREAM; // Preferred audio source
    /**
     * Views in the control bar are found lazily and cached; onStop clears seekBar and
     * trackTitleText so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been resolved yet; onCreate resolves it once and the
     * share actions use it as the last-resort text.
     */
    int appNameResId = -1;
    /**
     * Sound action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound,
     * -1 none. It doubles as the request code given to requestPermissions, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingRequestCode = -1;        // When waiting for permission to complete action
    /**
     * Playlist index of the track that the pending sound action applies to, or -1 when nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;         // When waiting for permission to complete action
    /**
     * One Toast is reused by showToast so a new mode message replaces the old one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors in onCreate and onToolbarSwatchReady replace it.
     * Active controls and "on" indicators are tinted with it.
     */
    private int toolbarTextColor = -536870913;  // Color of controls under toolbar
    /**
     * Tint for the shuffle and repeat indicators in their "off" state, derived from the text color
     * by applyThemeColors.
     */
    private int controlTint = -536870913;       // Tint of shuffle and repeat indicators when off
    /**
     * serviceBound is true only between connection and disconnect or unbind; bindRequested marks a
     * bindService call still waiting. Together they stop onStart from binding twice and tell
     * onStop when unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Sound as notification, ringtone, or alarm sound
    private boolean ringtoneEnabled = true;         // Menu to set as ringtone
    /**
     * These flags gate both which context menu entries are added and whether onContextItemSelected
     * acts on the matching group.
     */
    private boolean notificationEnabled = true;     // Menu to set as notification sound
    private boolean alarmEnabled = true;            // Menu to set as alarm sound
    private boolean shareContextEnabled = true;     // Menu to share this item
    private boolean shareMenuEnabled = true;        // Whether to show the share menu item

    // Blinking time indicator
    private boolean blinkOn = false;

    /**
     * Created with the activity on its thread; used to post dialog changes so they run after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    // Screen orientation
    private int displayRotation = -1;

    /**
     * Player binding: once connected, the service's playlist and the activity's are reconciled,
     * the seek bar and play/pause buttons refreshed and the mode indicators redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef, so the binder must be a
            // ServiceBinder; any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service keeps the current time text steady instead of blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            // Three cases: the service holds a non-empty list that matches, so the activity adopts
            // the service's instance; the service's list is empty or null, so the activity's list
            // is handed over; or the service plays a different list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance lets the activity's list show the
                        // service's current index and playback state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that completed before the service connected starts the first track
                // now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn last because getRepeatMode and getShuffleMode may consult the
            // service when no preferences are available.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding: on connect it points the service at this screen's own cache file; on
     * disconnect it also drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289647_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Timer used to blink the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; blinkOn starts false,
            // so the first tick hides the text and the second shows it again.
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling one-second tick that keeps the seek bar and time text in step with
        // playback; the chain ends on the first tick after playback stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Only reposted while playing; updateSeekBar restarts the chain when playback
                    // resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the uri for
     * remote items and wraps the result in the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);

            // With a title, the bracket is added only when at least one of artist, album or year
            // is non-empty; without a title the uri alone is used, and with neither the text stays
            // empty.
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                }
                // Remote items also show their uri after the title so the shared text names the
                // source; example "Song (A) http-style uri" separated by one space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The collected text is always passed through listening_to, even when it is empty, so the
        // result carries that string's fixed wording.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Builds the screen, restores saved state, then either builds the playlist at once from
     * resources or asks the playlist manager service to load it. The bindings and receivers are
     * set up later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289647_activity_title);

        // The control bar is inflated from a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get buttons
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
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full layout when only row contents change, which
        // the many notifyDataSetChanged calls rely on.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean handlePendingAction;
        // Restoring from a saved bundle: handlePendingAction is true when a track info lookup or
        // dialog was in progress, which forces a fresh playlist read below instead of a cached
        // one.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key must match the one written in onSaveInstanceState, including its exact spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            handlePendingAction = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last shown title immediately, before the service connects and sends its
            // own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored flags let onCreateOptionsMenu restart the refresh animation and keep the
            // refresh item after a configuration change.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            handlePendingAction = false;
        }

        // Get audio list
        refreshPending = false;
        // When the manager is not already loading, the playlist source is decided here; otherwise
        // a load is under way and its result will arrive through PlaylistManagerReceiver once
        // onStart registers it.
        if (!Audio289647_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289647_track_types,
                    R.array.Audio289647_track_files);

            // Expandable playlists are read from the manager's saved file; an older file or a
            // missing one leads to PLAYLIST_NOT_LOADED and then expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when track info was being shown or fetched, 0 is passed
                // instead.
                long maxAgeMillis = !showingTrackInfo && !handlePendingAction ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown right away, with the stored shuffle and repeat modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289647/playlist_772900_703316_289647";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio289647_track_files,
                        R.array.Audio289647_track_titles,
                        R.array.Audio289647_track_descriptions,
                        R.array.Audio289647_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // The built list is kept as the activity's playlist; the service only receives it
                // on connection or when a track is played.
                playlist = resourceExpander.build();
                updateTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored bundle already carried the
            // flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289647_track_types,
                        R.array.Audio289647_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, or records it in
            // refreshAnimating if the menu is not created yet.
            if (Audio289647_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume controls should change this activity's stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add a banner ad
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case the rotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme colors to the controls
        applyThemeColors(-1);
    }

    /**
     * Reads the preferred player type, binds to both services and registers the three receivers;
     * everything done here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read default player mode from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service to get state updates
        if (!serviceBound && !bindRequested) {
            // Marked before the connection arrives so a second onStart or playTrackAt does not
            // bind again, and so onStop still unbinds a binding that never connected.
            bindRequested = true;
            Intent playerIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                    AudioService.class);
            // The start action and player type extra travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            playerIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it
        // unconditionally, keeping the pair balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Handle when player sends broadcasts with state updates
        if (audioServiceReceiver == null) {
            // Player broadcasts: state changes, now-playing text, position, track change and
            // errors; AudioServiceReceiver ignores them unless the service plays this screen's
            // list.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The null check after creation only guards registerReceiver; a newly constructed
            // receiver is never null.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Handle broadcasts
        if (ringtoneReceiver == null) {
            // Completion and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Handle broadcasts
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from this screen's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update controls
        updateSeekBar();
    }

    /**
     * Handles clicks on the player controls and the shuffle and repeat indicators by
     * sending the matching action to the audio service or changing the playlist mode.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Dispatches the control bar buttons: play, pause and stop go to the service as intents;
        // prev and next go to the service only when it plays this list, otherwise they move the
        // local cursor.
        int id;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this activity's list and starts at its current
                    // index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing another list, prev only moves this list's current
                // index and redraws the rows; no sound starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL lets the playlist tell a user skip from a track ending on its
                        // own.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
                // time.
                repeatMode = getRepeatMode();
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Ignore invalid positions
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu: the group id names the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with a phone radio, as reported by isPhone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context item by group id; the item id is the playlist index the action applies to.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 is not a track index, so the framework handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound actions first need the write-settings permission. When it is present,
                    // the flow continues at the storage-permission step; otherwise the user is
                    // sent to the system screen and onActivityResult continues later.
                    if (canWriteSettings()) {
                        requestPermissionForAction(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForAction(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForAction(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    Intent shareIntent;
                    // Share builds the text from the chosen row. The empty-text fallback names the
                    // app instead.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The chosen item is stored in pendingItem before showing the progress dialog, because
            // onPrepareDialog reads it there to start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Groups 11 to 19 act on the row's cached download and playback: download with
            // autoplay, download only, cancel, play, pause, stop, rewind and delete.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be cached.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent starts it with the uri and the autoplay flag.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as group 11 but with autoplay off in both the direct call and the intent.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; with no binding nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds this list and the row is its current track;
            // otherwise the choice is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: the current track is sought to 0 and its saved cache progress cleared; for
            // any other row only the saved progress is cleared, which needs the cache service. The
            // rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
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
            // Delete removes the item's cached copy through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, including the sound and share groups when their
        // flags are off and nothing was done.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289647_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether a parent screen can be reached for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentReachable = false;
        parentReachable = parentChecker.isReachable(this, "material");
        return parentReachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String [] parentClassNames = null;
        // Class names of the parent screens come from the activity_000_classes resource array.
        parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. With the permission now granted, the stored action moves on to the
     * storage-permission step; without it the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; an action cleared in between is not resumed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionForAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list scroll position and playback state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * After a stop and restart, an expandable playlist is brought up to date: re-expanded if the
     * manager last expanded it, or reloaded from its saved file with the 24-hour limit if it was
     * last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289647_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag set while the framework keeps state across a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate; the track info strings are always saved so a reopened
     * dialog shows the same text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is saved; without one the key is absent and onCreate reads null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Releases everything onStart acquired, in the reverse direction: playlist save, background
     * task, both bindings, the three receivers and the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist to file for later retrieval
        if (playlistExpandable) {
            // An expandable playlist is saved on each stop unless the manager is already saving,
            // which avoids two saves racing on the same file.
            if (!Audio289647_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind still pending, since bindRequested is set before the
            // connection arrives.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Stop listening for broadcasts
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

        // Cleared so the next start looks the views up again through setTrackTitle and
        // updateSeekBar.
        trackTitleText = null;
        seekBar = null;

        // Collapses the refresh action and clears refreshAnimating.
        stopRefreshing();
    }

    /**
     * -1 as background means no swatch color; only the text colors are then updated.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is always applied; applyThemeColors treats -1 as "use the toolbar theme".
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the two managed dialogs; the framework reuses each one until removeDialog drops it,
     * and onPrepareDialog refreshes it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState will
                                // not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // Indeterminate progress while the lookup runs; showTrackInfo removes it when
                // results arrive.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the lookup and drops the dialog so a later request creates
                        // a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills the info dialog from the saved fields, or, for the progress dialog, starts the lookup
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set, which showTrackInfo does
            // before calling showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty; for example an empty
                // artist hides all three artist views.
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
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout has no content height to move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the lookup that matches the item: stream metadata for live streams, asset or
            // file tags otherwise. Each path ends in showTrackInfo.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use MetadataTask unless the uri equals the last failed one, in
                // which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 record the failure; other error codes leave
                                // lastBadHtml unchanged, so the next request tries again.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        // The task is kept in trackInfoTask so the progress dialog can cancel it.
                        MetadataTask shoutcastTask = new MetadataTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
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
                    // Assets are read through an AssetFileDescriptor; the playlist folder prefixes
                    // the path when set. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing or compressed asset, which
                            // lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the lookup state is cleared and the dialog still opens,
                            // showing only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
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
                        // Any other item is treated as a file or url and read by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, such as a progress dialog restored without one, the dialog
                // is removed after this show call finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Inflates the options menu, decides whether share and refresh stay, then lets the base class
     * finish through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        // Create option menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Share is forced onto the toolbar with its icon when enabled, and removed from the
            // menu otherwise.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A dynamically loaded playlist needs a "refresh" menu item
        if (needRefreshAction) {
            // The refresh item is kept for expandable playlists; an animation requested before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // Starts at off so an unknown mode still checks the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles refresh, share, stop and the mode entries; shuffle entries and repeat entries
     * without a playlist also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledAction;

        int id = item.getItemId();

        if (id == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            savePlaylistState();

            // Start background service to refresh the playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handledAction = true;
        } else if (id == R.id.share) {
            String shareText = "";
            AudioItem nowPlayingItem;
            // Sharing prefers what the service is playing. The no_track placeholder text is not
            // shared, and for remote items the uri is appended after a space.
            if (audioService != null && audioService.hasTrack()) {
                // Share the title of the currently playing track
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                    if (!nowPlayingTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                }
                nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                    String url = nowPlayingItem.uri;
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += url;
                }
            } else {
                // With no service track, the text comes from this list's current item.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // Last resort: the app name inside the listening_to string.
            if (shareText.length() == 0) {
                // As a last resort, share the audio source name
                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handledAction = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handledAction = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handledAction = false;  // Also pass to superclass
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handledAction = false;  // Also pass to superclass
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledAction = true;
            } else {
                handledAction = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledAction = true;
            } else {
                handledAction = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handledAction = true;
            } else {
                handledAction = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledAction = true;
        } else {
            handledAction = false;
        }

        if (!handledAction) {
            // Activity didn't handle this action or plans to also handle this action
            handledAction = super.onOptionsItemSelected(item);
        }

        return handledAction;
    }

    /**
     * Select and play the track with the specified item in the current playlist.
     *
     * @param trackIndex Item in the current playlist
     */
    private void playTrackAt(int trackIndex) {
        // Sets the list's current index first so the row highlight moves, then starts the service
        // on that index. The item is fetched from the adapter, so nothing plays before the adapter
        // exists.
        Intent intent;
        AudioItem item = null;
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            // Without a bound service the index still moves but nothing plays.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent carries TRACK_INDEX; the service is given this list just before
                // so the index refers to the right tracks.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clear track title view so it's looked up again
                trackTitleText = null;

                // Bind to service if there's no current connection, else update UI
                if (!serviceBound) {
                    // The same play intent is reused for binding, and bindRequested keeps onStart
                    // from binding again.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when the service holds a list whose tracks match this one; most controls and all
     * player broadcasts check it before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the permission
        // at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    boolean hasCachedFile(String url) {
        // Needs the cache service, a non-empty url and an existing file at the service's path for
        // that url.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the json file; the result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289647_PlaylistManager.class);

        // Expand the playlist from resource array IDs
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander sets only path, source, modes and class name; the resource arrays reach the
        // manager as extras instead.
        expander.path = "Audio289647/playlist_772900_703316_289647";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager reads this template from its static slot, so it must be set before
        // startService.
        Audio289647_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289647_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289647_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289647_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289647_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289647_playlist.json");
        // Saving after expanding is why the EXPANDED handler, unlike the LOADED one, does not call
        // savePlaylist.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when the manager reports success or an expansion error, or in
        // onStop.
        startRefreshing();
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static slot, then the SAVE action names the
        // file to write.
        Intent intent;
        intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.SAVE", null, this,
                Audio289647_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289647_playlist.json");
        Audio289647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise refreshAnimating
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel, and tells them apart by the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second permission step for a sound action: the pending values are stored first because both
     * the rationale dialog and the system prompt answer later; when storage access is already
     * granted, the action runs now and the pending values are cleared.
     */
    private void requestPermissionForAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees an explanation first; OK then
            // requests the permission with pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user and maybe ask for permission
                String rationaleMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code (1 to 3) becomes the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio289647.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining, any other button and cancelling all drop the pending
                                // action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationaleMessage, buttonListener, cancelListener);
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission granted, invoke action
            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // other codes do nothing.
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Don't save permission request data
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: stores the pending action and explains why the system write-settings
     * screen is needed before opening it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this app's own package;
                                // onActivityResult receives request 50 on return.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks storage, index, stream type and device before starting SetRingtoneService with the
     * item, its folder and the sound type; each failed check shows a toast naming the reason.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        // External storage must be mounted; otherwise the message names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // Out-of-range indexes give a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become sounds; a ringtone also needs a phone radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome arrives later as a SetRingtoneService broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Finishes the storage-permission step: a grant for codes 1 to 3 sets the stored track as that
     * sound type; a denial does nothing; other codes go to the base class. The pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handledAction;
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handledAction = true;
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } else {
                    handledAction = true;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handledAction = true;
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }  else {
                    handledAction = true;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handledAction = true;
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } else {
                    handledAction = true;
                }
                break;
            default:
                // Only unknown request codes reach the base class.
                handledAction = false;
                break;
        }
        if (!handledAction) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Don't save permission request data
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops the blink timer and any info lookup, then drops the pending item and the service
     * reference so no callback acts on a destroyed screen.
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
        pendingItem = null;

        // Release the service reference
        audioService = null;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast is given the new text and
     * shown again.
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

    /**
     * Applies a repeat mode everywhere it is held: service, this list, the indicator and the
     * stored preference. message is null when the choice came from the options menu, which shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update service if bound
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Store repeat mode
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getRepeatMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        // Tell user what happened
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference decides, defaulting to OFF; the playlist, the service and OFF are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null) {
            // The stored text must be a RepeatMode constant name, as setRepeatMode writes; any
            // other string makes valueOf throw.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies a shuffle mode to this list, the service's list, the indicator and the stored
     * preference. Choosing SHUFFLE reorders this list at once; SEQUENTIAL here only changes the
     * mode field and reorders nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service playlist if bound
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        // The service's list takes the mode too, but is reshuffled only when its order differs
        // from this list's, so a shared instance already shuffled above is not shuffled twice.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            boolean shufflePlaylist = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    shufflePlaylist = true;
                } else {
                    // Reshuffle only if it differs from the one in this activity
                    shufflePlaylist = !audioServicePlaylist.hasSameOrder(playlist);
                }
            }
            if (shufflePlaylist) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);

        // Store shuffle mode
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Tell user what happened
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null) {
            // Same precedence as getRepeatMode: the stored name, defaulting to SEQUENTIAL, must be
            // a ShuffleMode constant.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * "On" states use the full text color and "off" states the dimmer controlTint; SHUFFLE keeps
     * the current image and only changes the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ImageView holds one color filter, so the second call replaces this one and
                    // ALL_TRACKS ends up tinted with toolbarTextColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Apply the text color to the controls; -1 selects the color of the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // textColor -1 reads the text color from the toolbar theme; if the theme attribute is
        // absent, the previous toolbarTextColor stays.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // controlTint equals the text color unless a toolbar theme supplies an inactive variant.
        controlTint = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarTextColor);
        }
        // Play, pause, prev, next and the time and title texts take the full color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here; updateIndicators applies the tint
        // that matches the current mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTextColor);
        }
    }

    // Returns true if the URL differs from the last one that failed
    private boolean isNewHtml(String html) {
        // Null yields false, so a stream without a uri never starts a lookup; a uri equal to
        // lastBadHtml also yields false.
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * Title example: item title "Radio" and song "Tune" give "Radio", two line separators, then
     * "Tune". Metadata that is null or the TrackMetadata.empty() instance shows only the item
     * title and no Shoutcast block. Artist, album and year are the file's tags in info; without
     * them those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo info) {
        // The platform line separator joins the title lines and the status lines.
        String prefix = System.getProperty("line.separator");
        // The identity check matches only the TrackMetadata.empty() instance itself.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + prefix + prefix + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (any nonzero online value counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // by its own string resource.
            trackInfoShoutcast =
                (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                prefix +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                prefix +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                prefix +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                prefix +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Without file info, artist, album and year become empty strings, which hides their
        // sections.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Common end of every lookup: the task and pending item are dropped at once, and the dialog
     * work is posted so it runs on the handler's thread after the calling callback returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes first, the fields are filled, the
                    // scroll is reset, and showingTrackInfo is set before showDialog because
                    // onPrepareDialog fills the view only when that flag is true.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Handle broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every player broadcast is ignored unless the service is playing this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlaybackState constant; a null or unknown value
                    // makes valueOf throw.
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, swaps to the pause button, blinks the
                        // time and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing re-reads duration and position and restarts the one-second
                            // progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (currentTimeText != null) {
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the time text steady.
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        case Stopped:
                            // Stopped resets progress to 0:00 and shows the play button.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            // Playing and Paused stop the blinking. Preparing and Stopped blink the
                            // time text.
                            startBlinking();
                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Make sure indicator for currently playing item is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so the playing indicator moves.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; when the service is stopped and the
                    // title is not already no_track, the text is blanked to keep the stopped title
                    // empty.
                    if (playText != null && playText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Use empty string to suppress out-of-sync text once stopped
                            playText = "";
                        }
                    } else {
                        playText = getString(R.string.no_track);
                    }
                    setTrackTitle(playText);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // The condition reduces to the ERROR action; the message replaces the title
                    // when present.
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receive messages on completion of SetRingtoneService actions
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

    /**
     * Receive messages on completion of PlaylistManager actions
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the manager's results: LOADED and EXPANDED swap in the new list, NOT_LOADED
            // triggers an expansion, and ERROR with ERROR_EXPANDING stops the refresh animation.
            String action = intent.getAction();
            boolean serviceWasActive;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist updatedPlaylist;

            if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only update the audio service playlist if it has the same tracks as the old playlist
                serviceWasActive = false;
                // The service counts as free when it has no list or its list matches the old one;
                // only then does it get the new list below.
                if (audioService != null) {
                    Playlist serviceListCopy = audioService.getPlaylist();
                    serviceWasActive = (serviceListCopy == null || serviceListCopy.matches(playlist));
                }

                // The stored modes are read before the swap so the new list keeps the user's
                // settings rather than whatever the manager built.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Update the playlist, keeping the stored repeat/shuffle settings
                updatedPlaylist = Audio289647_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // applyPlaylistChange also moves the service's current index into the new list
                    // when the tracks match.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    updateTrackList();
                    updateIndicators();
                    // The loaded list is written back through the manager's SAVE action.
                    savePlaylist();

                    // Apply changes
                    if (serviceWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list keeps the time text steady after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list from resources.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Only update the audio service playlist if it has the same tracks as the old playlist
                serviceWasActive = false;
                if (audioService != null) {
                    Playlist serviceListCopy = audioService.getPlaylist();
                    serviceWasActive = (serviceListCopy == null || serviceListCopy.matches(playlist));
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Update the playlist, keeping the stored repeat/shuffle settings
                updatedPlaylist = Audio289647_PlaylistManager.getCurrentPlaylist();
                // Same swap as LOADED but without savePlaylist, since the expansion already asked
                // the manager to save.
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    updateTrackList();
                    updateIndicators();

                    // Apply changes
                    if (serviceWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops after an expansion, even when the manager returned
                // no list.
                stopRefreshing();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receive broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Start blinking the current time text.
     */
    private void startBlinking() {
        // Needs the time text view to be found already; setCurrentTimeText finds it on first use.
        // The text is made visible at the start so blinking begins from a shown state.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop blinking the current time text.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still has the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * The time text views are looked up on first use and then cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Reset seek bar to its initial state.
     */
    private void resetSeekBar() {
        // Returns the seek bar to 0 and the time text to 0:00 without touching its maximum.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update seek bar based on audio service state.
     */
    private void updateSeekBar() {
        // Always looks the seek bar up again, since onStop clears the cached one. The bar is
        // enabled only while the service plays this list; otherwise it is disabled and left as it
        // is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        int max = 0;
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration sets the maximum; a position of -1 shows 0 and "0:00", and a duration
                // of -1 shows a total of "0:00".
                if (audioService.hasTrack()) {
                    max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleText == null) {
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
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call while playing posts a fresh one-second progress tick.
                    if (audioService.isPlaying()) {
                        // Update once per second since that's the finest resolution of the time text
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; a user drag seeks only while this list
                // is still playing, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and the service holds this list; otherwise the
        // play button shows, so exactly one of the two is visible.
        boolean load = false;
        if ((playing) && isPlayingCurrentPlaylist()) {
            load = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (load) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (load) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the service onto newPlaylist while keeping the track it plays. If the service holds a
     * different list with other tracks, the method returns early and the service keeps its list.
     */
    private void applyPlaylistChange(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // When the service's list is the same object as this activity's, no index needs
                // moving.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // This playlist contains the same tracks.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the track the service plays;
                    // otherwise that track is searched in the new list, first as an item and then
                    // by uri. Example: service playing "b.mp3", at index 5 in the new list, gives
                    // index 5.
                    if (trackIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that could not be found (-1) leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the rows show the right indicator.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the current playlist: it creates the adapter the first time, or swaps the adapter's
     * list, then restores the saved scroll position.
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The activity serves as the adapter's item-click and context-menu listener.
            if (adapter == null) {
                // Create adapter and assign to recycler view
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289647));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Position saved by savePlaylistState; 0 when none was saved.
                int firstIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentTrackNew = playlist.matches(audioService.getPlaylist());
                // Read as stopped, or paused while holding a list that does not match this one; in
                // either case the refresh starts track 0.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentTrackNew) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, plus, when a playlist exists, its playback state and
     * current index; these are read from the same activity preferences file.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible item, use the top of the list
            if (firstIndex == RecyclerView.NO_POSITION) {
                // NO_POSITION (-1), such as an empty list, falls back to the top row.
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Asks the manager to read the saved json playlist, giving the maximum age it accepts; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.LOAD", null,
                this, Audio289647_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289647_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and player: it clears records whose file is gone, starts queued downloads and mirrors the
     * state of the playing track. The rows are redrawn only when a record changed.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, since doInBackground reads every service and list through
         * it.
         */
        Audio289647 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean uiNeedsUpdate = false;
            String url;

            // Both the playlist and the cache service are needed; without either the pass changes
            // nothing.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass: whether offline copies may be kept and whether queued items
                // may download.
                boolean offlineSupportEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The currently playing item may be in this playlist
                    boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isSameList) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked per row so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        boolean sameItem = item.isSameAs(nowPlaying);
                        // Only tracks with a cache record are checked; a downloaded flag is
                        // cleared when offline use is off or the file is missing.
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // Check that a downloaded file still exists
                            if (cacheItem.downloaded) {
                                if (!offlineSupportEnabled || !activity.hasCachedFile(url)) {
                                    activity.cacheService.setDownloaded(url, false);
                                    uiNeedsUpdate = true;
                                }
                            }
                            // Queued items start downloading without autoplay when auto-download
                            // is allowed and they are downloadable non-stream tracks.
                            CacheItem.CacheState state = cacheItem.state;
                            // Autodownload if feature enabled and item is queued
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked playing or streaming is set to STOPPED
                                // once its track is no longer the one the service plays.
                                if (!isSameList || !sameItem) {
                                    // Item is no longer the one the audio service is playing
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    uiNeedsUpdate = true;
                                }
                            }
                        }
                        // Mirror the playback state of the current item
                        if (isSameList && sameItem) {
                            // The playing track's record copies the service state: streaming or
                            // playing while it plays, paused when paused; a stopped service leaves
                            // it unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    uiNeedsUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    uiNeedsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                uiNeedsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Same check without audio service state
                    int itemCount = activity.playlist.size();
                    // Without a player only the downloaded-file check runs.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // Check that a downloaded file still exists
                            if (cacheItem.downloaded) {
                                if (!offlineSupportEnabled || !activity.hasCachedFile(url)) {
                                    activity.cacheService.setDownloaded(url, false);
                                    uiNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The flag is returned boxed because the task's result type is Object.
            return new Boolean(uiNeedsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task leaves the rows alone, even if it already changed records.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
