/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a track info dialog. In onStart it binds to AudioService for
 * playback and AudioCacheService for downloads and registers three receivers; onStop undoes both
 * and service broadcasts drive most UI updates in between. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the playlist manager service,
 * which hands the result back through a static holder and a broadcast. Shuffle and repeat modes
 * persist in shared preferences. Setting a ringtone first asks for write-settings access, then
 * storage permission.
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
 * Audio Player main activity
 */

public class Audio289672 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it through AppNameHelper. The share actions use the
     * resolved name as fallback text when a track yields nothing to share.
     */
    int appNameResId = -1;

    private static boolean enabled = true;

    // Helper object
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // Pending ringtone request (request code and track index)
    private int pendingType = -1;
    /**
     * pendingType holds the request code 1, 2 or 3 (ringtone, notification sound, alarm sound) and
     * pendingPosition the track index. Both stay set while the write-settings screen or a
     * permission dialog is open, so the result callbacks can resume the request. Both return to -1
     * once it finishes or is refused; onActivityResult resumes only when neither is -1.
     */
    private int pendingPosition = -1;

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible, so a paused
        // position flashes. The null check is needed because setCurrentTime looks the view up
        // lazily.
        @Override
        public void run() {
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
     * Starts false, so the first tick hides the time and the second shows it again. stopBlinking
     * forces the label visible, so the text is not left hidden by a stopped timer.
     */
    private boolean blinkOn = false;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast (so only one at a time)
    private Toast toast = null;

    // Tint color
    private int highlightColor = 0xdfffffff;
    /**
     * Both colors start equal and are replaced by applyColors. highlightColor tints the play and
     * pause buttons, the labels and active mode indicators; dimColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int dimColor = 0xdfffffff;
    /**
     * Set only when onToolbarSwatchReady gets a background other than -1. It then paints the
     * inflated music controls bar.
     */
    private int toolbarColor;

    // Current playlist
    private Playlist currentPlaylist;

    // Service to cache audio files locally
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected of the cache connection until it disconnects or onStop unbinds.
     * Code that uses the cache service checks cacheService for null instead of this flag.
     */
    private boolean cacheBound = false;
    private CacheLoader cacheSession;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop. The null checks in
     * onStart keep a receiver from being registered twice, and onStop nulls each one after
     * unregistering it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not loaded, saved, expanded and error broadcasts.
     * The playlist itself comes from the manager's static getter, not from the intent.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Audio service
    private boolean serviceBound = false;
    /**
     * serviceStarting marks a bind that was requested but not yet connected, and serviceBound a
     * live connection. onStop unbinds when either is set, because bindService has already been
     * called in both cases. Checking both flags in onStart keeps a second bind from starting while
     * the first is pending.
     */
    private boolean serviceStarting = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Every caller checks it
     * for null first, because broadcasts, clicks and menu actions can arrive before the connection
     * exists.
     */
    private AudioService service;

    // Activate options
    private boolean showRingtoneOption = true;
    /**
     * These flags gate the context menu entries and the share action. All start true, and both the
     * menu builders and the selection handler read them.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContext = true;
    private boolean showShareAction = true;

    // Player screen views
    private SeekBar seekBar;
    /**
     * The views are looked up by id on first use and cached. onStop and playTrackAt clear
     * titleView, and onStop clears seekBar, so the next update finds them again and rewrites their
     * text.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    /**
     * updatePlayButtons keeps exactly one of playButton and pauseButton visible, based on whether
     * the service is playing this playlist.
     */
    private ImageButton pauseButton;

    // Cleanup
    private CacheCleanupTask cacheTask;

    // Handler
    private final Handler handler = new Handler();

    // Track info dialog
    AudioItem pendingItem;
    /**
     * pendingItem is the track whose info is being fetched. It is saved under "GettingTrackInfo",
     * so a fetch interrupted by rotation can start again. trackInfoTask is the fetch in progress;
     * onDestroy and the progress dialog's cancel listener both cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Holds the last stream address, or the text passed by the metadata error callback, for which
     * metadata could not be read. isNewHtml compares against it, so asking again for the same
     * stream shows the dialog at once without a new download. It is saved and restored across
     * configuration changes.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it.
     * While true, onSaveInstanceState records the scroll offset and onCreate loads the playlist
     * file with a max age of zero.
     */
    boolean showingTrackInfo;
    int scrollY;
    /**
     * The track info fields are filled by showTrackInfo and shown by onPrepareDialog. They are
     * saved in onSaveInstanceState and restored in onCreate, so the managed dialog can be rebuilt
     * after rotation with the same text and scroll position in scrollY.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Playlist management
    private boolean playlistExpandable;
    /**
     * playlistExpandable is true when Playlist.isExpandable says the track resources need the
     * playlist manager; that path loads, expands and saves a JSON file instead of building the
     * list inline. awaitingPlaylist is reset in onCreate; when set, refreshList and the service
     * connection start track 0.
     */
    private boolean awaitingPlaylist;

    // List view and adapter
    protected RecyclerView recyclerView;
    /**
     * Shared between refreshList, which scrolls to the saved row, and savePosition, which reads
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Screen rotation
    private int lastRotation = -1;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retaining;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and the receiver compares it with the no_track placeholder to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * refreshItem is the refresh menu entry while the menu holds one, else null. refreshSpinning
     * records a spin requested before that entry existed; onCreateOptionsMenu starts the spin once
     * the entry is ready. needRefresh decides whether the menu keeps a refresh entry at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;

    /**
     * Inflates the control stub, wires every control button to onClick and sets up the list. It
     * then restores dialog and refresh state from the bundle and obtains the playlist, either
     * inline or through the playlist manager, before applying volume, ads and default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289672_activity_title);

        // The controls come from a ViewStub, so layouts without the stub skip this block. An
        // inflated id of -1 leaves the inflated root with the id from its own layout; if inflation
        // yields no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button already cached in the field is kept; otherwise it is found by id. The listener
        // is attached only when the layout has the button.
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

        // Previous, next, shuffle and repeat all share onClick, which tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets it skip a full relayout
        // when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // True when the saved state shows a track info fetch or dialog in progress. It forces a
        // fresh playlist load with maxAge 0 below, so the restored item can be looked up.
        boolean needPlaylistFile;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState, or the
            // known-bad stream is forgotten after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needPlaylistFile = (pendingItem != null ? true : showingTrackInfo);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved now-playing text fills the title before the service reconnects
            // and sends its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three values come back from the bundle so the refresh entry and its spinner
            // look the same after rotation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needPlaylistFile = false;
        }

        awaitingPlaylist = false;
        // When the manager is already loading or expanding, its running job will broadcast a
        // result to playlistReceiver, so no new request is started here.
        if (!Audio289672_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289672_track_types,
                    R.array.Audio289672_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // Zero max age when restoring a track info fetch or dialog. Otherwise 24 * 60 * 60
                // * 1000 = 86,400,000 ms, one day, is sent to the manager as the MAX_AGE_MILLISECS
                // extra of the LOAD request.
                if (showingTrackInfo || needPlaylistFile) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, with
                // the persisted shuffle and repeat modes and this class name. refreshList then
                // shows them without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289672/playlist_772900_703316_289672";
                expander = expander.withResources(this,
                        R.array.Audio289672_track_files,
                        R.array.Audio289672_track_titles,
                        R.array.Audio289672_track_descriptions,
                        R.array.Audio289672_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                currentPlaylist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability and the refresh entry are
            // worked out here; after rotation the bundle values read above stay in force. A
            // running expansion starts the refresh spinner, or remembers it until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289672_track_types,
                        R.array.Audio289672_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio289672_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default colors until the toolbar swatch is ready
        applyColors(-1);
    }

    /**
     * Reads the default play mode, then binds to the audio service with a START intent unless it
     * is bound or a bind is pending. It binds the cache service each time, registers the three
     * receivers once each and refreshes the seek bar. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind the audio service
        if (!serviceBound && !serviceStarting) {
            // Set before bindService, so a second onStart or a playTrackAt before the connection
            // arrives does not bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Update UI when player state changes
        if (audioReceiver == null) {
            // The receiver gets state, now-playing text, position, track change and error
            // broadcasts from the audio service. AudioServiceReceiver ignores them unless the
            // service plays this screen's playlist.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Handle result from setting ringtone
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports either success or error through these actions after
            // setRingtoneOrSound starts it.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Respond to playlist changes
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this only disables the seek bar.
        // onServiceConnected calls updateSeekBar again once the service exists.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back: the pending info item, the known-bad stream, the
     * dialog fields and scroll offset, the refresh state, the expandable flag and the now-playing
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        // Track info dialog
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        // List retrieval state
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // "Now playing" text
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and current track every time the screen leaves the foreground,
        // so refreshList can restore the list after a restart.
        savePosition();

        retaining = false;
    }

    /**
     * Order matters: the playlist is saved while currentPlaylist is still set, the cleanup task is
     * cancelled before the services it reads are unbound, and receivers are removed so no
     * broadcast reaches views that are about to be dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so this save does not run
            // alongside the manager's own write of the same file.
            if (!Audio289672_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request is pending, since bindService was already called,
        // then resets both flags so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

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

        // Dropping these references makes setTrackTitle and updateSeekBar look the views up again
        // after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink ticks and cancels any track info fetch, so neither touches views after
        // the activity is gone.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        this.service = null;
    }

    /**
     * For expandable playlists it refreshes the ad and checks the manager's stored status.
     * EXPANDED starts a new expansion, and SAVED reloads the file with a one-day limit, so a list
     * loaded before the stop is brought up to date.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio289672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000); // 1 day in milliseconds
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows share as an action button or removes it, then keeps or removes the refresh entry by
     * needRefresh. A spin requested while the menu did not exist starts now that the entry is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshItem stays null when the entry is removed, so startRefreshSpin only records the
        // request instead of animating a missing item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens. For
     * example, a stored "SHUFFLE" checks shuffle_mode_on and a stored ONE_TRACK checks
     * repeat_mode_single; any other repeat value checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int id = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handled items return true; anything left unhandled goes on to the base class through the
        // final return.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position first so the rebuilt list can scroll back. expandPlaylist
            // then rebuilds the playlist through the manager and starts the refresh spinner.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat changes need a playlist; without one the item counts as unhandled and goes to
            // the base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Builds the share text in steps: the service's now-playing text (not the no_track
            // placeholder) as "listening to", plus the remote track address. Without a service
            // track it uses the selected playlist item, and with neither the app name. For
            // example, now playing "Song" from a remote address gives the listening_to text for
            // "Song" followed by a space and that address.
            case R.id.share: {
                String text = "";
                if (service != null && service.hasTrack()) {
                    String nowPlaying = service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildTrackText(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent as a service command intent with the action the service itself reports;
            // without a connected service nothing happens, but the item still counts as handled.
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share) and the item id carries the track index. onContextItemSelected decodes both.
     * Invalid indexes and a missing playlist produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu cm, int index) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem item = currentPlaylist.getItem(index);
                if (item != null) {
                    cm.setHeaderTitle(item.title);

                    // The track info entry is added only when the item exists; a null item gets
                    // the generic title and no info entry.
                    cm.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    cm.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the option flag and a device that can make calls,
                // as checked by canMakeCalls.
                if (showRingtoneOption && canMakeCalls()) {
                    cm.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption) {
                    cm.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    cm.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareContext) {
                    cm.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls bar unchanged. The text color goes to applyColors in
     * either case, where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            // Modify screen color
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Modify tint for some buttons and text
        applyColors(bodyTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances of this activity, passing the
        // "material" label.
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Player controls
    //

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play and pause go to the service as command
        // intents, previous and next either command the service or move the local selection, and
        // the two indicators cycle the shuffle and repeat modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    // Play hands this playlist to the service and resets startIndex before sending
                    // the play command with the selected index (0 without a playlist) and player
                    // type 0.
                    service.setPlaylist(currentPlaylist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous is sent as a service command.
                // Otherwise only the local selection moves and the rows are redrawn; without a
                // playlist a toast explains why nothing happened.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same three cases as previous. The local move uses advance with MANUAL as the
                // reason, so the Playlist's own rules pick the next index.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode updates both playlists,
                // the indicator and the stored preference and shows the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each step.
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

    //
    // Ringtone permission requests
    //

    private boolean canWriteSettings() {
        // Before API level 23 (M) there is no runtime check, so writing system settings counts as
        // allowed; from 23 on it asks Settings.System.canWrite.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks up from there; Cancel,
     * back or any other button drops the pending request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingType = type;
        pendingPosition = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If access is now granted and a
        // request is still pending, the flow goes on to the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // File write permission requests
    //

    private void requestStoragePermission(final int type, final int trackIndex) {
        // Stores the pending request first, because every path ends in a callback that reads
        // pendingPosition. Without storage permission it shows a rationale dialog or asks
        // directly, using the type 1 to 3 as the request code; with permission it sets the sound
        // at once.
        pendingType = type;
        pendingPosition = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an explanation is due,
            // typically after an earlier refusal; OK then makes the same request as the direct
            // path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289672.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification sound and alarm sound
            switch (type) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The sound was set synchronously here, so nothing is pending any more.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The request code is the sound type chosen earlier and the track index comes from
     * pendingPosition. Only a first grant result of PERMISSION_GRANTED sets the sound; any other
     * code goes to the base class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches, which fire no button.
     */
    private void showPermissionDialog(String message,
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

    //
    // Playlist management
    //

    private void refreshList() {
        // Creates the adapter on first use, passing this activity as click and context-menu
        // listener, or swaps in the new playlist. It then scrolls to the row savePosition stored
        // under "listIndex". When a playlist was awaited, it starts track 0 if the service is
        // stopped, or paused on a different playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio289672));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (awaitingPlaylist && currentPlaylist != null && service != null) {
                // Computed before the play decision: a paused service keeps its place only when it
                // holds this same playlist.
                boolean isCurrentPlaylist = currentPlaylist.matches(service.getPlaylist());
                boolean shouldPlay = service.isStopped();
                if (shouldPlay || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                awaitingPlaylist = false;
            }
        }
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent; the intent
     * names only the SAVE action and the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.SAVE", null,
                this, Audio289672_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289672_playlist.json");
        Audio289672_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The intent carries the file name and the maximum age. The outcome arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED; the second leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.LOAD", null,
                this, Audio289672_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289672_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an expander carrying the path, source, modes and class name but no
     * track arrays; the four array resource ids go in the intent instead. SAVE_AFTER_EXPANDING is
     * set and the application context is used. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, either of which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio289672_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289672/playlist_772900_703316_289672";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio289672_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289672_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289672_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289672_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289672_track_types);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289672_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    //
    // RecyclerView item clicks via ItemClickListener interface
    //

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row that is leaving the
        // list, are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //
    // RecyclerView context menu selections
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index placed there by onCreateItemContextMenu and the group id
        // picks the action. An index of -1 and unknown groups go to the base class; every handled
        // group returns true.
        boolean returnValue;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // The ringtone, notification and alarm groups share one chain: write-settings
                // access first, then storage permission, then setRingtoneOrSound, with pendingType
                // and pendingPosition carrying the request across the dialogs.
                case 1: // Set as ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Shares the selected row's text rather than what is playing; a missing item or
                // playlist shows an error toast instead of sending anything.
                case 4: // Share
                    if (showShareContext) {
                        Intent intent;
                        if (currentPlaylist != null) {
                            AudioItem item1 = currentPlaylist.getItem(index);
                            if (item1 != null) {
                                String text = buildTrackText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and opens progress dialog 3; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: // Track info
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads non-live, downloadable tracks with autoplay. It calls the bound cache
                // service directly or, before the bind completes, sends a DOWNLOAD intent with
                // AUTOPLAY true to the same service.
                case 11: // Download and play
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the previous group but without autoplay, so the file is only stored.
                case 12: // Download for later
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback, so before
                // the bind completes this does nothing.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing, so a menu opened on another row cannot stop playback.
                case 16: // Pause
                    if (service != null && currentPlaylist != null
                            && currentPlaylist.matches(service.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (service != null && currentPlaylist != null
                            && currentPlaylist.matches(service.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                    break;

                // For the playing track it seeks to zero and clears the stored progress; for any
                // other track it only clears the stored progress, which needs the cache service.
                // The rows are redrawn only when something changed.
                case 18: // Restart from the beginning
                    if (service != null && currentPlaylist != null) {
                        boolean changed;
                        if (currentPlaylist.matches(service.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(index), 0);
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

                // Deletes the cached copy of the track, through the bound service if there is one,
                // otherwise by a DELETE intent.
                case 19: // Delete download
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns at once, skipping the true result set for handled groups below.
                    return super.onContextItemSelected(item);
            }
            returnValue = true;
        } else {
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    //
    // "Set As" ringtone, notification sound, or alarm sound
    //

    private void setRingtoneOrSound(int index, int ringtoneType) {
        // Checks in order that external storage is mounted, the playlist exists, the index is
        // valid, the item exists, it is not a live stream and, for ringtones, that the device has
        // a phone. Each failure shows its own toast; on success SetRingtoneService gets the item,
        // the playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!canMakeCalls() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs handling here
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Get current settings from playlist
    //

    private Playlist.RepeatMode getRepeatMode() {
        // Reads "REPEAT_MODE" with OFF's name as the default, so with preferences present the
        // result is never null. Enum valueOf throws IllegalArgumentException for a stored name
        // that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences audioSettings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (audioSettings != null) {
            String repeatModeString;
            repeatModeString = audioSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences audioSettings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (audioSettings != null) {
            String shuffleModeString = audioSettings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, then stores
     * the name with commit, which writes synchronously, so getRepeatMode reads the new value
     * straight away. An empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences audioSettings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (audioSettings != null) {
            SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
     * playlist gets the same mode but is reshuffled only if its order differs from the local one;
     * when both are the same instance, hasSameOrder matches and it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (service != null) {
            playlist = service.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean notTheSame;
                if (currentPlaylist != null) {
                    notTheSame = !playlist.hasSameOrder(currentPlaylist);
                } else {
                    notTheSame = true;
                }
                if (notTheSame) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences audioSettings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (audioSettings != null) {
            SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws both indicators from the stored preferences; called after the service connects and
     * after a playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A textColor of -1 takes the highlight from the toolbar theme's text color, if the theme
     * attribute resolves; otherwise the previous highlight is kept. The dim color is the theme's
     * inactive shade of the highlight, or the highlight itself when the theme is missing. Controls
     * and labels are then tinted.
     */
    private void applyColors(int textColor) {
        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            highlightColor = textColor;
        }
        dimColor = highlightColor;

        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }

        // Modify tint for some buttons and text
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Shows the pause button only when the caller reports playing and the service holds this
        // playlist; in every other case the play button shows.
        playing = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OFF uses the plain repeat icon in the dim color, ONE_TRACK the repeat-one icon in the
     * highlight color, and ALL_TRACKS the plain icon highlighted; other values look like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon dimmed. SHUFFLE only recolors whatever icon is present,
     * relying on the layout or a previous SEQUENTIAL call to have set it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Save list item position
    //

    private void savePosition() {
        // Stores the first fully visible row, with NO_POSITION (-1) saved as 0 for an empty or
        // unlaid list. When a playlist exists it also stores its playback state name and current
        // index. refreshList reads "listIndex" back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //
    // Play list item at position
    //

    private void playTrackAt(int index) {
        // Sync playlist selection
        if (currentPlaylist != null) {
            // Moves the local selection first so the adapter and the service see the same current
            // index.
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; an out-of-range index or a missing adapter leaves
            // it null and nothing is played.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (service != null) {
                // Gives the service this playlist with autoplay off and startIndex 0, then sends
                // the play command carrying the chosen index.
                service.setPlaylist(currentPlaylist);
                service.startIndex = 0;
                service.setAutoPlay(false);

                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next updateSeekBar rewrites the title with the new track's text.
                titleView = null;

                // When the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed
                // here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Lowercases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Service connections
    //

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service in serviceRef. Once connected, the
            // cache service is pointed at this screen's own cache file, "Audio289672_cache.dat".
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289672_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only the flag and session are cleared; cacheService keeps its last reference.
            cacheSession = null;
        }
    };

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // On connection it refreshes the seek bar, starts blinking if this playlist is paused,
            // and reconciles playlists. A non-empty service playlist matching this one is adopted,
            // so both share one instance and one selection; an empty or missing service playlist
            // receives this one. It then plays track 0 if a playlist was awaited and redraws the
            // mode indicators.
            ServiceBinder binder = (ServiceBinder) iBinder;
            service = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (isCurrentPlaylistPlaying() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing is reconciled before a playlist exists; PlaylistManagerReceiver syncs with
            // the service once the playlist arrives.
            if (currentPlaylist != null && service != null) {
                Playlist playlist = service.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopt the service's instance of the same playlist
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    service.setPlaylist(currentPlaylist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }

                if (awaitingPlaylist) {
                    playTrackAt(0);
                    awaitingPlaylist = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service holds a different instance that does not match, it returns early and the service
     * keeps its playlist. A matching instance passes its current index, or, when that index
     * disagrees with the service's item, the new list's position of that item, first by identity
     * and then by URI.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist oldPlaylist = service.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.reset();

                // When the service holds another instance of this playlist, keep its current track selected
                if (!oldPlaylist.equals(currentPlaylist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();
                    // Example: the old list's index 4 no longer holds the playing item, and the
                    // new list has that item's URI at 2, so the new playlist selects 2. Invalid
                    // results such as -1 are not applied.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the rows show the right playing or paused
                // marker.
                newPlaylist.playbackState = service.getPlaybackState();
            }

            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    //
    // Tracks whether service is playing currently selected playlist
    //

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist matches this one, whatever its playback state;
        // callers that need actual playback also check isPlaying or the state.
        boolean playing = false;

        if (service != null && currentPlaylist != null) {
            Playlist playerPlaylist = service.getPlaylist();
            if (currentPlaylist.matches(playerPlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    //
    // Updates the seek bar while a track plays
    //

    private Runnable progressRunnable = new Runnable() {
        // Each tick reads the position in the same units as the seek bar maximum and shows it
        // formatted. A position of -1 shows "0:00". It reposts itself every 1000 ms only while the
        // service reports playing, so pausing ends the loop.
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Finds the seek bar again on each call. It is enabled only while the service plays this
     * playlist; then it sets the maximum to the duration, fills the title and both times and
     * starts the ticker while playing. A new listener lets user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());

                    if (titleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    int length = service.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the
                        // service's; progress set by code or the ticker reports fromUser false.
                        if (fromUser) {
                            if (service != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    service.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and the time label without touching the service, for the Stopped state.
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

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Needs the label to exist so it can be forced visible; otherwise a stop landing on an
        // invisible tick would leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    //
    // Text shared for a track
    //

    private String buildTrackText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, adds the
        // address for remote items, and falls back to the URI when there is no title. For example,
        // title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". The result is
        // wrapped in the listening_to format string.
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean haveArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean haveAlbum = (album != null && album.length() > 0);
                String year = item.year;
                boolean haveYear = (year != null && year.length() > 0);

                trackText = title;
                if (haveArtist || haveAlbum || haveYear) {
                    trackText += " (";
                    if (haveArtist) {
                        trackText += artist;
                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackText += album;
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }

                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    private boolean isNewHtml(String bodyHtml) {
        // A null address never counts as new; any other value is new unless it equals the last
        // address recorded as bad.
        return (bodyHtml != null ? !bodyHtml.equals(lastBadHtml) : false);
    }

    /**
     * Runs off the main thread to reconcile cache entries with files and player state. Downloaded
     * entries whose file check fails are flagged not downloaded, queued ones may start
     * downloading, and stale playing entries are stopped. The changed flag tells onPostExecute
     * whether to redraw. onStop cancels it, and the loops check isCancelled on every row.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio289672 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean onWifi = NetworkState.isCacheAllowed();
                boolean offline = NetworkState.isDownloadAllowed();

                if (activity.service != null) {
                    int itemCount;
                    // When the service plays another playlist, playingItem is AudioItem.empty()
                    // and playlistPlayerMatch is false, so no row in this list is given a playing
                    // or paused status.
                    boolean playlistPlayerMatch = activity.currentPlaylist.matches(activity.service.getPlaylist());
                    AudioItem playingItem = (playlistPlayerMatch ?
                            activity.service.getCurrentItem() : AudioItem.empty());
                    itemCount = activity.currentPlaylist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists;
                                    if (onWifi && activity.cacheService != null &&
                                            fromUri != null && fromUri.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(fromUri));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start a plain download, without autoplay, when
                                // the offline flag allows it and the track is downloadable and not
                                // live.
                                if (offline && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Stop tracks that are no longer the player's current track
                                    if (!playlistPlayerMatch || !currentTrack) {
                                        // A row marked playing or streaming that is not the
                                        // service's current track is reset to STOPPED.
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the player state on the current track
                            if (playlistPlayerMatch && currentTrack) {
                                // The current row takes STREAMING or PLAYING from the service's
                                // streaming flag, or PAUSED when paused; a stopped service leaves
                                // its status unchanged.
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded-file check runs, since there
                    // is no player state to mirror.
                    int itemCount = activity.currentPlaylist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem lastItem = activity.cacheService.getItem(fromUri);
                                if (lastItem.downloaded) {
                                    boolean fileExists;
                                    if (onWifi && activity.cacheService != null &&
                                            fromUri != null && fromUri.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(fromUri));
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Acts only while the service plays this screen's playlist, so broadcasts about other
     * playlists leave the controls alone. The STATE extra is parsed with PlaybackState.valueOf, so
     * its text must name a constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(s)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the progress before the track starts.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar and buttons and blanks the title, unless the
                        // title already shows the no_track placeholder.
                        case Stopped:
                            resetSeekBar();

                            updatePlayButtons(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar restarts the one-second ticker, which had stopped when
                            // playback paused or stopped.
                            updateSeekBar();

                            updatePlayButtons(true);

                            stopBlinking();
                            break;

                        case Paused:
                            // Paused shows the play button and blinks the frozen position until
                            // playing resumes.
                            updatePlayButtons(false);

                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so the list's playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar and the time label to the position the service reports;
                        // the extra defaults to 0.
                        int progress = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text is replaced by the no_track placeholder. Text arriving while the
                    // service is stopped blanks the title instead, unless the title already shows
                    // the placeholder.
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else {
                        if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                s = "";
                            }
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    //
    // Show track info
    //

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        // Clears the running task and pending item, then moves to the main thread through the
        // handler, because metadata and file callbacks may arrive elsewhere. There it closes the
        // progress dialog, fills the track fields, resets the scroll offset to 0 and opens dialog
        // 2.
        trackInfoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null and the object returned by TrackMetadata.empty() both mean no stream
                    // data: the title is the item title alone and the stats section stays empty,
                    // so onPrepareDialog hides it.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Builds five lines: online or offline by whether online is non-zero,
                        // current and unique listeners, peak, maximum, and bitrate, joined by the
                        // platform line separator.
                        trackShoutcast = new StringBuilder()
                                .append((metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate)).toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year come from the file info when there is any; an empty
                    // string hides that section in the dialog.
                    trackArtist = info != null ? info.artist : "";
                    trackAlbum = info != null ? info.album : "";
                    trackYear = info != null ? info.year : "";
                    trackDescription = item.description;

                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    //
    // Track info dialog
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Dialog 2 inflates the info layout and keeps it in
        // trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll
        // offset; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
        // dialog; cancelling it cancels the fetch and removes the dialog.
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing dialog 3 instead of dismissing it discards the instance, so the
                        // next request builds a fresh one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills its title, using the no-title string when empty, and shows each of the
        // artist, album, year, stream and description sections only when its text is non-empty,
        // hiding heading, divider and text together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is shown. Live streams read metadata unless
            // the address is known to be bad, in which case the dialog opens at once with no data.
            // Assets and files read their track info through their own tasks. With no pending
            // item, the progress dialog is closed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // Stream metadata; remember the address when nothing could be read
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // Error codes -1 and -3 record the passed text as bad, so the next
                                // request for it skips the download; other codes record nothing.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata == null) {
                                    // A null result records the stream address as bad;
                                    // showTrackInfo then treats null like empty metadata.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    pendingItem = item;

                    // Track info for local files and assets
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset paths are resolved under the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the dialog still opens, with only the
                            // item's own title and description; it is posted because this runs
                            // while dialog 3 is being shown.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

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
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing pending, for example after rotation once the fetch finished, the
                // progress dialog is removed on a later main-thread turn rather than during its
                // own show.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void setTrackTitle(String s) {
        // The text is recorded even when the title view is missing, so it is still saved and
        // reapplied after rotation.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * null and empty messages are ignored.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one, takes the stored modes, is synced to the
            // service, shown, written back to the file, then the seek bar and blinking are
            // restored. isCurrentPlaylist is computed from the old playlist before the swap: true
            // when the service has no playlist or a matching one, false without a service.
            if ("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update full playlist instance
                boolean isCurrentPlaylist = (service != null ?
                        (service.getPlaylist() != null ? service.getPlaylist().matches(currentPlaylist) : true) : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio289672_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                    refreshList();

                    updateModeIndicators();

                    savePlaylistFile();

                    if (isCurrentPlaylist) {
                        service.setPlaylist(currentPlaylist);
                        service.startIndex = 0;
                    }

                    updateSeekBar();

                    if (service != null && isCurrentPlaylistPlaying()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is rebuilt through expansion,
                // which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update full playlist instance
                boolean isCurrentPlaylist = (service != null ?
                        (service.getPlaylist() != null ? service.getPlaylist().matches(currentPlaylist) : true) : false);

                // Same steps as the loaded case but without saving, since the EXPAND request was
                // sent with SAVE_AFTER_EXPANDING; the refresh spinner stops even when the manager
                // returns no playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio289672_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                    refreshList();

                    updateModeIndicators();

                    if (isCurrentPlaylist) {
                        service.setPlaylist(currentPlaylist);
                        service.startIndex = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, stopping the spinner started by expandPlaylist.
                String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh entry's action view when the menu has it; otherwise refreshSpinning
     * records the request and onCreateOptionsMenu starts the spin once the entry exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        // Collapses the entry when present and always clears the pending request, so a later menu
        // build does not start a stale spin.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private boolean canMakeCalls() {
        // Treats a missing TelephonyManager as able to call; otherwise any phone type other than
        // PHONE_TYPE_NONE counts.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
