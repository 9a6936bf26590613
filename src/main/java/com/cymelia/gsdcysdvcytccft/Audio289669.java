/*
 * Plays a fixed playlist of audio tracks through a bound AudioService, shows it in a RecyclerView,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * metadata. onCreate builds the playlist straight from array resources, or, when the playlist is
 * expandable, asks Audio289669_PlaylistManager to load or expand it and takes the result when
 * PlaylistManagerReceiver hears the broadcast. onStart binds AudioService and AudioCacheService
 * and registers three receivers, and onStop undoes all of it, so the bindings and receivers are
 * only live between those calls. Playback commands go to the service as startService intents, and
 * state comes back through AudioServiceReceiver broadcasts, which are ignored unless the service's
 * playlist matches the local one. Shuffle and repeat modes are persisted in a shared preferences
 * file and pushed to both the local playlist and the service.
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
 * Audio289669 player activity
 */
public class Audio289669 extends AndromoActivity implements View.OnClickListener, 
                                                                PlaylistAdapter.ItemClickListener,
                                                                PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so all instances share it; isParentReachable passes it this activity and the
     * "material" argument.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Background color taken from onToolbarSwatchReady, which also paints it on the music controls
     * bar.
     */
    private int toolbarColor;

    // Playlist
    private Playlist playlist;
    /**
     * Set from the binder in playlistConnection and cleared only in onDestroy, so it keeps its
     * last reference after onStop unbinds; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // This boolean is set to true if the AudioService is successfully bound.
    private boolean serviceBound = false;
    // This boolean is set to true when the service is being bound.
    private boolean serviceStarting = false;
    /**
     * Receives the load, expand, save and error broadcasts of Audio289669_PlaylistManager between
     * onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playlistLoader;

    // List view
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to record the first fully visible row, and by
     * setupRecyclerView to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the track info error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Flips the visibility of the current-time text while playback is paused; started on Paused
     * and stopped on the other states and in onDestroy.
     */
    private BlinkTimer blinkHandler;
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the seek bar stops
     * updating by itself once playback halts.
     */
    private Runnable progressRunnable;

    /**
     * Last text shown as the track title; saved in the bundle and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Ringtone and notification sound
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Which of the three ringtone request codes is waiting for a permission or settings result; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index passed in as typeId, not a RingtoneManager type; -1 means nothing
     * is pending. Both pending fields are reset together on every cancel, denial and completion
     * path.
     */
    private int pendingRingtoneType = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    // Track info
    String trackInfoTitle;
    /**
     * The trackInfo strings feed the track info dialog: showTrackInfo fills them, onPrepareDialog
     * hides any section whose string is empty, and onSaveInstanceState with onCreate carries them
     * across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState only while the
     * dialog shows, and reapplied through a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * find the dialog's child views.
     */
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask infoTask;

    /**
     * Set only when the options menu keeps the refresh item; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    /**
     * Remembers that a refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it once the item can be found.
     */
    private boolean startProgressWhenReady;
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand, rather than one built inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Cached lookup; playTrackAt and onStop null it so that the next setupSeekBar rewrites the
     * title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One reusable toast for mode messages, created lazily by showToast.
     */
    private Toast toast = null;
    /**
     * Default until applyThemeColor runs at the end of onCreate; tintColor marks active controls
     * while dimColor marks inactive mode indicators.
     */
    private int tintColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    private boolean cacheBound;
    /**
     * These flags decide both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;
    /**
     * The three request codes serve both as permission request codes and as selectors that
     * setRingtoneWithPermission and onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int CHANGE_SETTINGS_REQUEST = 50;
    /**
     * Resolved lazily in onCreate; -1 marks it as not yet resolved.
     */
    int appNameResId = -1;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Bound in onStart and, when needed, in playTrackAt; unbound in onStop.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef yields the AudioService; any
            // other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Setting up the seek bar at once lets a service that is already playing this playlist
            // show its position without waiting for a broadcast.
            setupSeekBar();
            // A session that is already paused gets the blinking time display as soon as the
            // connection is made.
            if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Reconcile the playlist held by the service with the local one: if the service
                // holds the same tracks, take the service's copy, otherwise give the service the
                // local playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service hasn't loaded a playlist yet.
                    audioService.setPlaylist(playlist);
                    // Don't start playing the playlist automatically
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds a different non-empty playlist, neither branch runs
                    // and the service keeps its own; isServicePlayingPlaylist then stays false, so
                    // the seek bar is disabled and service broadcasts are ignored.
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's object means later matches() and current index
                        // checks look at the same instance the service advances.
                        playlist = servicePlaylist;
                        // Don't start playing the playlist automatically.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update playlist in list adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending start plays the first track once both the service and the playlist
                // exist; the flag is then cleared so it fires only once.
                if (startProgressPending) {
                    playTrackAt(0);
                    startProgressPending = false;
                }
            }
            // The indicators read the persisted modes, so they are right whichever playlist the
            // service ended up with.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file before any download,
            // delete or progress call from this screen.
            audioCacheService.setCurrentCacheFile("Audio289669_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Visibility phase of the blinking time; while false, the next tick hides the text.
     */
    private boolean blinkOn = false;

    /**
     * The runnables are built here, before any view exists, so each one null-checks the views it
     * touches.
     */
    public Audio289669() {
        super();
        // Blinks the current time while playback is paused.
        blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    // Each tick flips the phase: starting from blinkOn false, the first run hides
                    // the time, the second shows it, the third hides it again.
                    if (blinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // This runnable takes care of updating the seek bar periodically.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // The service can be gone after onDestroy while a posted run is still queued.
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // Reposting only while playing ends the loop on pause or stop; setupSeekBar,
                    // and through it a Playing broadcast, starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the music_controls stub and the recycler view, which
        // onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int viewPosition) {
        if (viewPosition >= 0) {
            // Goes through playTrackAt, which moves the local current index and sends the play
            // intent for that row.
            playTrackAt(viewPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the playlist position, which onContextItemSelected reads back
        // with getItemId; the group id selects the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only when the item exists; the other entries depend only on
            // the allow flags.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, the same check
            // setRingtone makes again before acting.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289669_activity_title);
        // The controls come from a stub; setInflatedId(View.NO_ID) lets the inflated root keep
        // whatever id the music_controls layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other controls only need a click listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys here must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open dialog both count as restoring track info, which
            // changes the cache age passed to loadPlaylist below.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown at once, before the service connects again.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Never carried across recreation.
        startProgressPending = false;
        // No second load is started while the manager is still loading or expanding;
        // PlaylistManagerReceiver picks up the result of the run already going.
        if (!Audio289669_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289669_track_types,
                    R.array.Audio289669_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when track info is being restored the age passed is 0
                // instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays, so
                // the list can show at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289669/playlist_772900_703316_289669";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio289669_track_files,
                        R.array.Audio289669_track_titles,
                        R.array.Audio289669_track_descriptions,
                        R.array.Audio289669_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so the new playlist starts with the user's last
                // choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                setupRecyclerView();
            }
        } else {
            // After recreation both flags came from the bundle; only a fresh start must compute
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289669_track_types, R.array.Audio289669_track_files);
            }
            // Restarts the refresh spinner if an expansion begun earlier is still running.
            if (Audio289669_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay may return null; the rotation then stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onClick(View view) {
        // Every playback command is sent as a service intent, not as a direct call on
        // audioService.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first and starts at the
                    // local current index, or 0 without a playlist; with current index 3 the
                    // intent carries TRACK_INDEX 3.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local selection moves and the list redraws, without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Any mode other than SEQUENTIAL counts as on, so each tap lands on one of the two
                // modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode persists
                // each step and shows its toast.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean handled = true;
        // The item id is the playlist position set by onCreateItemContextMenu; -1 means no
        // position, and the item goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            // Groups 1 to 3 go through the write-settings check first, then through the storage
            // permission in setRingtoneWithPermission.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Without write-settings access the request code and index are parked in
                        // the pending fields and resumed from onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSIONS_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSIONS_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String shareText = buildTrackTitle(trackItem);
                                // buildTrackTitle returns the listening_to text; if that comes out
                                // empty, the app name is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem _item = playlist.getItem(index);
                        if (_item != null) {
                            // The item is held here until onPrepareDialog starts the lookup; that
                            // method reads this field, not the menu item.
                            gettingTrackInfoItem = _item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            // Downloads are offered only for downloadable tracks that are not live
                            // streams; groups 11 and 12 differ only in the autoplay flag, passed
                            // both to the direct call and to the intent.
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Invoke download directly on the AudioCacheService.
                                    audioCacheService.download(downloadItem.uri, false, true);
                                } else {
                                    // Create an intent to download the file in the background.
                                    Intent intent = new Intent(
                                            "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Invoke download directly on the AudioCacheService.
                                    audioCacheService.download(downloadItem.uri, false, false);
                                } else {
                                    // Create an intent to download the file in the background.
                                    Intent intent = new Intent(
                                            "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            // Call method directly on the AudioCacheService.
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when the service's playlist matches and
                        // the chosen row is the current track, so they never touch a different
                        // track the service is playing.
                        boolean pausePlaylist = playlist.matches(audioService.getPlaylist());
                        if (pausePlaylist) {
                            pausePlaylist = playlist.isCurrentIndex(index);
                        }
                        if (pausePlaylist) {
                            audioService.startIndex = 0;
                            // Don't start playing the playlist automatically.
                            audioService.setAutoPlay(false);
                            Intent servicePauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(servicePauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean stopPlaylist = playlist.matches(audioService.getPlaylist());
                        if (stopPlaylist) {
                            stopPlaylist = playlist.isCurrentIndex(index);
                        }
                        if (stopPlaylist) {
                            audioService.startIndex = 0;
                            // Don't start playing the playlist automatically.
                            audioService.setAutoPlay(false);
                            Intent serviceStopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceStopIntent);
                        }
                    }
                    break;
                case 18: {
                    // Rewind to the beginning
                    boolean changeTrack = false;
                    if (audioService != null && playlist != null) {
                        boolean rewindPlaylist = playlist.matches(audioService.getPlaylist());
                        if (rewindPlaylist) {
                            rewindPlaylist = playlist.isCurrentIndex(index);
                        }
                        // Rewinding the current track seeks the player to 0 and clears its saved
                        // cache progress; for any other row only the cache progress is cleared,
                        // and only when the cache service is bound.
                        if (rewindPlaylist) {
                            // Rewind playback to the beginning of the track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String key = playlist.getUri(index);
                                // Set the cache item's position to 0 (rewind)
                                audioCacheService.setProgress(key, 0);
                            }
                            changeTrack = true;
                        } else {
                            if (audioCacheService != null) {
                                // Set the cache item's position to 0 (rewind)
                                String key = playlist.getUri(index);
                                audioCacheService.setProgress(key, 0);
                                changeTrack = true;
                            }
                        }
                        if (changeTrack) {
                            RecyclerView.Adapter changedAdapter = recyclerView.getAdapter();
                            if (changedAdapter != null) {
                                changedAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    // Delete track from disk
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // Call method directly on the AudioCacheService.
                                audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                // Create an intent to delete the file.
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass so that its own context items still
                    // work.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Parks the action in the pending fields before asking, because the answer arrives later in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int typeId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = typeId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen where the user can allow writing settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the system settings screen to this app.
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, CHANGE_SETTINGS_REQUEST);
                                break;
                            default:
                                // Any button other than the positive one clears the pending
                                // action, so a later settings result does nothing.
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
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean hasPermission = false;
        // Writing system settings needs a runtime grant only from API 23; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Second gate after write settings: requires WRITE_EXTERNAL_STORAGE, then maps the request
     * code to a RingtoneManager type and calls setRingtone with the playlist index.
     */
    private void setRingtoneWithPermission(int requestCode, int typeId) {
        // Save request code and type ID
        pendingRequestCode = requestCode;
        pendingRingtoneType = typeId;
        // Ask for permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog asks first and its positive button
            // requests with pendingRequestCode; onRequestPermissionsResult then finishes the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a confirm dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289669.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, RINGTONE_PERMISSIONS_REQUEST and index 5 call
            // setRingtone(5, TYPE_RINGTONE); an unknown code does nothing but still clears the
            // pending fields.
            switch (requestCode) {
                case RINGTONE_PERMISSIONS_REQUEST:
                    setRingtone(typeId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST:
                    setRingtone(typeId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSIONS_REQUEST:
                    setRingtone(typeId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset request code
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Moves the local current index, then sends the service a play intent for that index. The item
     * is read from the adapter, so without an adapter, an item or a service nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service gets the local playlist each time, so a track picked from this list
            // plays from this list.
            audioService.setPlaylist(playlist);
            // Starting index is passed in the intent as an extra.
            audioService.startIndex = 0;
            // Don't start playing the playlist automatically.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            // Send message to service to play the current item.
            startService(serviceIntent);
            // Clearing the cached title view makes setupSeekBar take the title from the service,
            // because it only sets the title while that field is null.
            trackTitleView = null;
            // Binding with the play intent covers the case where the bind from onStart has not
            // happened; serviceStarting stops a second bind.
            if (!serviceBound) {
                serviceStarting = true;
                this.bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Same value as getActivityTypeForAnalytics(), lower-cased, with an "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneTypeId) {
        String ringtoneTypeName;
        switch (ringtoneTypeId) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneTypeId);
        }
        return ringtoneTypeName;
    }

    /**
     * Checks external storage, the track and the device before handing the file work to
     * SetRingtoneService; each refusal ends in a toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Without mounted external storage the type label is built into the error text, for
        // example the ringtone label for TYPE_RINGTONE.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            boolean setRingtone = true;
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    ringtoneItem = playlist.getItem(itemIndex);
                }
                if (ringtoneItem != null) {
                    // Live streams are refused for all three sound types.
                    if (ringtoneItem.type.isLiveStream()) {
                        String streamError = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, streamError, Toast.LENGTH_LONG).show();
                        setRingtone = false;
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on a device without a phone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            setRingtone = false;
                        }
                    }
                    if (setRingtone) {
                        // The playlist folder goes along with the item; the outcome comes back as
                        // a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String storageError = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, storageError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes update its text instead of creating new
     * toasts; null or empty messages are ignored.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289669_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int textColor) {
        // -1 means no swatch color; the controls bar keeps its background, but text and icons are
        // still retinted.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here; every result also goes on to the
        // superclass.
        if (requestCode == CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // If write settings is now allowed, the parked action goes on to the storage
                // permission step; otherwise it is dropped.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // gives false.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.LOAD",
                null, this, Audio289669_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289669_playlist.json");
        // The age limit in milliseconds is passed to the manager unchanged.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Managed dialog ids used by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * The running lookup, held so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, saved as a
     * parcelable, and cleared once a result or error arrives.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while the track info dialog is open; saved so onCreate can tell a restore from a fresh
     * start.
     */
    boolean showingTrackInfo;
    /**
     * Written from the metadata listener's onError and read by isNewHtml; volatile so a write from
     * another thread is seen by the thread that reads it.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because a managed dialog is created once but prepared on every
                // show, and onPrepareDialog fills this view each time.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops saving the dialog's scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one; with no task running, the dialog just
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Audio289669.this.removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup and blink timer are stopped here rather than in onStop, so they carry on
        // through a stop that is followed by a restart.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list scroll, playback state and current index on every pause, for
        // setupRecyclerView to scroll back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                // An empty grantResults array, which comes back when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType carries the index from the context menu through the
                    // permission dialog.
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including unrelated ones handed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped activity brings an expandable playlist in line with the manager:
        // an expanded one is expanded again, a saved one is loaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289669_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag so we know we are retaining the current instance
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);
        // Save the track info state
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no scroll
        // value is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entry that matches the persisted mode each time the menu is shown; a
     * missing submenu or item is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeOffItem;
        MenuItem modeOnItem;
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu shuffleModeMenu = modeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeOffItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                    if (modeOffItem != null) {
                        modeOffItem.setChecked(true);
                    }
                } else {
                    modeOnItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                    if (modeOnItem != null) {
                        modeOnItem.setChecked(true);
                    }
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeOffItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeOffItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeOffItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeOffItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeOffItem != null) {
                    modeOffItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, share is forced into the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible) {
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
        // Refresh exists only for expandable playlists; a refresh started before the menu existed
        // left startProgressWhenReady set, and the animation starts now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceStopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceStopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareTitle = "";
                // With a service track, the share text is listening_to around the now-playing
                // text, unless that text is the no_track placeholder, followed by a space and the
                // URI for a remote item.
                if (audioService != null && audioService.hasTrack()) {
                    String compactToolbarContentText = audioService.getNowPlayingText();
                    if (compactToolbarContentText != null && compactToolbarContentText.length() > 0) {
                        if (!compactToolbarContentText.equals(getString(R.string.no_track))) {
                            shareTitle = getString(R.string.listening_to, compactToolbarContentText);
                        }
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += shareItem.uri;
                    }
                } else {
                    // Without a service track the local current item is used; -1 means nothing is
                    // selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareTitle = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                // When both sources give nothing, the app name goes inside listening_to.
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // State is saved before the expansion replaces the playlist.
                savePlaybackState();
                // Reload the playlist
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * These keys go into the activity's own preferences via getPreferences, while AUDIO_TRACK_KEY
     * names the shared file that holds the shuffle and repeat modes.
     */
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String AUDIO_TRACK_KEY = "com.cymelia.gsdcysdvcytccft.AudioActivity";

    /**
     * Records the first completely visible row, the playlist's playback state name and its current
     * index; NO_POSITION, as for an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls, then
     * scrolls to the row saved by savePlaybackState.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289669);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to the right list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            // A pending start plays the first track only when the service is stopped, or paused on
            // a different playlist, so a paused session of this playlist is left alone.
            if (startProgressPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                startProgressPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF when nothing is stored.
     * Enum valueOf throws IllegalArgumentException if the stored string is not a constant name,
     * and the fallbacks below apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_TRACK_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_TRACK_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * textColor -1 takes the text color of the toolbar theme, and an unset theme attribute leaves
     * the current tintColor. dimColor is the theme's inactive variant of the tint. Buttons and
     * time texts get the tint, while the shuffle and repeat indicators start dimmed until their
     * update methods run.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            tintColor = textColor;
        }
        dimColor = tintColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeCurr = (TextView) findViewById(R.id.time_current);
        if (timeCurr != null) {
            timeCurr.setTextColor(tintColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)"; with all three blank it stays "Song"; a remote item adds a space and its URI. A
     * blank title uses the URI alone, and the result is always wrapped in listening_to.
     */
    private String buildTrackTitle(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (item.title == null || item.title.length() <= 0) {
                String shareTitle = "";
                if (item.uri != null && item.uri.length() > 0) {
                    shareTitle = item.uri;
                }
                nowPlaying = shareTitle;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies the mode to the local playlist, then to the service's copy, updates the indicator,
     * persists the name under PLAYLIST_MODE and toasts any message given.
     */
    private void setShuffleMode(Playlist.ShuffleMode t, String message) {
        if (playlist != null) {
            playlist.shuffleMode = t;
            if (t == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = t;
            // Shuffle the service's copy too unless it is the same as the local one, which was
            // shuffled above.
            if (t == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The check keeps a service copy that already has the local order from being
                    // shuffled again, as when both fields hold the same object.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(t);
        SharedPreferences prefs = getSharedPreferences(AUDIO_TRACK_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, t.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * SHUFFLE gets the active tint; SEQUENTIAL and any other value restore the plain icon in the
     * dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its own setter rather than by editing its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode t, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(t);
        }
        if (playlist != null) {
            playlist.repeatMode = t;
        }
        updateRepeatIndicator(t);
        SharedPreferences prefs = getSharedPreferences(AUDIO_TRACK_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, t.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use the plain icon and differ
     * only by dim versus active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
                switch (repeatMode) {
                    case OFF:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
        }
    }

    /**
     * Reads the persisted modes, so it can run before the playlist or the service exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the service, carrying over the service's current track
    // and playback state when the service holds the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service still holds the local playlist object being replaced, only its
                // playback state carries over. For any other playlist the handover happens only if
                // it holds the same tracks; otherwise the method returns and the service keeps its
                // own.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when it points at the item the
                    // service is on. Otherwise that item is looked up in the new playlist, first
                    // as an item and then by URI; a result of -1 leaves the new playlist's index
                    // unchanged.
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
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached after a matching check or when the service had no playlist, which simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setupSeekBar() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disable seekbar unless the service is playing this playlist.
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress values go to seekTo unchanged, so the bar's range is the duration
                    // value reported by the service.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Catch up with the position of the service.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // If playing, start the progress bar runnable.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop; progressRunnable stops reposting when
                        // playback ends.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Updates from the progress loop also fire this listener; fromUser keeps
                        // them from causing a seek.
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's real state whenever the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The test behind seeking, prev and next routing, broadcast handling and the play/pause
     * display: true only when both exist and the service's playlist matches the local one.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Handle play/pause button
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Also records the text in statusText, which is saved in the bundle and consulted when
     * playback stops.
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

    private void setTimeCurrent(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, so a later menu creation does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager gets a skeleton playlist carrying path, modes and class name, plus the four
     * array resource ids for the tracks; SAVE_AFTER_EXPANDING writes the result to the same JSON
     * file loadPlaylist reads, and completion comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand the playlist from the array resources
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289669_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289669/playlist_772900_703316_289669";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio289669_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289669_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289669_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289669_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289669_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289669_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the AudioService.
        if (!serviceBound && !serviceStarting) {
            // serviceStarting blocks a second bind while one is under way; onStop unbinds when
            // either flag is set.
            serviceStarting = true;
            Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register receiver so we can receive messages from the service.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter();
            playlistManagerFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // audioService survives onStop, so the seek bar can be set up from the old reference
        // before the new binding completes.
        setupSeekBar();
    }

    /**
     * True only for a non-null value that differs from the last one recorded as bad.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    // Receives the metadata looked up for a stream.
    private class TrackDownloadListener implements MetadataTask.DownloadListener {
        private final Audio289669 activity;
        private final AudioItem item;

        TrackDownloadListener(Audio289669 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata result) {
            // Stream lookups pass no TrackInfo, so the artist, album and year sections end up
            // hidden.
            activity.showTrackInfo(item, result, null);
        }

        // Only codes -1 and -3 keep the page, so that stream is not asked again.
        @Override
        public void onError(String html, int code) { if (code == -1 || code == -3) activity.lastBadHtml = html; }
    }

    // Receives the metadata read from an asset or a file.
    private class TrackInfoCallback implements com.cymelia.gsdcysdvcytccft.TrackInfoCallback {
        private final Audio289669 activity;
        private final AudioItem item;

        TrackInfoCallback(Audio289669 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            // File and asset lookups pass empty metadata, so the stream status section stays empty
            // and hidden.
            activity.showTrackInfo(item, TrackMetadata.empty(), result);
        }
    }

    // Fills in the track info fields and shows the track info dialog.
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        // Clearing these first marks the lookup as finished even though the posted runnable runs
        // later.
        trackInfoTask = null;
	    gettingTrackInfoItem = null;
        if (handler != null) {
	        handler.post(new Runnable() {
		        @Override
		        public final void run() {
			        removeDialog(DIALOG_GET_TRACK_INFO);
			        // Lines are joined with the platform line separator.
			        String newLine = System.getProperty("line.separator");
			        // TrackMetadata.empty() is compared by reference, so only that exact object or
			        // null skips the stream section.
			        if (metadata == null || metadata == TrackMetadata.empty()) {
				        // Couldn't get metadata for this track.
				        trackInfoTitle = item.title;
				        trackInfoShoutcast = "";
			        } else {
				        // Build track info strings.
				        if (metadata.getSongTitle().length() > 0) {
					        // Item title "Radio" with song "Song" gives "Radio", a blank line,
					        // then "Song".
					        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
				        } else {
					        trackInfoTitle = item.title;
				        }
				        // online 0 selects the offline label, any other value the online one; the
				        // lines that follow show current and unique listeners, peak, maximum and
				        // bitrate, one per line.
				        trackInfoShoutcast = (metadata.online == 0 ?
						        getString(R.string.metadata_status_offline) :
						        getString(R.string.metadata_status_online)) + newLine +
						        getString(R.string.metadata_current_listeners,
								        metadata.currentListeners,
								        metadata.uniqueListeners) + newLine +
						        getString(R.string.metadata_peak_listeners,
								        metadata.peakListeners) + newLine +
						        getString(R.string.metadata_max_listeners,
								        metadata.maxListeners) + newLine +
						        getString(R.string.metadata_bitrate,
								        metadata.bitrate);
			        }
			        // Artist, album and year are the file's tags. A stream, or tags that could not
			        // be read, leave them blank, and onPrepareDialog hides those rows.
			        trackInfoArtist = info != null ? info.artist : "";
			        trackInfoAlbum = info != null ? info.album : "";
			        trackInfoYear = info != null ? info.year : "";
			        trackInfoDescription = item.description;
			        // A new lookup always opens the dialog scrolled to the top.
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        showDialog(DIALOG_TRACK_INFO);
		        }
	        });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including when it is shown again after
        // recreation, so both cases below work from fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections below shows its heading, divider line and text only
                // when its string is non-empty; otherwise all three are set to GONE.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Artist
                        View lineView = null;
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        // Album
                        lineView = null;
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        // Year
                        lineView = null;
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        // Shoutcast
                        lineView = null;
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        // Description
                        lineView = null;
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog lays out its
                                    // content.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
	            // Because this runs whenever the progress dialog is prepared, a lookup cut short
	            // by recreation starts again from the gettingTrackInfoItem restored in onCreate.
	            if (gettingTrackInfoItem != null) {
		            final AudioItem item = gettingTrackInfoItem;
		            // Live streams query online metadata through MetadataTask; for the URI last
		            // recorded as bad, or a null URI, the dialog opens at once with what is
		            // already known.
		            if (gettingTrackInfoItem.type.isLiveStream()) {
			            // Only look up online metadata for a page other than the last bad one.
			            if (!isNewHtml(gettingTrackInfoItem.uri)) {
				            showTrackInfo(gettingTrackInfoItem, TrackMetadata.empty(), null);
			            } else {
				            gettingTrackInfoItem = item;
				            final TrackDownloadListener listener = new TrackDownloadListener(this, item);
				            MetadataTask task = new MetadataTask(listener);
				            trackInfoTask = task;
				            task.execute(gettingTrackInfoItem.uri);
			            }
		            } else {
			            gettingTrackInfoItem = item;
			            final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
			            if (item.isAsset()) {
				            // Track is an APK asset: read its metadata through the asset task.
				            final AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
				            trackInfoTask = task;
				            try {
					            // Asset paths get the playlist folder as prefix when it is set:
					            // folder "music" and URI "a.mp3" open "music/a.mp3".
					            String filename = gettingTrackInfoItem.uri;
					            String folder = playlist != null ? playlist.folder : null;
					            if (folder != null && !"".equals(folder)) {
						            filename = folder + "/" + filename;
					            }
					            AssetFileDescriptor afd = this.getAssets().openFd(filename);
					            task.execute(afd);
				            } catch (IOException ioe) {
					            ioe.printStackTrace();
					            trackInfoTask = null;
					            gettingTrackInfoItem = null;
					            if (handler != null) {
						            handler.post(new ShowTrackInfoTask(this, item));
					            }
				            }
			            } else {
				            // Track is a file: read its metadata through the file task.
				            final FileInfoTask task = new FileInfoTask(trackInfoCallback);
				            trackInfoTask = task;
				            task.execute(gettingTrackInfoItem.uri);
			            }
		            }
	            } else if (handler != null) {
		            // With no item to look up, the error task removes the progress dialog and
		            // shows a toast.
		            handler.post(new TrackInfoErrorTask(this));
	            }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If playlist is expandable, store the current playlist in the PlaylistManager,
        // unless it is currently saving or expanding.
        if (playlistExpandable && !Audio289669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinds on either flag because bindService was already called in both states.
        if (serviceBound || serviceStarting) {
            // Unbind from the service
            this.unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Matches the bind that onStart makes every time.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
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
        // View references are dropped so setupSeekBar and setTrackTitle look them up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady as it collapses the item.
        stopRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent, so the service saves this object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.SAVE",
                null, this, Audio289669_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289669_playlist.json");
        Audio289669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the dialog with empty metadata.
     */
    private class ShowTrackInfoTask implements Runnable {

        private final AudioItem item;
        Audio289669 activity;

        /**
         * A null item is replaced by AudioItem.empty(), so showTrackInfo can read its title and
         * description.
         */
        ShowTrackInfoTask(Audio289669 _activity, AudioItem _item) {
            if (_activity != null) {
                activity = _activity;
            }
            if (_item != null) {
                item = _item;
            } else {
                item = AudioItem.empty();
            }
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.showTrackInfo(item, TrackMetadata.empty(), null);
            }
        }
    }

    /**
     * Brings each playlist track's cache entry in line with disk and player state in
     * doInBackground, and returns whether any entry changed, so onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio289669 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheItemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A downloaded flag is kept only if caching is allowed and the file exists; queued
                // items start downloading only if downloads are allowed.
                boolean keepDownloadedFiles = NetworkState.isCacheAllowed();
                boolean processQueuedItems = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item counts only when the service plays this playlist; otherwise
                    // checkCurrentItem skips every current-track branch below.
                    boolean checkCurrentItem = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = checkCurrentItem
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each pass, so a cancel stops the walk between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepDownloadedFiles &&
                                            activity.audioCacheService != null &&
                                            key != null) {
                                        if (key.length() > 0) {
                                            File cacheFile = new File(
                                                    activity.audioCacheService.getFilePath(key));
                                            if (cacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // Marked as downloaded but the file doesn't exist and/or
                                        // downloaded files aren't kept.
                                        activity.audioCacheService.setDownloaded(key,
                                                false);
                                        cacheItemsChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading when allowed; a PLAYING or
                                // STREAMING entry that is not the service's current track is reset
                                // to STOPPED.
                                if (processQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!checkCurrentItem || !isCurrent) {
                                        // The track is no longer being played.
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        cacheItemsChanged = true;
                                    }
                                }
                            }
                            // The current track's status copies the service: streaming, playing or
                            // paused; a stopped service leaves it unchanged.
                            if (checkCurrentItem && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                        cacheItemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                        cacheItemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    cacheItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepDownloadedFiles &&
                                            activity.audioCacheService != null &&
                                            key != null) {
                                        if (key.length() > 0) {
                                            File cacheFile = new File(
                                                    activity.audioCacheService.getFilePath(key));
                                            if (cacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // Marked as downloaded but the file doesn't exist and/or
                                        // downloaded files aren't kept.
                                        activity.audioCacheService.setDownloaded(key,
                                                false);
                                        cacheItemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(cacheItemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheItemsChanged = (Boolean) result;
            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (cacheItemsChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Posted when the progress dialog has no item to look up.
     */
    private class TrackInfoErrorTask implements Runnable {

        Audio289669 activity;

        TrackInfoErrorTask(Audio289669 _activity) {
            if (_activity != null) {
                activity = _activity;
            }
        }

        @Override
        public void run() {
            if (activity != null) {
                // Removes the progress dialog rather than dismissing it, so the next request
                // creates it again.
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                Toast toast = Toast.makeText(activity,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Other screens' playback must not drive these controls, so every broadcast is dropped
            // unless the service's playlist matches the local one.
            if (!isServicePlayingPlaylist()) {
                // The service is playing another playlist, ignore.
                return;
            }
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                // Player started, stopped, paused etc.
                String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                // Each state sets the play/pause buttons and the blink; Preparing and Stopped also
                // reset the bar and time to zero.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // setupSeekBar restarts the progress loop that ended when playback paused.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label; non-empty text arriving while stopped is
                // replaced by a blank, unless the title currently reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns playlist manager results into the active playlist: a load, a missing file, an
     * expansion and an error each lead to a different next step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameAsService = true;
                // Worked out before the playlist is replaced: false without a service or when its
                // playlist does not match the old local one, true when the service has no
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isSameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio289669_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The loaded playlist takes the persisted modes, is offered to the service,
                    // shown in the list, and saved back through the manager.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateModeIndicators();
                    savePlaylist();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, i.e. it doesn't exist.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since the expansion already
                // saves; the spinner stops whether or not a playlist arrived.
                boolean isSameAsService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isSameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio289669_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateModeIndicators();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop refresh animation
                stopRefreshAnimation();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error loading or expanding the playlist.
                String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner, other errors leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            stopRefreshAnimation();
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
}
