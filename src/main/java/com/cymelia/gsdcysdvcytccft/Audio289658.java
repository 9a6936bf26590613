/*
 * Activity that shows a playlist of audio tracks in a RecyclerView, with a control bar for play,
 * pause, previous, next, shuffle and repeat, and drives a bound playback service and a bound cache
 * service. The playlist is either built in onCreate straight from resource arrays or, when it is
 * expandable, requested from a playlist manager service by intent and handed back by broadcast,
 * after which applyPlaylist passes it to the playback service. onStart binds both services and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so
 * service-driven UI updates arrive only between those two calls. Shuffle and repeat modes are
 * stored in a shared preferences file and read again each time the menu or the indicators are
 * refreshed. Row context menu actions pass through permission and settings checks before a track
 * goes to a ringtone service, and a track info dialog is filled by background metadata tasks.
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
 * Implements the adapter's row click and row context menu callbacks and View.OnClickListener for
 * the control bar, so these paths lead into playTrackAt, the onContextItemSelected switch and
 * onClick.
 */
public class Audio289658 extends AndromoActivity implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    //
    // Logging
    //

    private static boolean debugEnabled = true;

    //
    // Initial checking for parent activity
    //

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    //
    // Custom toolbar
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // end isToolbarEnabled

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // end getHandleCustomWindowColor

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // end isDetailActivity

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ActivityHelper with the "material" key. Because the helper is
        // static, every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    } // end isParentReachable

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // end getActivityTypeForAnalytics

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289658_activity_title);
    } // end getActivityTitleForAnalytics

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout whose views onCreate looks up: the music_controls stub,
        // the recycler list and the ad container.
        setContentView(R.layout.audio_main);
    }

    //
    // Custom toolbar
    //

    int appNameResId = -1;  // default color to start
    /**
     * Last toolbar background color received from onToolbarSwatchReady. It is copied onto the
     * control bar so the bar matches the toolbar.
     */
    private int toolbarColor;

    /**
     * Either color arrives as -1 when none is available. A -1 background leaves the control bar
     * unchanged, while the text color is always forwarded so applyThemeColors can fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryTextColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // onCreate inflates the stub with NO_ID, so the inflated root keeps the id from its
            // own layout file. This lookup finds the bar only when that root carries this id, and
            // the null check covers the case where it does not.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even when the background is -1, so the text and icon tints still follow the theme.
        applyThemeColors(primaryTextColor);
    } // onToolbarSwatchReady

    /**
     * Tint for the active controls and texts. It starts as white with alpha 0xdf until
     * applyThemeColors resolves a color from the theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is inactive. A toolbar theme
     * turns it into the theme's inactive shade of textColor.
     */
    private int iconColor = 0xdfffffff;

    /**
     * With -1, the text color comes from the toolbar_theme attribute, and keeps its previous value
     * when that attribute is missing. Any other value is used as is. The icon color then starts
     * from the text color and is replaced by the theme's inactive shade of it when a toolbar theme
     * exists.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (iconTheme != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iconTheme));
        }
        else
            textColor = primaryTextColor;
        // Gives iconColor a usable value even when no toolbar theme resolves below.
        iconColor = textColor;
        int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (iconTheme != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, iconTheme), textColor);
        // Play, pause, previous, next and both time texts take the full text color. Only the two
        // mode indicators start with iconColor, so updateShuffleIndicator and
        // updateRepeatIndicator can show an active mode by switching them to textColor.
        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(textColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(textColor);
    }

    //
    // Initialization
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every lookup below depends on the content layout already being in place when this call
        // returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289658_activity_title);

        // inflate the music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub there is no control bar, and each later lookup of a control view is
        // null-checked for that case.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in music_controls.xml instead of
            // giving it an id chosen here.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            // Hides the stub when inflation produced no view.
            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }

        // retrieve views associated with controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are kept in fields so updatePlayPauseButtons can swap their visibility
        // later. All six controls share onClick, which tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // initialize the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so
        // notifyDataSetChanged, which this class calls often, does not force the list to
        // re-measure itself.
        recyclerView.setHasFixedSize(true);
        // Kept in a field because refreshAdapter scrolls it and savePlaybackState reads the first
        // fully visible row from it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get default accent color
        if (appNameResId == -1)
            appNameResId = AppNameHelper.getAppNameResId(this);

        // restore values from saved instance state
        boolean trackInfoPending;
        // Restores state from a previous instance, such as after rotation: the track info dialog
        // fields, the status line and the refresh action flags, using the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // restore track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a lookup was running or the dialog was open. In
            // either case the playlist load below passes a max age of 0 instead of one day.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, because onSaveInstanceState stores the scroll offset only
            // while the dialog is open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // restore status text
            statusText = savedInstanceState.getString("StatusText");
            // statusText mirrors the last text given to setTitleText, so this puts back the title
            // line that was visible before recreation.
            if (statusText != null)
                setTitleText(statusText);
            // restore state of action items
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Decides whether onCreateOptionsMenu keeps the refresh item and whether it starts the
            // spinner at once.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            // On a fresh start there is no dialog or lookup to resume.
            trackInfoPending = false;
        }

        // create default playlist
        refreshPending = false;
        // The playlist is built or requested only when the manager is not already loading it.
        // Otherwise its PLAYLIST_LOADED broadcast, received once onStart registers the receiver,
        // delivers the playlist.
        if (!Audio289658_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable depends on the track types and files arrays. A
            // non-expandable playlist is built here synchronously from the resource arrays, and an
            // expandable one goes through the manager service.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289658_track_types,
                    R.array.Audio289658_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289658/playlist_772900_703316_289658";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio289658_track_files,
                        R.array.Audio289658_track_titles,
                        R.array.Audio289658_track_descriptions,
                        R.array.Audio289658_track_types);
                // The built playlist carries the stored shuffle and repeat modes and this class's
                // name.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter now. audioService is still null in onCreate and
                // refreshPending was just cleared, so refreshAdapter's playback step does nothing
                // here.
                refreshAdapter();
            }
            else {
                // create deferred playlist
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to ONE_DAY old. A start where track
                // info was open or loading passes 0 instead.
                if (!showingTrackInfo && !trackInfoPending)
                    loadPlaylist(ONE_DAY);
                else
                    loadPlaylist(0);
            }
        }
        else {
            // Playlist loading is currently in progress
            if (savedInstanceState == null) {
                // On a first launch while the manager is busy, the expandable flag is computed
                // again and decides whether the refresh action appears. A recreated instance keeps
                // the flags restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289658_track_types,
                        R.array.Audio289658_track_files);
            }
            // When the manager is expanding, the spinner is requested. If the menu item does not
            // exist yet, showRefreshSpinner only records startProgressPending.
            if (Audio289658_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // enable volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show banner ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        // save the current screen rotation
        Display display = ((WindowManager)getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // apply the colors
        applyThemeColors(-1);
    }

    //
    // Support for the options menu
    //

    private boolean startProgressPending;  // start progress when action available
    /**
     * Read by onCreateOptionsMenu to decide whether the refresh item is kept and referenced, or
     * removed.
     */
    private boolean needRefreshAction;  // true when refresh action visible in menu

    /**
     * Runs on every menu invalidation. refreshMenuItem is set again each time, so it never points
     * to an item from an earlier menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // show the share action if it is enabled
        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started here, now that the item is
        // available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshSpinner();
        }
        else {
            // With no refresh item, showRefreshSpinner and hideRefreshSpinner fall back to the
            // startProgressPending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked sub-items always reflect the stored
     * modes, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int idOfItemToSelect = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    idOfItemToSelect = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(idOfItemToSelect);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF is also the result when no case below matches.
                int idOfItemToSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        idOfItemToSelect = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        idOfItemToSelect = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        idOfItemToSelect = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = subMenu.findItem(idOfItemToSelect);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Stores the visible list row first, so refreshAdapter can scroll back to it once
                // the expanded playlist arrives.
                savePlaybackState();  // save where we are
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio289658.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Stop is sent as a startService intent built from the bound service's own stop
                // action and class, so nothing happens while no service instance is held.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio289658.this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices still return false after setting the mode, so the event also
                // reaches the base class handler.
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only when a playlist exists. Otherwise the event goes
                // to the base class.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;
            case R.id.share: {
                String textToShare = "";
                // Share text comes from the first of these that applies. First, the service's
                // current title, unless it is empty or equals the no_track string, followed by the
                // URL when the item allows it. Next, the activity playlist's current item. Last,
                // the listening_to string formatted with AppNameHelper.accentFor.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (textToShare.length() > 0)
                            textToShare += " ";
                        textToShare += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0)
                    textToShare = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                break;
            }
            default:
                consumed = false;
                break;
        }
        // Items that were not handled, or were deliberately left unconsumed, are offered to the
        // base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    //
    // Support for playlist management service
    //

    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call with a bound service, or the next service connection
     * with a playlist, starts playback at track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;  // reference to the refresh action menu item

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.LOAD",
                null, this, Audio289658_PlaylistManager.class);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289658_playlist.json");
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Gives the manager a playlist built without resources, through its static setCurrentPlaylist,
     * together with the resource array ids needed to fill it, and asks it to save the result. The
     * receiver reads the filled playlist back on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289658_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289658/playlist_772900_703316_289658";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The playlist travels through a static slot on the manager rather than inside the intent,
        // so it is set before startService.
        Audio289658_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289658_track_files);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289658_track_titles);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289658_track_descriptions);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289658_track_types);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289658_playlist.json");
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Writes the current playlist to the same JSON file that loadPlaylist reads. As with
     * expansion, the playlist is passed through the manager's static slot before the intent is
     * sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.SAVE",
                null, this, Audio289658_PlaylistManager.class);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289658_playlist.json");
        Audio289658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    //
    // Support for audio playback service
    //

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when connection to playback service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service instance from the ServiceBinder's serviceRef. From here on, UI
            // refreshes and control intents use this reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // update the UI to reflect the current state of the service
            updateSeekBar();
            // When this playlist is loaded in the service and playback is paused, the current time
            // starts blinking.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkScheduler != null)
                    blinkScheduler.start();
            }
            // tell the service about the playlist if we have one
            if (playlist != null && audioService != null) {
                // check if the playlist matches the one in the service
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // service doesn't have a playlist yet, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist)) {
                    // use the service's playlist instance
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // When the service already holds a matching playlist, this activity adopts the
                    // service's instance and hands it to the adapter, so row highlighting follows
                    // the service's current index. A service playlist that does not match is left
                    // alone.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A refresh that was requested before the service bound starts track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // update the play options indicators
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        } // end onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the last instance until onDestroy sets
            // it to null.
            serviceBound = false;
        } // end onServiceDisconnected
    };

    /**
     * True while connected to the playback service.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop. It stops onStart from binding a
     * second time before the connection callback arrives.
     */
    private boolean serviceStarting = false;
    private AudioService audioService;  // audio service

    //
    // Support for audio cache service
    //

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's cache data file on every connection.
            cacheService.setCurrentCacheFile("Audio289658_cache.dat");
        } // end onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache request reference together with the bound flag.
            cacheRequest = null;
        } // end onServiceDisconnected
    };

    private boolean cacheBound;  // true when bound to the audio cache service
    private CacheLoader cacheRequest;
    private AudioCacheService cacheService;  // audio cache service

    /**
     * True only with a bound cache service and a non-empty uri whose cache file path exists on
     * disk. CacheSyncTask uses it to clear download flags for files that are gone.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    //
    // Support for audio playback UI
    //

    private static final long SEEK_UPDATE_MILLISECS = 1000L;

    /**
     * Looks up the seek bar again on each call, because onStop nulls the field. The bar is enabled
     * only while the service holds this playlist; its max is the track duration, and position or
     * duration -1 shows as 0:00. While playing, it schedules progressUpdater for one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is nulled in onStop and playTrackAt, so the title is taken from
                    // the service only after one of those resets.
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int timeInt = audioService.getPosition();
                    if (timeInt != -1) {
                        seekBar.setProgress(timeInt);
                        setCurrentTimeText(TimeFormatter.format(timeInt));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    timeInt = audioService.getDuration();
                    if (timeInt != -1)
                        setTotalTimeText(TimeFormatter.format(timeInt));
                    else
                        setTotalTimeText("0:00");
                    // Starts the one-second refresh loop. progressUpdater keeps posting itself
                    // only while the service is still playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_MILLISECS);
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is in the service, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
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
                // Play or pause visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or another playlist in the service, the bar stays visible but
                // disabled.
                seekBar.setEnabled(false);
            }
        }
    } // end updateSeekBar

    /**
     * Posted on the seek bar one second at a time. It stops rescheduling itself once the service
     * stops playing, or once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeInt = audioService.getPosition();
                    if (timeInt != -1) {
                        seekBar.setProgress(timeInt);
                        setCurrentTimeText(TimeFormatter.format(timeInt));
                    }
                    else {
                        seekBar.setProgress(timeInt);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_MILLISECS);
                }
            }
        } // end run
    }; // end progressUpdater

    /**
     * Each tick shows or hides the current time view and then flips blinkOn, so consecutive ticks
     * alternate. It is started while this playlist is paused, and stopped on Preparing, Playing
     * and Stopped states and in onDestroy.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        } // end run
    });

    private SeekBar seekBar;  // seek bar on UI
    private TextView currentTimeView;  // on UI
    private TextView totalTimeView;  // on UI
    private ImageButton playButton;  // play button on UI
    private ImageButton pauseButton;  // pause button on UI
    /**
     * Created with the activity on the main thread, so its posts run on the UI thread.
     * showTrackInfo uses it to apply task results.
     */
    private final Handler mainHandler = new Handler();

    //
    // Support for audio track adapter
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action.
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // set the context menu header and add menu items
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when phone service is reported. hasPhoneService also
            // returns true when no TelephonyManager is available.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    } // end onCreateItemContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one path. Without permission to write system
            // settings, the user is first sent to the system settings screen; storage permission
            // is checked next, and only then does setAsRingtone run.
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStorageThenSetAs(CONTEXT_MENU_SET_RINGTONE, position);
                    else
                        requestWriteSettingsThenSetAs(CONTEXT_MENU_SET_RINGTONE, position);
                }
                break;
            case GROUP_ID_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStorageThenSetAs(CONTEXT_MENU_SET_NOTIFICATION, position);
                    else
                        requestWriteSettingsThenSetAs(CONTEXT_MENU_SET_NOTIFICATION, position);
                }
                break;
            case GROUP_ID_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStorageThenSetAs(CONTEXT_MENU_SET_ALARM, position);
                    else
                        requestWriteSettingsThenSetAs(CONTEXT_MENU_SET_ALARM, position);
                }
                break;
            case GROUP_ID_SHARE_TRACK:
                if (shareEnabled) {
                    // Builds the share text the same way as the toolbar share does. A missing
                    // playlist or item only shows a toast and starts no intent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String textToShare = buildNowPlayingText(item);
                            if (textToShare.length() == 0)
                                textToShare = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else {
                            Toast.makeText(Audio289658.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio289658.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Stores the item and shows the progress dialog. onPrepareDialog for that
                        // dialog starts the metadata lookup from pendingTrackItem.
                        pendingTrackItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched. With a bound
                    // cache service the call is direct; otherwise a DOWNLOAD intent starts the
                    // cache service. The last download argument and the AUTOPLAY extra are true
                    // here and false in the continue case.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case GROUP_ID_CONTINUE_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Same as the download case, except that the last download argument and
                    // AUTOPLAY are false and no analytics name is built.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUP_ID_CANCEL_DOWNLOAD_TRACK:
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            // Both play-after cases start the track at that row, exactly like a row click.
            case GROUP_ID_PLAY_AFTER_DOWNLOAD:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_ID_PLAY_AFTER_CACHE:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_ID_PAUSE_AFTER_CACHE:
                // Pause and stop act only when the row is the current track of this same playlist
                // in the service. Any other row is ignored.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio289658.this, audioService.getClass()));
                }
                break;
            case GROUP_ID_STOP_AFTER_CACHE:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio289658.this, audioService.getClass()));
                }
                break;
            case GROUP_ID_REWIND_AFTER_CACHE:
                // For the service's current track, the player seeks to 0 and the cached progress
                // is reset. For any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        // signal the user interface to update itself
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy directly through a bound cache service, or otherwise through
            // a DELETE intent.
            case GROUP_ID_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group consumes the event, even when a guard inside did nothing.
        return true;
    } // end onContextItemSelected

    /**
     * Stops the blink loop and cancels any running metadata task along with its pending item.
     * audioService is dropped only here, not on disconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }

        // kill track info task parameters
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // kill audio service instance
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    } // end onPause

    /**
     * Marks that a non-configuration instance is being retained before the base class returns it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    } // end onResume

    @Override
    protected void onUserLeaveHint() {
    } // end onUserLeaveHint

    String trackInfoTitle;  // receives R.layout.audio_track_info
    String trackInfoAlbum;  // receives R.layout.audio_track_info
    String trackInfoArtist;  // receives R.layout.audio_track_info
    String trackInfoYear;  // receives R.layout.audio_track_info
    String trackInfoShoutcast;  // receives R.layout.audio_track_info
    String trackInfoDescription;  // receives R.layout.audio_track_info
    private View trackInfoView;  // R.layout.audio_track_info view
    int trackInfoScrollY;  // R.layout.audio_track_info scroll position
    boolean showingTrackInfo;  // true when track info dialog showing

    /**
     * onPrepareDialog passes a stream's uri here and fetches stream metadata only when this
     * returns true. A null value, or one equal to lastErrorHtml, leads straight to a dialog with
     * empty metadata.
     */
    private boolean isNewErrorHtml(String data) {
        return data != null && !data.equals(lastErrorHtml);
    }

    /**
     * Written by the stream metadata error callback for codes -1 and -3, and saved and restored
     * across recreation. volatile makes writes from another thread visible to later reads.
     */
    volatile String lastErrorHtml;
    AudioItem pendingTrackItem;  // item whose track info is being retrieved

    /**
     * May be called from task callbacks. It clears the task references at once and posts all UI
     * work to the main thread: remove the progress dialog, fill the trackInfo fields, then show
     * the info dialog. A null item only removes the progress dialog.
     */
    @SuppressWarnings("Convert2Lambda")
    private void showTrackInfo(AudioItem item, TrackMetadata trackMetadata, final TrackInfo info) {
        // clear references to old track information task instance
        trackInfoTask = null;
        pendingTrackItem = null;
        // show metadata in main thread message queue
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the progress dialog if shown
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (item == null)
                        return;
                    // With stream metadata, the title gets the current song after a blank line,
                    // and the stats text lists online status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + trackMetadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        int res;
                        // online is treated as a flag: any non-zero value reads as online.
                        res = trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(res) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                    }
                    else {
                        // Without metadata, the title is the item title alone and the stats text
                        // is empty, which hides that row in the dialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;  // scroll to top
                    // show the track info dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                } // end Runnable.run
            }); // end post to main thread queue
        }
    } // end showTrackInfo

    /**
     * These are managed dialogs, created once per id and reused, with onPrepareDialog run before
     * each showing. removeDialog discards the cached progress dialog, so the next showing creates
     * and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the scroll offset and a recreated instance does not count
                                // the dialog as open.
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
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup task, clears its references
                        // and discards the dialog. With no task stored, only the platform's normal
                        // cancel happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    } // end onCreateDialog

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives this activity's playlist to the service and asks it to
                    // play from the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they only move the playlist's current index and redraw the list,
                // without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio289658.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    // signal the user interface to update itself
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio289658.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio289658.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // signal the user interface to update itself
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio289658.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, not on the playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    } // end onClick

    /**
     * Undoes what onStart set up. An expandable playlist is saved first, unless the manager is
     * already saving, so a later loadPlaylist finds the current list.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // if the playlist is expandable and we are not saving it in another thread
        if (playlistExpandable && !Audio289658_PlaylistManager.isSaving(this)) {
            // save the playlist
            savePlaylist();
        }

        // kill asynchronous components so they do not do actions after activity is killed
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect the audio playback service
        if (serviceBound || serviceStarting) {
            // Unbinds whether the service is already connected or the bind is still in flight,
            // because bindService registered the connection in both cases.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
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
        // Nulling these forces the next setTitleText or updateSeekBar to look the views up again,
        // and makes progressUpdater stop rescheduling itself.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending spinner request.
        hideRefreshSpinner();
    } // end onStop

    /**
     * Each registration below is skipped when its receiver already exists. onStop unregisters and
     * nulls each one, so every start registers it exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read from preferences on each start.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // bind to the playback service
        // this will not cause the playback service to start playback
        if (!serviceBound && !serviceStarting) {
            // Setting the flag before bindService keeps a repeated onStart from binding twice.
            serviceStarting = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null,
                    Audio289658.this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, with no flag guard.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // listen for state and position changes from playback service
        if (audioServiceReceiver == null) {
            // The playback service reports state, now-playing text, position, track and error
            // changes through these actions.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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

        // listen for success or failure of the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // listen for broadcasts from playlist manager service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the seek bar to reflect service state
        updateSeekBar();
    } // end onStart

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;  // listens for playlist broadcasts from playlist manager

    /**
     * Handles replies from the playlist manager. A loaded or expanded playlist replaces this
     * activity's one, takes the stored modes, goes to the service and is shown;
     * PLAYLIST_NOT_LOADED triggers expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService svc = audioService;
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist, or one matching the old playlist, and then the service is switched
                // to the new instance below.
                boolean isSamePlaylist = svc != null &&
                        (svc.getPlaylist() == null ||
                                svc.getPlaylist().matches(playlist));
                // Modes are read from preferences and applied to the delivered playlist, so it
                // follows the user's stored choice rather than the modes it was saved with.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio289658_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // replace current playlist in application
                    playlist = newPlaylist;
                    // make sure the play options match the user's preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // update the service
                    applyPlaylist(playlist);
                    // refresh the UI
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // save this playlist so it is not loaded again
                    savePlaylist();
                    // if the newly loaded playlist is the running playlist,
                    // tell the service about the new playlist instance
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the seek bar is brought in line with the service, and a
                    // paused playback of this playlist starts the blink.
                    updateSeekBar();
                    // if we are playing and the playlist is paused, start blinking
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkScheduler != null)
                                    blinkScheduler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be used, it is built from resources through
                // expansion.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService svc = audioService;
                boolean isSamePlaylist = svc != null &&
                        (svc.getPlaylist() == null ||
                        svc.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio289658_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // if the newly expanded playlist is the running one,
                    // tell the service about the new playlist instance
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was delivered.
                hideRefreshSpinner();
            }
            else if (!"com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.ERROR".equals(action)) {
                String data = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (data != null) {
                    // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // end PlaylistManagerReceiver class

    @SuppressWarnings("Convert2Lambda")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // end AudioCacheServiceReceiver class

    /**
     * Returning from the stopped state refreshes an expandable playlist according to the manager's
     * last status: EXPANDED expands again from resources, SAVED reloads the file if it is under a
     * day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289658_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    } // end onRestart

    private AudioServiceReceiver audioServiceReceiver;  // receiver for broadcasts from playback service

    /**
     * Holds the context menu action code and row position that are waiting on a permission or
     * settings result. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;  // for dialog permission handling

    /**
     * Records the action and row. When storage permission is already granted, setAsRingtone runs
     * at once; otherwise permission is requested, after a rationale dialog when the platform
     * suggests one. The result returns to onRequestPermissionsResult with the action code as the
     * request code.
     */
    private void requestStorageThenSetAs(final int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289658.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the rationale drops the pending
                                        // action.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has been granted, continue as usual
            switch (requestCode) {
                // Codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
                // TYPE_ALARM.
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The row comes from pendingRequestArg, because the permission result carries only the request
     * code. Both pending values are cleared afterwards, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Return whether the phone type is not "none".
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the action, asks the user to confirm, then opens the system screen for changing
     * system settings. onActivityResult picks up the pending action when the user returns.
     */
    private void requestWriteSettingsThenSetAs(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Continues to the storage permission step only when settings can now be written and both
     * pending values are set. If settings still cannot be written, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStorageThenSetAs(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Group ids for row context menu entries. The group picks the action in onContextItemSelected,
     * and each entry's item id carries the row.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE_TRACK = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_TRACK = 11;
    private static final int GROUP_ID_CONTINUE_DOWNLOAD_TRACK = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int GROUP_ID_PLAY_AFTER_DOWNLOAD = 14;
    private static final int GROUP_ID_PLAY_AFTER_CACHE = 15;
    private static final int GROUP_ID_PAUSE_AFTER_CACHE = 16;
    private static final int GROUP_ID_STOP_AFTER_CACHE = 17;
    private static final int GROUP_ID_REWIND_AFTER_CACHE = 18;
    private static final int GROUP_ID_DELETE_TRACK = 19;

    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //
    // Support for BlinkTimer
    //

    private boolean blinkOn;  // toggled on each blink of the current time

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. It is passed as the maximum age of a saved playlist
     * when loading.
     */
    private static final long ONE_DAY = 1000l * 60l * 60l * 24l;

    //
    // Support for parcelable instance state
    //

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the dialog fields, status line and action flags under the keys onCreate reads
        // back. The scroll offset is saved only while the info dialog is open, and otherwise
        // onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        // save values from track info dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoLayout = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoLayout != null) {
                // The live offset is copied into the field as well as into the bundle.
                trackInfoScrollY = trackInfoLayout.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // save state of action items
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save status text
        savedInstanceState.putString("StatusText", statusText);
    } // end onSaveInstanceState

    /**
     * Last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    //
    // Support for context menu and track info dialog
    //

    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    /**
     * Request code for the system settings screen, checked in onActivityResult. It is kept apart
     * from permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    //
    // Handlers for metadata task
    //

    TrackInfoTask trackInfoTask;

    /**
     * Always returns "audio_event": the fixed title "Audio" in lower case plus the suffix.
     */
    private static String buildEventName() {
        // build analytics event name from title
        String activityTitle = "Audio";
        String eventTitle = activityTitle.toLowerCase();
        return eventTitle + "_event";
    }

    /**
     * Kept so onStop can cancel a running sync.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that brings the cache records for this playlist in line with the actual
     * state. Downloaded flags are cleared when downloads may not be kept or the file is missing,
     * queued items are downloaded when allowed, and play states are corrected against the
     * service's current item. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio289658 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean dataModified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // get cache settings
                boolean keepDownloads = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // get the current playing item
                    boolean playlistIsCurrent = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is compared instead,
                    // and playlistIsCurrent being false already keeps the current-item branch
                    // below from running.
                    AudioItem currentItem = (playlistIsCurrent) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // iterate through the playlist
                    int playlistSize = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int pos = 0; pos < playlistSize && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean currentMatch = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // set item state to not downloaded if the file does not exist
                            if (cacheItem.downloaded) {
                                // A download flag stays set only when downloads may be kept and
                                // the cached file still exists.
                                if (!keepDownloads || !activity.cachedFileExists(uri)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dataModified = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // download the item
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri, false, false);
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING is set to STOPPED unless
                                // it is the service's current item in this playlist.
                                if (!playlistIsCurrent || !currentMatch) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataModified = true;
                                }
                            }
                        }
                        // set the service status for the current item
                        if (playlistIsCurrent && currentMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    dataModified = true;
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    dataModified = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dataModified = true;
                            }
                        }
                    }
                }
                else {
                    // check the items that are supposed to be downloaded
                    int playlistSize = activity.playlist.size();
                    // Without a playback service, only the downloaded flags are checked.
                    for (int pos = 0; pos < playlistSize && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!keepDownloads || !activity.cachedFileExists(uri)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dataModified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataModified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataModified = (Boolean) result;
            // The redraw is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && dataModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } // end onPostExecute

        @Override
        protected final void onCancelled()
        {
        }
    } // end CacheSyncTask class

    /**
     * Formats the title followed by any of artist, album and year in parentheses, joined by
     * commas, then the uri for remote items, and wraps the result in the listening_to string. For
     * example, title T with album A and year Y gives "T (A, Y)". An item without a title uses its
     * uri alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Remote items also carry their uri, separated from the text by a space.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    } // end buildNowPlayingText

    /**
     * Replaced in onStart by the default play mode from preferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    //
    // Support for changing system settings
    //

    private void setAsRingtone(int position, int ringtoneType) {
        // make sure the external storage state allows making files
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage. Otherwise the toast names the sound type
        // through typeLabel.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
            }
            else {
                Toast.makeText(Audio289658.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // check that the source is a file that can be set as a ringtone
            if (item != null) {
                // A live stream cannot be set as a sound. A phone ringtone also needs phone
                // service, while notification and alarm sounds do not.
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio289658.this,
                            getString(R.string.unable_to_set_live_stream,
                                    typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio289658.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // request the service to set the item as a ringtone
                    Intent intent = new Intent(
                            Audio289658.this, SetRingtoneService.class);
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts are registered
                    // in onStart.
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Audio289658.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio289658.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    } // end setAsRingtone

    /**
     * Maps the three RingtoneManager types used in this class to display labels, and throws
     * IllegalArgumentException for any other value.
     */
    private String typeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    } // end typeLabel

    /**
     * Moves the service to a newly delivered playlist while keeping its place. If the service's
     * playlist is not equal to the playlist field but matches the new one, the playing track is
     * found in the new list: by the service playlist's index when that item is the one playing,
     * otherwise by item and then by uri. A service playlist that matches neither is left alone and
     * nothing is applied.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                // get the playlist in the playback service
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.reset();
                    boolean isSamePlaylist = svcPlaylist.equals(playlist);
                    if (!isSamePlaylist) {
                        if (svcPlaylist.matches(newPlaylist)) {
                            // determine current track index in new playlist
                            int index = svcPlaylist.getCurrentIndex();
                            if (index != -1) {
                                AudioItem svcItem = svcPlaylist.getItem(index);
                                AudioItem currentSvcItem = audioService.getCurrentItem();
                                if (!AudioItem.areSame(svcItem, currentSvcItem)) {
                                    index = -1;  // reset for search by URL below
                                }
                            }
                            if (index == -1) {
                                // find the current track in the new playlist
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    index = newPlaylist.indexOf(currentItem);
                                    if (index == -1) {
                                        index = newPlaylist.indexOfUri(currentItem.uri);
                                    }
                                }
                            }
                            // A track that is not found leaves the new playlist's index unchanged.
                            if (newPlaylist.isValidIndex(index)) {
                                // set the track index in the new playlist
                                newPlaylist.setCurrentIndex(index);
                            }
                        } else {
                            // The service holds a different playlist, so it keeps it and the new
                            // one is not applied.
                            return;
                        }
                    } // end if not same playlist
                    // update the new playlist to the existing play state
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                // update the service to use the updated playlist
                audioService.setPlaylist(newPlaylist);
                // Each setPlaylist call on the service in this class is followed by resetting
                // startIndex to 0.
                audioService.startIndex = 0;
            }
        }
    } // end applyPlaylist

    /**
     * On first use, creates the adapter with this activity as its click and context menu listener;
     * afterwards it only swaps the playlist in. It then scrolls to the list row last saved by
     * savePlaybackState, or 0 if none was saved.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // handle no adapter by creating one
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio289658));
            }
            else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore the list index and scroll to it
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // start playback if a refresh is pending
            if (refreshPending && playlist != null && audioService != null) {
                boolean matchesServicePlaylist = playlist.matches(audioService.getPlaylist());
                // A pending refresh starts track 0 only when the service is stopped, or paused on
                // another playlist, and the flag is then cleared. Without a playlist or a bound
                // service the flag stays set for onServiceConnected.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    } // end refreshAdapter

    /**
     * Expands the refresh item's action view as the spinner. Without the item, the request is
     * remembered and carried out when onCreateOptionsMenu creates it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            // save an indication that the spinner must be started when available
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending request even when no item exists, so a later menu does not start a stale
     * spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Stores the first fully visible row (0 when findFirstCompletelyVisibleItemPosition returns
     * -1), plus the playlist's playback state name and current index, in this activity's private
     * preferences. commit writes synchronously.
     */
    private void savePlaybackState() {
        // save last values
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    } // end savePlaybackState

    /**
     * True when a service instance is held and its playlist matches this activity's playlist,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The active SHUFFLE mode is tinted with textColor and keeps its current drawable. SEQUENTIAL
     * and any other value reset the icon and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // end updateShuffleIndicator

    /**
     * OFF shows the plain repeat icon in iconColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted in textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // end updateRepeatIndicator

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * indicator, then stores it under PLAYLIST_MODE, where loadShuffleMode reads it. Choosing
     * SEQUENTIAL sets the field and shuffles neither list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            // set the play mode in this activity instance's playlist
            playlist.shuffleMode = shuffleMode;
            boolean isShuffleMode = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (isShuffleMode)
                playlist.shuffle();
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            // set the play mode in the playback service's playlist
            svcPlaylist.shuffleMode = shuffleMode;
            boolean isShuffleMode = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            // The service's list is shuffled only when it does not already have the same order as
            // this activity's just-shuffled list, or when this activity has no playlist.
            if (isShuffleMode && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
                svcPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    } // end setPlaylistMode

    /**
     * Sets the mode on the service and on the playlist, updates the indicator and stores it under
     * REPEAT_MODE for loadRepeatMode. A toast appears only for a non-empty message, so menu
     * choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    } // end setRepeatMode

    private boolean ringtoneEnabled = true;  // enable setting a track as ringtone
    private boolean notificationEnabled = true;  // enable setting a track as notification sound
    private boolean alarmEnabled = true;  // enable setting a track as alarm sound
    private boolean shareEnabled = true;  // enable sharing the current stream
    private boolean shareOnActionBar = true;  // allow share item on actionbar

    /**
     * Exactly one of play and pause is visible: pause while the service plays this playlist, and
     * play otherwise, even when the service is playing a different playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // requery the playback state based on args and current playlist
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses a single Toast, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String msgText) {
        if (msgText != null && msgText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msgText);
                toast.show();
            }
        }
    } // end showToast

    private Toast toast = null;

    //
    // Ringtone broadcast receiver
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // end SetRingtoneReceiver class

    /**
     * Records the text in statusText for saving, then sets it on the title view, looking the view
     * up again after it was nulled.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    } // end setTitleText

    private TextView titleView;  // audio track title on UI

    //
    // Audio service receiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not move this screen's controls.
            if (isCurrentPlaylistPlaying()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra holds a PlaybackState constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                    switch (playbackState) {
                        // Preparing shows pause, stops the blink with the time left visible,
                        // resets the bar and time to 0:00, and takes the new title from the
                        // service.
                        case Preparing:
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkScheduler != null && currentTimeView != null) {
                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the progress and shows play. The title is cleared unless
                        // it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkScheduler != null && currentTimeView != null) {
                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkScheduler != null && currentTimeView != null) {
                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkScheduler != null)
                                blinkScheduler.start();
                            break;
                        default:
                            break;
                    } // end switch
                    // signal the user interface to update itself
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows, so each row's display is rebuilt for
                    // the new state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and time text only after updateSeekBar
                        // has found the bar.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. New text that arrives while the service is
                    // stopped blanks the title, unless the title currently shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // clear the status text if playback is stopped and status is not "no track"
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // A non-null error message from the service replaces the title line.
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        } // end onReceive
    } // end AudioServiceReceiver class

    /**
     * The time view is looked up once and kept, since onStop does not clear it as it does
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String ts) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(ts);
    } // end setCurrentTimeText

    private void setTotalTimeText(String ts) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(ts);
    } // end setTotalTimeText

    /**
     * Marks the row as current in the playlist. Then, when the adapter has an item at that row and
     * a service instance is held, it gives the playlist to the service and sends a play intent
     * with that row as the track index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // indicate active row in the playlist
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            // make sure the service has the latest playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            titleView = null;  // forces reset from audio service
            // After a disconnect, audioService can still be set while serviceBound is false, so a
            // new bind is started with the same intent.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    } // end playTrackAt

    private Playlist playlist;  // ordered set of items to play

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. Because a default is
     * always given, the fallback below runs only when the preferences object is null. valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            // fall back to using the current playlist or service
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    } // end loadRepeatMode

    /**
     * Same scheme as loadRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default and the
     * same valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            // fall back to using the current playlist or service
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    } // end loadShuffleMode

    /**
     * For the info dialog, artist, album, year, stats and description each show their heading,
     * rule and text only when non-empty, and the title falls back to track_has_no_title. For the
     * progress dialog it starts the lookup for pendingTrackItem: stream metadata for live streams,
     * tag reading from an asset or file otherwise, each ending in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // set the values on the fields in the view
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistRule != null)
                        artistRule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistRule != null)
                        artistRule.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumRule != null)
                        albumRule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumRule != null)
                        albumRule.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearRule != null)
                        yearRule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearRule != null)
                        yearRule.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastRule != null)
                        shoutcastRule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastRule != null)
                        shoutcastRule.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionRule != null)
                        descriptionRule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionRule != null)
                        descriptionRule.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Copied to a local that the callbacks capture, because showTrackInfo clears
            // pendingTrackItem before they finish.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is queried only when its uri differs from the last recorded error
                    // text. Otherwise the dialog opens at once with empty metadata.
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata result) {
                                showTrackInfo(item, result, null);
                            }
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3)
                                    lastErrorHtml = html;
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // just show an empty track info dialog
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // set dialog fields from the metadata result
                            showTrackInfo(item, TrackMetadata.empty(), result);
                        }
                    };
                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        // load metadata from asset file
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor infoInput = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{infoInput});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // reset information fields to indicate failure
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // show the track info dialog
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    } // end Runnable.run
                                }); // end post to main thread queue
                            }
                        }
                    } else {
                        // Any other local item is read through a file task, using its uri as
                        // given.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        // load metadata from external file
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, showTrackInfo with null only removes the progress dialog.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(null, TrackMetadata.empty(), null);
                        } // end Runnable.run
                    }); // end post to main thread queue
                }
            }
        }
    } // end onPrepareDialog
}
