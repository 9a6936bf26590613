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
import android.content.res.AssetManager;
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
 * Receives clicks from the transport and indicator buttons through View.OnClickListener, and row
 * clicks and context menu requests from PlaylistAdapter; refreshAdapter passes this activity to
 * the adapter in all three listener slots.
 */
public class Audio289627
extends AndromoActivity
implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * File name handed to the cache service in cacheConnection.onServiceConnected through
     * setCurrentCacheFile, each time the cache service connects.
     */
    private static final String CURRENT_TRACK_FILE = "Audio289627_cache.dat";
    /**
     * Passed as the FILENAME extra to every LOAD, SAVE and EXPAND request sent to the playlist
     * manager, so all three operate on the same file.
     */
    private static final String PLAYLIST_FILE = "Audio289627_playlist.json";
    /**
     * Written by savePlaylistState into the activity-private preferences returned by
     * getPreferences(0), holding the PlaybackState enum name of the playlist.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Stored in the PREF_NAME shared preferences as a RepeatMode enum name; getRepeatMode parses
     * it back with valueOf, so only names of existing constants may be written here.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Despite its name this key holds the ShuffleMode enum name, written by setShuffleMode and
     * read by getShuffleMode from the PREF_NAME preferences.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Current playlist index stored next to KEY_PLAYER_STATE by savePlaylistState.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key for pendingInfoItem, stored as a Parcelable only while a track info fetch is
     * under way; onCreate treats its presence as a reason to reload the playlist with a zero
     * maximum age.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    /**
     * Bundle key for the info dialog's scroll offset; it is written only when the dialog is
     * showing and its scroll view exists, and onCreate reads it with a default of 0.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key under which lastInfoHtml is saved and restored, so the isNewInfoUrl comparison
     * survives activity recreation.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent activity can be reached with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_INFO is the AlertDialog that displays track details; DIALOG_SHARE is the
     * indeterminate progress dialog shown while those details are fetched, and preparing it in
     * onPrepareDialog is what launches the fetch task.
     */
    static final int DIALOG_SHARE = 3;

    /**
     * Broadcast actions SetRingtoneReceiver is registered for in onStart; they carry the outcome
     * of a set-as-sound request made through SetRingtoneService.
     */
    static final String ACTION_RINGTONE_SET = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_RINGTONE_ERROR = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR";

    /**
     * Must exist in the audio_main layout: onCreate configures it without a null check, and
     * playTrackAt, refreshAdapter and several receivers read its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Text for the track info dialog's sections; onPrepareDialog shows a section only when its
     * field is non-null and non-empty, and onSaveInstanceState and onCreate carry all six across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever showTrackInfo
     * fills in new details.
     */
    int trackInfoScrollY;

    /**
     * The track whose details are being fetched; set by the info context-menu entry before
     * showDialog(DIALOG_SHARE), and cleared by showTrackInfo, by a failed asset open, by
     * cancelling the progress dialog and by onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * Compared with a live stream's URI in isNewInfoUrl so stream metadata is fetched only for a
     * different URI; volatile so a value written on another thread is seen by the main-thread
     * read.
     */
    volatile String lastInfoHtml;
    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and when restored true onCreate loads the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once per
     * instance, and sharing falls back to that name when no track label is built.
     */
    int appNameResId = -1;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager; controls whether onStop saves the playlist and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set for expandable
     * playlists and saved across recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is available, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * When true, the next refreshAdapter with a connected service, or the next service connection,
     * starts track 0; onCreate resets it to false for each new instance.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Mirrors the last text given to setTrackTitle even when the title view is absent, so
     * onSaveInstanceState can save it and the Stopped and text-changed handlers can compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * The activity's playlist; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and
     * onServiceConnected swaps in the service's instance when the two match so both share one
     * object.
     */
    private Playlist playlist;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which keeps every receiver registered at most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheLoader pendingCacheTask;
    private Audio289627.CacheStateTask cacheStateTask;
    /**
     * Obtained from the binder in serviceConnection; null before the first connection and after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache service binding; set when the connection arrives and cleared in onStop and
     * on disconnection.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Builds the share text for a track: the title plus an optional bracketed detail part, then
     * the URI for remote items; without a title the URI alone is used. The result is always passed
     * through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackLabel = "";

        if (item != null)
        {
            if (item.title != null &&
                item.title.length() > 0)
            {
                // Playlist uses title
                trackLabel = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts appear in the fixed order album, artist, year, with ", " only
                // between parts that exist; for example title "Song", no album, artist "B" and
                // year "1999" gives "Song (B, 1999)", and only year "1999" gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackLabel += " (";

                    if (hasAlbum)
                    {
                        trackLabel += album;

                        if (hasArtist)
                        {
                            trackLabel += ", " + artist;
                        }

                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackLabel += artist;

                        if (hasYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                // Remote items get their URI appended after a space, e.g. "Song (B) " followed by
                // the URI; this only happens in the titled branch, since the untitled branch
                // already uses the URI alone.
                if (item.isRemote())
                {
                    if (trackLabel.length() > 0)
                    {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            }
            else if (item.uri != null &&
                item.uri.length() > 0)
            {
                // Playlist uses URL
                trackLabel = item.uri;
            }
        }

        // Even an empty label goes through listening_to, so the caller's length check on the
        // result sees the formatted string rather than the raw label.
        return getString(
            R.string.listening_to,
            trackLabel);
    }

    /**
     * Shared preferences file for shuffle and repeat modes, separate from the activity-private
     * preferences that savePlaylistState and refreshAdapter use for the list position.
     */
    private static final String PREF_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    /**
     * Index of the first fully visible row, written by savePlaylistState and used by
     * refreshAdapter to scroll back to the same place.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending set-as-sound request.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups and permission request codes
    private static final int RINGTONE = 1;
    /**
     * Each group maps to one RingtoneManager type: RINGTONE to TYPE_RINGTONE, NOTIFICATION to
     * TYPE_NOTIFICATION, ALARM to TYPE_ALARM, in both requestStoragePermission and
     * onRequestPermissionsResult; the values must stay distinct from the other group ids switched
     * on in onContextItemSelected.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Remembers which sound type and track a permission flow is for, across the settings screen
     * round trip and the permission prompt; -1 means nothing pending, and every path through the
     * flow resets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the stored default play mode each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tint values used until applyThemeColors, called at the end of onCreate and again
     * from onToolbarSwatchReady, assigns the resolved colours.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarted is set as soon as binding is requested and serviceBound only once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each menu flag is checked twice: when onCreateItemContextMenu decides which entries to add,
     * and when onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks, such as showTrackInfo's, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate when a default display is available.
     */
    private int lastRotation = -1;

    /*
    ** Called when the activity is first created.
    */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen and chooses how the playlist is obtained: built directly from
        // resources, loaded or expanded through the playlist manager, or left to a load or expand
        // that the manager already has under way.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289627_activity_title);

        // Inflating the controls stub comes first because the button lookups below search the
        // whole view tree; View.NO_ID leaves the inflated layout's own id in place instead of
        // overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change; the other buttons only need their click
        // listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager); // set LayoutManager to RecyclerView

        // Resolved only while still -1, so a value already set on this instance is not looked up
        // again.
        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean showTrackInfo;

        // Restores the track info dialog state and the refresh flags; the title text is re-applied
        // straight away so the control bar shows it before any service broadcast arrives.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastInfoHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // The info dialog counts as showing if a fetch was in progress, because the fetch ends
            // by opening it.
            showTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }

        // A pending auto-play from an earlier instance is dropped; it is only set again by code
        // that expects it.
        refreshPending = false;

        // When the manager is neither loading nor expanding, the playlist is either requested from
        // the manager or built here; otherwise the running operation is left to deliver its result
        // through PlaylistManagerReceiver.
        if (!Audio289627_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio289627_track_types,
                R.array.Audio289627_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra of the
                // load request.
                long maxAge = 24 * 60 * 60 * 1000; // 1 day

                // With the info dialog open or being fetched, a maximum age of 0 is sent instead
                // of one day.
                if (showingTrackInfo ||
                    showTrackInfo)
                {
                    maxAge = 0;
                }

                startPlaylistLoad(maxAge);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and the class name, so the adapter can
                // be filled without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289627/playlist_772900_703316_289627";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio289627_track_files,
                    R.array.Audio289627_track_titles,
                    R.array.Audio289627_track_descriptions,
                    R.array.Audio289627_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else // Playlist loading or expanding already
        {
            // On a fresh start the expandable flag is computed from resources; after recreation
            // the restored flags are kept as they were saved.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289627_track_types,
                    R.array.Audio289627_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh spinner when the running operation is an expansion; if the menu
            // is not created yet, startRefreshAnimation only records the request.
            if (Audio289627_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Connects to the audio and cache services and registers the three receivers; onStop undoes
     * each of these steps, so changes here need a matching change there.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is re-read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound &&
            !serviceStarted)
        {
            // Set before bindService so a second onStart arriving before the connection callback
            // does not bind again.
            serviceStarted = true;

            // Connect to service
            Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                0);

            bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registered only when null; onStop unregisters and nulls the receiver, so each start and
        // stop pair registers and removes it exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's five outcomes; PlaylistManagerReceiver acts on
        // LOADED, NOT_LOADED, EXPANDED and ERROR.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service state is known now; onServiceConnected
        // calls it again once the service is available.
        updateSeekBar();
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * task that fetches those fields.
     */
    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog)
    {
        super.onPrepareDialog(
            id,
            dialog);

        // For the info dialog, each section's heading, divider line and text are shown together
        // when the field has text and hidden together with GONE otherwise; a missing title shows
        // the track_has_no_title string instead.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo &&
                trackInfoView != null)
            {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = null;
                View lineView = null;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; scrolling immediately could be limited by the old content height.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null)
                        {
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(
                                        0,
                                        trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_SHARE)
        {
            // Three fetch paths: live streams use MetadataTask on the URI, assets use
            // AssetInfoTask on a file descriptor, everything else uses FileInfoTask on the URI;
            // with no pending item an error toast is posted instead.
            if (pendingInfoItem != null)
            {
                if (pendingInfoItem.type.isLiveStream())
                {
                    // A stream URI equal to lastInfoHtml skips the network fetch and shows the
                    // dialog with TrackMetadata.empty(), which showTrackInfo treats as no stream
                    // details.
                    if (isNewInfoUrl(pendingInfoItem.uri))
                    {
                        AudioItem item = pendingInfoItem;
                        DownloadResultListener downloadResultHandler = new DownloadResultListener(
                            this,
                            item);
                        MetadataTask task = new MetadataTask(downloadResultHandler);
                        infoTask = task;
                        task.execute(new String[]
                            {
                                item.uri
                            });
                    }
                    else
                    {
                        // Show the track info dialog without stream metadata
                        showTrackInfo(
                            pendingInfoItem,
                            TrackMetadata.empty());
                    }
                }
                else // not a live stream
                {
                    AudioItem item = pendingInfoItem;
                    TrackInfoCallback trackInfoCallback = new Audio289627TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        // Get info from asset
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        infoTask = task;
                        try
                        {
                            AssetManager am = getAssets();

                            // The asset path is the playlist folder plus "/" plus the item URI:
                            // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or
                            // empty folder gives just "a.mp3".
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            String path = "";

                            if (assetFolder != null &&
                                !"".equals(assetFolder))
                            {
                                path = assetFolder + "/";
                            }

                            path += assetFilename;

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            AssetFileDescriptor afd = am.openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // Both fields are cleared before the fallback is posted so the failed
                            // item does not stay pending and no task reference remains to be
                            // cancelled later.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            // Show the track info dialog without file metadata
                            if (handler != null)
                            {
                                handler.post(new Audio289627BasicInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Get info from file
                        FileInfoTask task = new FileInfoTask(trackInfoCallback);
                        // Stored before execute so cancelling the progress dialog can reach the
                        // task even if it has not finished.
                        infoTask = task;
                        task.execute(new String[]
                            {
                                item.uri
                            });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio289627InfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastInfoHtml; a null URL returns
     * false, and two equal strings return false so the fetch is skipped.
     */
    private boolean isNewInfoUrl(String url)
    {
        boolean result = false;

        if (url != null &&
            !url.equals(lastInfoHtml))
        {
            result = true;
        }

        return result;
    }

    /**
     * Completion point for the info fetch tasks; it clears the fetch state at once, then on the UI
     * thread removes the progress dialog, fills the dialog fields from the item and metadata, and
     * shows the info dialog.
     */
    void showTrackInfo(
        AudioItem item,
        TrackMetadata metadata)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            final AudioItem finalItem = item;
            final TrackMetadata finalTrackInfo = metadata;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_SHARE);

                    // TrackMetadata.empty() is compared by reference, so only that exact instance,
                    // or null, selects the branch that uses the item's own title and leaves the
                    // stream section blank.
                    if (finalTrackInfo != null &&
                        finalTrackInfo != TrackMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        if (finalTrackInfo.getSongTitle().length() > 0)
                        {
                            // With a song title from the stream, the dialog title becomes the item
                            // title, two line separators, then the song title, e.g. "Radio" and
                            // "Song" give "Radio", a blank line, and "Song".
                            trackInfoTitle = finalItem.title + nl + nl + finalTrackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = finalItem.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast =
                            (finalTrackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                            nl +
                            getString(R.string.metadata_current_listeners,
                                finalTrackInfo.currentListeners,
                                finalTrackInfo.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners,
                                finalTrackInfo.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners,
                                finalTrackInfo.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate,
                                finalTrackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which fills the views only while
                    // this flag is true, fills them.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Stores the pending sound request and asks the user to grant write-settings access; OK opens
     * the system screen for this package under request code 50, and onActivityResult resumes the
     * flow from there.
     */
    private void requestWriteSettingsPermission(
        int ringtoneType,
        int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                            startActivityForResult(
                                intent,
                                REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                            break;
                        }

                        // Negative and any other button both drop the pending request; the cancel
                        // listener below handles dismissal by back or outside touch the same way.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Sets a track as a system sound once storage write permission is held; otherwise asks for it,
     * with an explanation first when the platform says one should be shown. The sound group
     * doubles as the permission request code so onRequestPermissionsResult knows which type to
     * apply.
     */
    private void requestStoragePermission(
        int requestCode,
        int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {
                case RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // Cleared only after the immediate path has run; the asynchronous paths need the
            // values until the permission result arrives.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else // !granted
        {
            // The user has not yet granted the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // We've previously tried to request it but the user denied
                // the request.
                // Request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRingtoneType holds the same value as requestCode
                                        // here, set at the top of this method.
                                        ActivityCompat.requestPermissions(
                                            Audio289627.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                        break;
                                    }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // have not asked for permission yet
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal without pressing either button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    /**
     * Applies the pending sound request when the permission was granted, using pendingTrackIndex
     * stored before the prompt; request codes other than the three sound groups go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Super if unhandled
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);

                break;
        }

        // The pending request is cleared whatever the outcome, so a denied prompt does not leave a
        // stale request behind.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android M there is no runtime write-settings check, so the result stays true; from M
     * onward the system answers.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = android.provider.Settings.System.canWrite(this);
        }
        // else // Pre-M always can

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone entry and is refused a ringtone in setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode mode,
        String message)
    {
        Playlist localPlaylist = Audio289627.this.playlist;
        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                localPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // When the service holds the same object as the local playlist, it was just shuffled
            // above and hasSameOrder reports the same order, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldShuffle = true;

                if (Audio289627.this.playlist != null)
                {
                    shouldShuffle = !servicePlaylist.hasSameOrder(Audio289627.this.playlist);
                }

                if (shouldShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(
            PREF_NAME,
            0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(
                    KEY_PLAYLIST_MODE,
                    mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after this call.
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and any
     * other value reset the drawable and tint it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) Audio289627.this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    imageButton.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode name and shows the optional message.
     */
    private void setRepeatMode(
        Playlist.RepeatMode mode,
        String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(
            PREF_NAME,
            0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(
                    KEY_REPEAT_MODE,
                    mode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) Audio289627.this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.resolveColor(
                            this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /*
    ** Called on destruction of the activity
    */
    @Override
    protected void onDestroy()
    {
        // Stops the blink timer and cancels any info fetch so no callback fires against this
        // destroyed instance.
        super.onDestroy();
        if (this.blinker != null)
        {
            this.blinker.stop();
        }

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
    }

    /*
    ** Called when the activity is paused
    */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are saved on every pause so refreshAdapter can
        // restore the scroll position later.
        savePlaylistState();

        retainingConfig = false;
    }

    /*
    ** Called when the activity is resumed
    */
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /*
    ** Called on stop
    */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist when the manager is not already saving or expanding,
        // cancels the cache state task, unbinds both services, unregisters the receivers and stops
        // the spinner.
        super.onStop();

        if (playlistExpandable &&
            !Audio289627_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Disconnect from service
        if (serviceBound || serviceStarted)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Unconditional, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister receiver
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views forces fresh lookups later; with seekBar null, an already
        // queued seekUpdater run returns without rescheduling.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /*
    ** Called on restart (before start)
    */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's stored status decides the next step: EXPANDED
        // re-expands, SAVED reloads with a one-day maximum age (86,400,000 ms), and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio289627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000); // Cache for 1 day
            }
        }
    }

    /*
    ** Called to save the current activity's instance state
    */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the info dialog state and refresh flags under the keys onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastInfoHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view; without that view the last stored
        // offset is not written to the bundle.
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
    ** Called to restore the activity's previous state
    */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /*
    ** Called to prepare the application options menu
    */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        // Checks the submenu items that match the stored modes: SEQUENTIAL checks shuffle off and
        // any other mode checks shuffle on; repeat maps OFF, ONE_TRACK and ALL_TRACKS to their
        // items, with off as the default.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleItem;
        SubMenu shuffleSubMenu;
        MenuItem repeatItem;
        SubMenu repeatSubMenu;
        MenuItem selectedItem;

        // Shuffle modes
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                shuffleMode = getShuffleMode();

                selectedItem = shuffleSubMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Repeat modes
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                repeatMode = getRepeatMode();

                int itemId = 0;
                switch (repeatMode)
                {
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

                selectedItem = repeatSubMenu.findItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over state for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu passes the track index as each entry's item id, so the id
        // identifies the track and the group id picks the action.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 and 4 are the entries added by onCreateItemContextMenu; each case checks
        // the playlist or service it needs itself, and the method returns true for any listed
        // group even when that check skips the work.
        switch (item.getGroupId())
        {
            case RINGTONE:
            {
                if (this.ringtoneMenuEnabled)
                {
                    // Write-settings access is checked first; without it the user is sent to the
                    // settings screen, and onActivityResult continues with the storage permission
                    // step.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                            RINGTONE,
                            trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            RINGTONE,
                            trackIndex);
                    }
                }
                break;
            }

            case NOTIFICATION:
            {
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                            NOTIFICATION,
                            trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            NOTIFICATION,
                            trackIndex);
                    }
                }
                break;
            }

            case ALARM:
            {
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(
                            ALARM,
                            trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            ALARM,
                            trackIndex);
                    }
                }
                break;
            }

            // Group 4 is the share entry: the text comes from buildTrackLabel with the app name as
            // fallback, and errors are reported by toast when there is no playlist or no item at
            // that index.
            case 4:
            {
                if (this.shareMenuEnabled)
                {
                    String shareTrackTitle = "";
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null)
                        {
                            shareTrackTitle = buildTrackLabel(shareItem);

                            if (shareTrackTitle.length() == 0)
                            {
                                shareTrackTitle = getString(
                                    R.string.listening_to,
                                    AppNameHelper.getAppName(
                                        this,
                                        appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                Intent.EXTRA_TEXT,
                                shareTrackTitle);
                        }
                        else
                        {
                            Toast.makeText(
                                Audio289627.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else // playlist == null
                    {
                        Toast.makeText(
                            Audio289627.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Group 6 is the track info entry: storing the item and showing the progress dialog
            // makes onPrepareDialog start the fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(trackIndex);

                    if (infoItem != null)
                    {

                        pendingInfoItem = infoItem;
                        showDialog(DIALOG_SHARE);
                    }
                }
                break;
            }

            // Only downloadable items that are not live streams are queued; the third argument of
            // download mirrors the AUTOPLAY extra (true here) used by the intent sent when the
            // cache service is not bound.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem streamItem = playlist.getItem(trackIndex);

                    if (streamItem != null &&
                        streamItem.isDownloadable() &&
                        !streamItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(streamItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                streamItem.uri);
                            intent.putExtra(
                                "com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
                                true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Same as the previous group but with autoplay false in both the bound call and the
            // fallback intent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(trackIndex);

                    if (downloadItem != null &&
                        downloadItem.isDownloadable() &&
                        !downloadItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(downloadItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                downloadItem.uri);
                            intent.putExtra(
                                "com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback for this
            // group.
            case 13:
            {
                if (playlist != null &&
                    cacheService != null)
                {
                    AudioItem streamCacheItem = playlist.getItem(trackIndex);

                    if (streamCacheItem != null)
                    {
                        cacheService.cancelDownload(streamCacheItem.uri);
                    }
                }
                break;
            }

            case 14:
            {
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:
            {
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Acts only when the chosen row is the current track of the service's playlist; the
            // resume index and auto-play are cleared before the pause action is sent.
            case 16:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        // Clear resume state
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;
            }

            // Same conditions as the pause group, but sends the stop action.
            case 17:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        // Clear resume state
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
            }

            // Resets a track's progress to 0: for the current track of a matching playlist the
            // service also seeks to 0, otherwise only the cache service's stored progress is
            // reset; the list is redrawn whenever either branch ran.
            case 18:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    boolean refreshAdapter = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        // Clear resume state
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(
                                playlist.getUri(trackIndex),
                                0);
                        }

                        refreshAdapter = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(
                            playlist.getUri(trackIndex),
                            0);
                        refreshAdapter = true;
                    }

                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound cache service, or with a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(cacheItem.uri);
                        }
                        else
                        {
                            Intent deleteCacheIntent = new Intent(
                                "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteCacheIntent.putExtra(
                                "com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                cacheItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            }

            default:
            {
                // Super if unhandled
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed and a request is still
        // pending, the storage permission step follows; otherwise the pending request is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Check to see if write to storage is allowed
                if (pendingRingtoneType != -1 &&
                    pendingTrackIndex != -1)
                {
                    requestStoragePermission(
                        pendingRingtoneType,
                        pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(
            requestCode,
            resultCode,
            data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio289627_activity_title);
    }

    /**
     * Evaluates to "audio_event".
     */
    static private String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist: the resource array ids and file name go as
     * extras with SAVE_AFTER_EXPANDING true, and the outcome arrives as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intentToRun = new Intent(
            "com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio289627_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289627/playlist_772900_703316_289627";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The playlist shell is handed over through a static setter before startService, so it is
        // in place when the manager handles the intent.
        Audio289627_PlaylistManager.setCurrentPlaylist(expander.build());

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio289627_track_files);

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio289627_track_titles);

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio289627_track_descriptions);

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio289627_track_types);

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intentToRun);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through the same static setter and asks it to save
     * under PLAYLIST_FILE; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile()
    {
        Intent intentToRun = new Intent(
            "com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.SAVE",
            null,
            this,
            Audio289627_PlaylistManager.class);

        intentToRun.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);

        Audio289627_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intentToRun);
    }

    /**
     * Requests a load of PLAYLIST_FILE accepted only if it is not older than the given age; the
     * receiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent getFileIntent = new Intent(
            "com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.LOAD",
            null,
            this,
            Audio289627_PlaylistManager.class);

        getFileIntent.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
        getFileIntent.putExtra(
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
        startService(getFileIntent);
    }

    /**
     * Saves the first fully visible row and the playlist's state and index into the
     * activity-private preferences; NO_POSITION, as with an empty list, is stored as 0, and
     * nothing is written without a layout manager.
     */
    private void savePlaylistState()
    {
        // Save scroller state
        int listIndex = RecyclerView.NO_POSITION;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor;

                preferencesEditor = preferences.edit();

                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt(
                        PREF_LIST_INDEX,
                        listIndex);

                    if (playlist != null)
                    {
                        preferencesEditor.putString(
                            KEY_PLAYER_STATE,
                            playlist.playbackState.name());
                        preferencesEditor.putInt(
                            KEY_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout, which must contain the recycler, seek bar, title, time
        // labels and the music_controls stub that this class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(
            this,
            "material");
    }

    /**
     * Adds entries only for a valid track index; each entry uses the track index as its item id so
     * onContextItemSelected can recover it, and the info entry is added only when the item itself
     * is available.
     */
    @Override
    public final void onCreateItemContextMenu(
        ContextMenu trackMenu,
        int trackIndex)
    {
        if (playlist != null &&
            playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                trackMenu.setHeaderTitle(item.title);

                trackMenu.add(
                    6,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                trackMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check setAsSound makes.
            if (ringtoneMenuEnabled &&
                hasTelephony())
            {
                trackMenu.add(RINGTONE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                trackMenu.add(
                    NOTIFICATION,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                trackMenu.add(
                    ALARM,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled)
            {
                trackMenu.add(
                    4,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Media buttons
            if (viewId == R.id.play)
            {
                // Play hands the local playlist to the service, clears its resume index and sends
                // the play action for the playlist's current index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    // Clear resume state
                    audioService.startIndex = 0;

                    // Restart playback
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    intent.putExtra(
                        "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                        playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra(
                        "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                        0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist the previous action goes to the
                // service; otherwise only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Mirror of the previous-button branch using the service's next action or a manual
                // advance of the local playlist.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Indicators
            else if (viewId == R.id.indicator_shuffle)
            {
                // Two-state toggle between SEQUENTIAL and SHUFFLE, each with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row, defaulting to 0.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289627));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Return to last position in the list
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt(
                    PREF_LIST_INDEX,
                    0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh restarts at track 0 when the service is stopped, or paused on a
            // different playlist; e.g. a service paused on this same playlist keeps its position
            // and only the flag is cleared.
            if (refreshPending &&
                playlist != null &&
                audioService != null)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                boolean shouldRestart =
                    audioService.isStopped() ||
                    (audioService.isPaused() && !sameList);

                if (shouldRestart)
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * True whenever the service is connected and its playlist matches the local one, whether or
     * not audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * With the menu item available the action view is expanded at once and the flag cleared;
     * otherwise the flag asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on each call; it is enabled only while the service is playing
     * this playlist, set from the service's duration and position (-1 shown as 0:00), and kept
     * moving by seekUpdater while audio plays.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Update GUI
            if (audioService != null &&
                isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // is the case after playTrackAt and onStop null it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentSeekPosition = audioService.getPosition();

                    if (currentSeekPosition != -1)
                    {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(
                            seekUpdater,
                            1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                        {
                            // Only user drags seek, and only when the service's playlist is this
                            // one; the time label follows the thumb in either case.
                            if (fromUser &&
                                audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar)
                        {}

                        @Override
                        public void onStopTrackingTouch(SeekBar bar)
                        {}
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this activity's
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        // Play/Pause buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track locally, then, when the adapter has that item and the service is
     * connected, hands the playlist to the service and sends a play action with TRACK_INDEX; the
     * recycler must already have its adapter.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null &&
            audioService != null)
        {
            audioService.setPlaylist(playlist);

            // Clear resume state
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Restart playback
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                index);

            startService(intent);

            // Nulled so the next updateSeekBar pulls the new now-playing text from the service.
            trackTitleView = null;

            // Without a completed binding the play intent is also used to bind, and
            // onServiceConnected refreshes the screen; otherwise the seek bar is refreshed
            // directly.
            if (!serviceBound)
            {
                serviceStarted = true;

                // Connect to service
                bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The label is looked up once and cached; calls before the view exists are silently ignored.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view check so the text is saved by onSaveInstanceState even when no
        // title view exists.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing; it stops once playback
     * stops or once onStop has nulled the seek bar. A position of -1 is passed to setProgress,
     * which the SeekBar clamps to its minimum.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null &&
                seekBar != null)
            {
                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1)
                {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTime(TimeFormatter.format(currentSeekPosition));
                }
                else
                {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(
                        seekUpdater,
                        1000);
                }
            }
        }
    };

    // Connection to service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceRef yields the AudioService; after storing
        // it, the seek bar and blink state are refreshed and the two playlists reconciled.
        @Override
        public void onServiceConnected(
            ComponentName name,
            IBinder service)
        {
            // Get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update GUI
            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio289627.this.blinker != null)
                {
                    Audio289627.this.blinker.start();
                }
            }

            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; a matching service playlist replaces the
                // local one so activity and service share a single object, and the adapter is
                // pointed at it.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
                {
                    // Service's playlist is empty
                    audioService.setPlaylist(playlist);

                    // Clear resume state
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Playlist loaded again but same as service's playlist
                    playlist = servicePlaylist;

                    // Clear resume state
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh waiting for the service now starts track 0.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once connected, the cache service is told which file holds this activity's current-track
        // cache data.
        @Override
        public void onServiceConnected(
            ComponentName name,
            IBinder service)
        {
            // Get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCacheFile(CURRENT_TRACK_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started from another playlist does not change this screen.
            if (isPlayingCurrentPlaylist())
            {
                // Playback state change
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    intent.getIntExtra(
                        "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                        0);

                    // The STATE extra is parsed with PlaybackState.valueOf, so it must carry the
                    // exact name of a constant.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Paused state starts the current-time blink.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (Audio289627.this.blinker != null)
                            {
                                Audio289627.this.blinker.start();
                            }

                            break;
                        }

                        // Preparing shows the service's now-playing text and the pause button,
                        // stops the blink with the time label made visible again, and resets the
                        // position to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (Audio289627.this.blinker != null &&
                                currentTimeView != null)
                            {
                                Audio289627.this.blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (Audio289627.this.blinker != null &&
                                currentTimeView != null)
                            {
                                Audio289627.this.blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // Stopped resets the seek bar and time, shows play, stops the blink, and
                        // blanks the title unless it already shows the no_track string.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) Audio289627.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (Audio289627.this.blinker != null &&
                                currentTimeView != null)
                            {
                                Audio289627.this.blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Redrawn after any state broadcast so the rows reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int currentSeekPosition = intent.getIntExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION",
                            0);
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string; while stopped, real text is replaced
                    // by "" unless the title currently shows no_track, e.g. status "Song" plus new
                    // text "Next" while stopped gives an empty title.
                    if (text == null ||
                        text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
                {}
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action))
            {}
            else if (ACTION_RINGTONE_ERROR.equals(action))
            {}
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            // Applies playlist manager outcomes: a loaded or expanded playlist replaces the local
            // one, a failed load triggers expansion, and an expansion error stops the spinner.
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean sameList;
                Playlist.RepeatMode oldRepeatMode;
                Playlist.ShuffleMode oldShuffleMode;
                Playlist newPlaylist;

                // Computed before the playlist is replaced: true when the service is connected and
                // either has no playlist or holds one matching the old local playlist.
                sameList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();

                // The new playlist is taken from the manager's static handoff, and the previous
                // shuffle and repeat modes are applied to it.
                newPlaylist = Audio289627_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is saved back through
                    // the manager.
                    savePlaylistToFile();

                    // Handing the playlist over again is safe because sameList requires a
                    // connected service.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update GUI
                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio289627.this.blinker != null)
                        {
                            Audio289627.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist newPlaylist;
                boolean oldList;
                Playlist.RepeatMode oldRepeatMode;
                Playlist.ShuffleMode oldShuffleMode;

                // Same test as for a loaded playlist; no save follows here because expandPlaylist
                // already asked the manager to save after expanding.
                oldList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();

                newPlaylist = Audio289627_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (oldList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a new playlist arrived, so the spinner always stops once
                // expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

                if (playlistStatusStr != null)
                {
                    // The STATUS extra is parsed with PlaylistStatus.valueOf, so it must be the
                    // exact name of a constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service, carrying over the current track and playback state from
     * the service's old playlist when one exists.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null &&
            newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // Callers have already assigned the field playlist to the new list, so the equals
                // check below compares the service's playlist with the new one.
                Playlist.reset();

                // If the service's playlist is not the current one
                if (!oldPlaylist.equals(playlist))
                {
                    // A service playlist that differs and does not match the new one is kept: the
                    // method returns before handing anything to the service.
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int indexToSelect = oldPlaylist.getCurrentIndex();

                    // The old index is reused only when it still points at the service's current
                    // item; otherwise the new list is searched by item, then by URI. For example,
                    // if old index 3 holds the current item, index 3 is selected in the new list.
                    if (indexToSelect == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(indexToSelect), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            indexToSelect = newPlaylist.indexOf(currentItem);
                            if (indexToSelect == -1)
                            {
                                indexToSelect = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            indexToSelect = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(indexToSelect))
                    {
                        newPlaylist.setCurrentIndex(indexToSelect);
                    }
                }

                // The new list inherits the service's playback state whenever the service had a
                // playlist, including when the two lists are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the shuffle mode from the PREF_NAME preferences, defaulting to SEQUENTIAL when nothing
     * is stored.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getSharedPreferences(
            PREF_NAME,
            0);
        if (preferences != null)
        {
            String shuffleName = preferences.getString(
                KEY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());

            // Enum valueOf never returns null, so the fallback below runs only when
            // getSharedPreferences returned null.
            result = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        // Read current app state
        if (result == null)
        {
            // Fallback order: the local playlist, then the service, then SEQUENTIAL.
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else // Default to sequential shuffle
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the repeat mode the same way as getShuffleMode, with OFF as the stored default and as
     * the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences(
            PREF_NAME,
            0);
        if (preferences != null)
        {
            String repeatName = preferences.getString(
                KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(repeatName);
        }

        // Read current app state
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else // Default to no repeat
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Starts SetRingtoneService for a track after checks on external storage, the playlist, the
     * index, live streams and telephony; each failing check shows its own toast instead.
     */
    private void setAsSound(
        int trackIndex,
        int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams are refused for every sound type, named in the message through
                    // getTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone is refused on devices without telephony; notification and
                        // alarm sounds are still allowed there.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent intentToRun = new Intent(
                            this,
                            SetRingtoneService.class);

                        intentToRun.putExtra(
                            "com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intentToRun.putExtra(
                            "com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                        intentToRun.putExtra(
                            "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(intentToRun);
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to display strings; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        String result = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
            }
        }

        return result;
    }

    /**
     * Computes the primary and secondary colours and tints the control bar with them; -1, which as
     * ARGB is also opaque white, selects the toolbar-theme path.
     */
    private void applyThemeColors(int pColorPrimary)
    {
        if (pColorPrimary == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(
                this,
                R.attr.toolbar_theme);

            // Without a toolbar_theme attribute, the primary colour keeps its previous value.
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(
                        this,
                        toolbarTheme));
            }
            // else // no "toolbar_theme" attribute
        }
        else
        {
            this.primaryColor = pColorPrimary;
        }

        // The secondary colour defaults to the primary and becomes the theme's inactive variant of
        // it when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(
            this,
            R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(
                    this,
                    toolbarTheme),
                this.primaryColor);
        }

        // Play Button
        ImageView img;

        // Buttons and text labels get the primary colour, the shuffle and repeat indicators the
        // secondary; updateShuffleIndicator and updateRepeatIndicator later retint the indicators
        // by mode.
        img = (ImageView) Audio289627.this.findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(
                this.primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Pause Button
        img = (ImageView) Audio289627.this.findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(
                this.primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView tv;
        tv = (TextView) Audio289627.this.findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        // Current Time
        tv = (TextView) Audio289627.this.findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        // Previous Button
        img = (ImageView) Audio289627.this.findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(
                this.primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Next Button
        img = (ImageView) Audio289627.this.findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(
                this.primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        img = (ImageView) Audio289627.this.findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(
                this.secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        img = (ImageView) Audio289627.this.findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(
                this.secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Total Time
        tv = (TextView) Audio289627.this.findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null &&
            message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // INVISIBLE keeps the label's layout space, so the controls do not shift while it blinks;
        // the state handlers set it VISIBLE again after stopping the timer.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflates the options menu, pins the share action when enabled or removes it, and keeps the
     * refresh item only when needRefreshAction is set, replaying a refresh spin requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With the field null, startRefreshAnimation only records its request in
            // refreshSpinning.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(
        int pLowPopulationColor,
        int pNeutralSwatchTextColor)
    {
        // -1 means no toolbar colour was supplied, so the music controls keep their background;
        // the text colour passed to applyThemeColors may also be -1, which selects the theme
        // colours.
        if (pLowPopulationColor != -1)
        {
            toolbarColor = pLowPopulationColor;

            LinearLayout musicControls = (LinearLayout) Audio289627.this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // This also sets dynamic button colors
        applyThemeColors(pNeutralSwatchTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // Saves the list position before expanding so refreshAdapter can scroll back once the
            // expanded playlist arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The repeat items are applied, and counted as handled, only when a playlist exists.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(
                        repeatMode,
                        null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(
                        repeatMode,
                        null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(
                        repeatMode,
                        null);

                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String shareTrackTitle = "";

                // Prefers the service's now-playing text, unless empty or equal to no_track, with
                // the URI appended for remote items; otherwise labels the local current track; the
                // app name is the last fallback.
                if (audioService != null &&
                    audioService.hasTrack())
                {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if (currentTrackTitle != null &&
                        currentTrackTitle.length() > 0 &&
                        !currentTrackTitle.equals(getString(R.string.no_track)))
                    {
                        shareTrackTitle = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (shareTrackTitle.length() > 0)
                            {
                                shareTrackTitle += " ";
                            }
                            shareTrackTitle += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    shareTrackTitle = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareTrackTitle.length() == 0)
                {
                    shareTrackTitle = getString(
                        R.string.listening_to,
                        AppNameHelper.getAppName(
                            Audio289627.this,
                            appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    shareTrackTitle);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;
            }

            // Handled even without a connected service, so the item then does nothing.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        return handled ||
            super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            // A new info view is inflated each time the dialog is created and kept in
            // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child views.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                DialogInterface dialog,
                                int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            }

            // Progress dialog shown while track info loads; cancelling it stops the task and
            // removes the dialog, so the next showDialog builds a fresh one.
            case DIALOG_SHARE:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // A cancel after the task has finished finds infoTask null and does
                            // nothing here.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;

                                pendingInfoItem = null;

                                removeDialog(DIALOG_SHARE);
                            }
                        }
                    });

                break;
            }

            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * service's playback; it returns true when any entry changed so onPostExecute redraws the
     * list. Everything is read through the activity field, which must be assigned before execute.
     */
    final class CacheStateTask
        extends AsyncTask
    {
        Audio289627 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean result = false;

            if (activity.playlist != null &&
                activity.cacheService != null)
            {
                // Both network policies are read once per run; when caching is not allowed, every
                // downloaded entry is treated as having no file.
                boolean restoreCachePolicy = NetworkState.isCacheAllowed();
                boolean queuePolicy = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // With a different playlist in the service, AudioItem.empty() stands for the
                    // current item so no row is treated as current.
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0;
                        i < trackCount &&
                            !this.isCancelled();
                        i++)
                    {
                        AudioItem strayItem = activity.playlist.getItem(i);
                        if (strayItem != null)
                        {
                            String strayUrl = strayItem.uri;

                            boolean currentIndex = strayItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(
                                strayUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(strayUrl);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded entry whose file is gone, or whose caching is
                                    // not allowed, is marked as not downloaded.
                                    boolean exists = restoreCachePolicy &&
                                        activity.cacheService != null &&
                                        strayUrl != null &&
                                        strayUrl.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(strayUrl)).exists();

                                    if (!exists)
                                    {
                                        // Cached file is missing
                                        activity.cacheService.setDownloaded(strayUrl, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (queuePolicy &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (strayItem.isDownloadable() &&
                                        !strayItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(
                                            strayItem.uri,
                                            false,
                                            false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry marked playing or streaming that is not the
                                    // service's current track is set back to STOPPED.
                                    if (!sameList || !currentIndex)
                                    {
                                        // Marked as playing but not the current track
                                        activity.cacheService.setStatus(strayUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; for example a streamed
                            // track at index 2 becomes STREAMING and the result turns true.
                            if (sameList &&
                                currentIndex)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        // Current stray item is now playing
                                        activity.cacheService.setStatus(strayUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        // Current stray item is now playing
                                        activity.cacheService.setStatus(strayUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(strayUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else // no audio service
                {
                    // Without the audio service only the missing-file check runs.
                    int trackCount = activity.playlist.size();

                    for (int i = 0;
                        i < trackCount &&
                            !this.isCancelled();
                        i++)
                    {
                        AudioItem strayItem = activity.playlist.getItem(i);
                        if (strayItem != null)
                        {
                            String strayUrl = strayItem.uri;

                            if (activity.cacheService.hasItem(
                                strayUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(strayUrl);

                                if (cacheItem.downloaded)
                                {
                                    boolean exists = restoreCachePolicy &&
                                        activity.cacheService != null &&
                                        strayUrl != null &&
                                        strayUrl.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(strayUrl)).exists();

                                    if (!exists)
                                    {
                                        // Cached file is missing
                                        activity.cacheService.setDownloaded(strayUrl, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed as a Boolean for onPostExecute, which unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean value = (Boolean) result;

            // The list is redrawn only for an uncancelled run that reported a change and only
            // while the recycler exists.
            if (!this.isCancelled() &&
                value == true &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {}
    }
}
