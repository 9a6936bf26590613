/*
 * Runs an Android screen that lists one audio playlist and controls playback through AudioService.
 * The screen has a seek bar, play, pause, previous and next buttons, shuffle and repeat toggles, a
 * context menu for each track and a track-info dialog. The playlist comes either straight from
 * resource arrays in onCreate or from the Audio289699_PlaylistManager service. That service is
 * started with LOAD, EXPAND or SAVE intents and answers with broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, a refreshed list and a sync with the bound
 * service. onStart binds the playback and cache services and registers three receivers, and onStop
 * unbinds and unregisters them, so broadcasts are only received between those calls. Shuffle and
 * repeat modes are kept in a preferences file and copied into both the activity's playlist and the
 * service's.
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
 * Handles clicks on its own control buttons, and also row taps and context menus for the
 * PlaylistAdapter it creates in refreshPlaylistView, where it passes itself to the adapter's
 * constructor for both listener roles.
 */
public class Audio289699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRunFlag = true;
    /**
     * Static, so one helper is shared by every instance of the screen; isParentReachable asks it
     * whether the parent screen can be reached for the material style name.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The list shown on screen. It is replaced when the manager broadcasts a loaded or expanded
     * playlist. In onServiceConnected it is also replaced by the service's own instance when the
     * two match, so both then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Set from the binder's service reference once the bind completes and cleared in onDestroy.
     * onServiceDisconnected only clears serviceBound, so the code tests this field for null rather
     * than the flag before calling the service.
     */
    private AudioService audioService;
    private CacheLoader cacheSession;
    /**
     * Set by cacheConnection on connect. The download and delete context-menu actions call it
     * directly when it is present, and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each start after a stop registers a fresh set.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private BackgroundCacheTask cacheCheckTask;
    /**
     * Tint for enabled controls and for the shuffle or repeat indicator when it is switched on;
     * inactiveColor tints those indicators when off. Both are recomputed by applyToolbarColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBindRequested is raised as soon as bindService is called, and serviceBound only once
     * the connection arrives. onStop unbinds when either is set, so a bind still in flight is also
     * undone, and onStart skips binding while either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * Each flag gates both adding its context-menu entry and acting on the selection in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * True when the track resource arrays describe a playlist that the manager has to expand. It
     * is restored from saved state and recomputed in onCreate when no load is in progress;
     * onRestart and onStop only involve the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available,
     * either in onServiceConnected or in refreshPlaylistView, and the flag is then cleared.
     * onCreate clears it at each creation.
     */
    private boolean refreshPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean shareActionEnabled;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
     * state and read back in onCreate.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Toast toast;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Track-info results are posted through it before they touch the dialogs.
     */
    private final Handler handler;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink on the current-time label while playback is paused; flipped on each tick
     * of blinkTimer's runnable.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private int toolbarColor;
    int appNameResId;
    /**
     * While a permission flow runs, permissionRequestCode holds the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the list position of the
     * chosen track. Both are -1 when nothing is pending, and every exit from the flow resets them
     * to -1.
     */
    private int permissionRequestCode;
    private int pendingRingtoneType;
    /**
     * State of the track-info dialog (id 2). These fields are written to the saved instance state
     * and read back in onCreate, so the dialog shows the same text after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so after recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose metadata fetch last failed, set from MetadataTask's error callback and
     * saved with the instance state. It is volatile, so a write from one thread is visible to the
     * thread that later reads it in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;
    /**
     * Polls the service for the position while it is playing; built in the instance initializer.
     */
    private Runnable progressUpdater;
    
     {
        // Instance initializer: runs before any constructor body, so the handler, blink timer,
        // both service connections and the progress poller exist before onCreate uses them.
        this.cacheSession = null;
        // Both colours start at the same value. applyToolbarColors overwrites activeColor only
        // when a colour is given or the toolbar theme resolves, so this value remains when neither
        // holds.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.toast = null;
        this.handler = new Handler();
        this.playerType = PlayerType.STREAM;
        this.blinkVisible = false;
        // Each tick applies the current phase and then flips it. Starting from false, the label
        // becomes invisible and the flag turns true; the next tick makes it visible and sets it
        // false. Nothing happens until the label has been looked up.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                boolean defaultValue = false;
                if (Audio289699.this.currentTimeView != null) {
                    if (Audio289699.this.blinkVisible) {
                        Audio289699.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio289699.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Equivalent to negating blinkVisible.
                    Audio289699.this.blinkVisible = !Audio289699.this.blinkVisible ? true : defaultValue;
                }
            }
        });
        this.appNameResId = -1;
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.displayRotation = -1;
        // Connection for AudioService. Binding starts in onStart, and again from playTrackAt when
        // no bind is active.
        this.playlistConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName comp, final IBinder binder) {
                // The service returns a ServiceBinder whose serviceRef leads to the service
                // instance itself, so the activity can call its methods directly.
                final ServiceBinder sv_binder = (ServiceBinder)binder;
                Audio289699.this.audioService = (AudioService)sv_binder.serviceRef.get();
                Audio289699.this.serviceBound = true;
                // The seek bar, title and play or pause state are drawn again as soon as the
                // service is known, since they were drawn without it before.
                Audio289699.this.updateSeekBar();
                // Reconnecting to a session that is paused on this list restarts the blink, so the
                // paused state shows.
                if (Audio289699.this.isPlayingThisPlaylist() && Audio289699.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio289699.this.blinkTimer != null) {
                        Audio289699.this.blinkTimer.start();
                    }
                }
                if (Audio289699.this.playlist != null && Audio289699.this.audioService != null) {
                    final Playlist p = Audio289699.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this screen's list
                    // without starting playback.
                    if (p == null || p.size() == 0) {
                        Audio289699.this.audioService.setPlaylist(Audio289699.this.playlist);
                        Audio289699.this.audioService.startIndex = 0;
                        Audio289699.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio289699.this.playlist.matches(p)) {
                        Audio289699.this.playlist = p;
                        Audio289699.this.audioService.startIndex = 0;
                        Audio289699.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio289699.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                    // A pending autoplay waits for the bind, because playTrackAt needs
                    // audioService to send the play intent.
                    if (Audio289699.this.refreshPending) {
                        Audio289699.this.playTrackAt(0);
                        Audio289699.this.refreshPending = false;
                    }
                }
                // The icons follow the stored preferences, which setShuffleMode and setRepeatMode
                // keep in step with both lists.
                Audio289699.this.updateShuffleIcon(Audio289699.this.loadShuffleMode());
                Audio289699.this.updateRepeatIcon(Audio289699.this.loadRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName comp) {
                // audioService itself stays assigned; only the flag records the loss.
                Audio289699.this.serviceBound = false;
            }
        };
        // Connection for AudioCacheService, bound with BIND_AUTO_CREATE in onStart and unbound in
        // onStop.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName comp, final IBinder binder) {
                final ServiceBinder sv_binder = (ServiceBinder)binder;
                Audio289699.this.cacheService = (AudioCacheService)sv_binder.serviceRef.get();
                Audio289699.this.cacheBound = true;
                // Points the cache service at this screen's own cache file name.
                Audio289699.this.cacheService.setCurrentCacheFile("Audio289699_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName comp) {
                Audio289699.this.cacheBound = false;
                Audio289699.this.cacheSession = null;
            }
        };
        // Runs on the seek bar's thread through postDelayed. A position of -1 means none is known,
        // and the label then reads 0:00. The runnable reposts itself every 1000 ms only while the
        // service reports playing, so a pause or stop ends the loop until updateSeekBar posts it
        // again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio289699.this.audioService != null) {
                    // Returns once onStop has dropped the seek bar reference, which ends the
                    // polling loop.
                    if (Audio289699.this.seekBar == null) {
                        return;
                    }
                    final int position = Audio289699.this.audioService.getPosition();
                    if (position != -1) {
                        Audio289699.this.seekBar.setProgress(position);
                        Audio289699.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio289699.this.seekBar.setProgress(position);
                        Audio289699.this.setCurrentTime("0:00");
                    }
                    if (Audio289699.this.audioService.isPlaying()) {
                        Audio289699.this.seekBar.postDelayed(Audio289699.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the ringtone type codes used by setRingtoneForItem (1, 2 and 4) to a label for user
     * messages. Any other code throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String rtn;
        switch (ringtoneType) {
            case 1: {
                rtn = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                rtn = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                rtn = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return rtn;
    }
    
    /**
     * Before API 23 there is no runtime check and this returns true. From 23 on it reports whether
     * the user granted system-settings write access, which the context-menu sound actions need
     * before they go on to the storage check.
     */
    private boolean canWriteSettings() {
        boolean rtn = true;
        if (Build.VERSION.SDK_INT >= 23) {
            rtn = Settings.System.canWrite(this);
        }
        return rtn;
    }
    
    /**
     * A phone type of 0 is PHONE_TYPE_NONE, meaning the device cannot place calls. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean rtn = true;
        final TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if (tm != null && tm.getPhoneType() == 0) {
            rtn = false;
        }
        return rtn;
    }
    
    // Whether the cached copy of the given track exists on disk.
    private boolean cachedFileExists(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }
    
    /**
     * A titleColor of -1 means no colour was supplied, so the toolbar theme's text colour is used.
     * The inactive colour is then derived from the theme and the active colour. Buttons, title and
     * times are tinted with the active colour, and the shuffle and repeat indicators with the
     * inactive one until updateShuffleIcon or updateRepeatIcon recolours them.
     */
    private void applyToolbarColors(final int titleColor) {
        if (titleColor == -1) {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                final Context toolbarTheme = ThemeUtils.getThemedContext(this, themeResId);
                this.activeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        }
        else {
            this.activeColor = titleColor;
        }
        // inactiveColor falls back to the active colour when the theme attribute does not resolve.
        this.inactiveColor = this.activeColor;
        final int themeResId2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            final Context toolbarTheme2 = ThemeUtils.getThemedContext(this, themeResId2);
            this.inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme2, this.activeColor);
        }
        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Builds share text from the title, then album, artist and year in parentheses joined by
     * commas with empty parts skipped, then the address for remote items. For title Song, no
     * album, artist Band and year 1999 on a remote item, the text is Song (Band, 1999), a space,
     * then the uri. Without a title only the uri is used. The result is wrapped in the
     * listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String details = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                details = item.title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details += " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }
                // Remote items also carry their address so the recipient can open it; local items
                // do not.
                if (item.isRemote()) {
                    if (details.length() > 0) {
                        details = details + " ";
                    }
                    details += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                details = item.uri;
            }
        }
        return this.getString(R.string.listening_to, details);
    }
    
    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams cannot be set,
     * and type 1 (ringtone) also needs telephony. SetRingtoneService does the work and gets the
     * item, the playlist's folder and the type; each failure path shows a long toast instead of
     * starting it.
     */
    private void setRingtoneForItem(final int position, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (this.hasTelephony() || ringtoneType != 1) {
                        final Intent intent = new Intent(this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        final Toast toast2 = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast2.show();
                    }
                }
                else {
                    final Toast toast2 = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast2.show();
                }
            }
            else {
                final Toast toast2 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast2.show();
            }
        }
        else {
            final Toast toast2 = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast2.show();
        }
    }
    
    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can save it and
     * onCreate restore it. The view is looked up lazily because onStop and playTrackAt clear the
     * reference.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Looks the view up on first use and keeps it for later calls.
     */
    private void setTotalTime(final String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }
    
    private void setCurrentTime(final String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }
    
    /**
     * Reads the AudioActivity preferences file and defaults to SEQUENTIAL. getString returns that
     * default when the key is absent, so the fallbacks below only apply when the preferences
     * object is null. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences settings = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * SEQUENTIAL and any other mode but SHUFFLE show the shuffle icon in the inactive colour;
     * SHUFFLE keeps the current drawable and tints it with the active colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
        final ImageButton playlistModeButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (playlistModeButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    playlistModeButton.setImageDrawable(this.getResources().getDrawable((int)R.drawable.ic_shuffle_black_24dp));
                    playlistModeButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    playlistModeButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    playlistModeButton.setImageDrawable(this.getResources().getDrawable((int)R.drawable.ic_shuffle_black_24dp));
                    playlistModeButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the activity's list and to the service's list. The service's list is
     * shuffled only when there is no activity list or hasSameOrder reports a difference, so one
     * shared shuffled object is not shuffled a second time. The mode is stored with commit, a
     * synchronous write. A message is shown only when it is non-empty; the options menu passes
     * null for a silent change.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String announce) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !p.hasSameOrder(this.playlist))) {
                p.shuffle();
            }
        }
        this.updateShuffleIcon(playlistMode);
        final SharedPreferences settings = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            this.showToast(announce);
        }
    }
    
    /**
     * Reuses one Toast, so repeated toggles replace the text of the visible toast instead of
     * queueing new ones. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Same lookup as loadShuffleMode, for the repeat key, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences settings = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon in the
     * active colour, and ALL_TRACKS shows the repeat icon in the active colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable((int)R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable((int)R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable((int)R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable((int)R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the mode on the service and on the activity's list, updates the icon, stores the mode
     * with commit and shows the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String announce) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences settings = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announce != null && announce.length() > 0) {
            this.showToast(announce);
        }
    }
    
    /**
     * False while unbound or before a playlist exists. Sameness is decided by Playlist.matches.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Treats the service as not playing unless it is also on this playlist, so playback of a
     * different list shows the play button here. Afterwards exactly one of play and pause is
     * visible when both views exist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (isPlaying && this.isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Looks the seek bar up again on every call because onStop clears it. When the service plays
     * this list the bar is enabled: max becomes the track duration, both time labels are set (0:00
     * when the service returns -1), polling starts if playing, and a drag listener is installed.
     * Otherwise the bar is only disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    final int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // playTrackAt and onStop clear trackTitleView, so after either of them the
                    // title is reloaded from the service here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    // progress is reused to hold the duration for the total-time label.
                    if ((progress = this.audioService.getDuration()) != -1) {
                        this.setTotalTime(TimeFormatter.format(progress));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Installed on each call, replacing the previous listener.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek. While the service plays another list the label
                        // still follows the thumb, but no seek is sent.
                        if (fromUser && Audio289699.this.audioService != null) {
                            if (Audio289699.this.isPlayingThisPlaylist()) {
                                Audio289699.this.audioService.seekTo(progress);
                            }
                            Audio289699.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Expanding the refresh action view shows progress. If the menu has not been created yet, the
     * request is remembered in startProgressWhenReady.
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
     * Also clears any remembered request, so a later menu creation does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Builds a playlist carrying the resource path, stored modes and this class's name, and
     * publishes it as the manager's current playlist. It then asks the manager to expand it from
     * the four track resource arrays and save the result to the JSON file. The manager answers
     * with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles, and progress shows
     * until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Audio289699_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289699/playlist_772900_703316_289699";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        final Playlist p = expander.build();
        Audio289699_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289699_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289699_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289699_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289699_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289699_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * which is the context-menu group (1, 2 or 3) and position is the list row. With storage
     * permission granted (0 is PERMISSION_GRANTED), the sound is set at once, mapping group 3 to
     * type 4, and the pending values are cleared. Otherwise a rationale dialog is shown or the
     * permission is requested directly, with which as the request code so
     * onRequestPermissionsResult can tell the groups apart.
     */
    private void setRingtoneOrRequest(final int which, final int position) {
        this.permissionRequestCode = which;
        this.pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int buttonId) {
                        // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; anything but the
                        // positive button drops the pending request.
                        switch (buttonId) {
                            case -2: {
                                Audio289699.this.permissionRequestCode = -1;
                                Audio289699.this.pendingRingtoneType = -1;
                                break;
                            }
                            case -1: {
                                // Uses the stored code, which still equals which unless another
                                // request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio289699.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio289699.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Audio289699.this.permissionRequestCode = -1;
                                Audio289699.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, (DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio289699.this.permissionRequestCode = -1;
                        Audio289699.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, which);
            }
        }
        else {
            switch (which) {
                case 1: {
                    this.setRingtoneForItem(position, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(position, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(position, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }
    
    /**
     * Asks the user to open the system screen that grants settings-write access for this package.
     * The screen is started with request code 50, and onActivityResult retries
     * setRingtoneOrRequest with the stored group and position if access was granted.
     */
    private void requestWriteSettingsPermission(final int which, final int position) {
        this.permissionRequestCode = which;
        this.pendingRingtoneType = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int buttonId) {
                switch (buttonId) {
                    case -2: {
                        Audio289699.this.permissionRequestCode = -1;
                        Audio289699.this.pendingRingtoneType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        Audio289699.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio289699.this.permissionRequestCode = -1;
                        Audio289699.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, (DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio289699.this.permissionRequestCode = -1;
                Audio289699.this.pendingRingtoneType = -1;
            }
        });
    }
    
    /**
     * Both buttons report to the same listener, which tells them apart by the button id;
     * dismissing the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)listener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)listener).setOnCancelListener((DialogInterface.OnCancelListener)cancelListener).create().show();
    }
    
    /**
     * The playlist is handed over through the manager's static current-playlist slot rather than
     * the intent; the intent only names the file to save to.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.SAVE", (Uri)null, this, (Class)Audio289699_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289699_playlist.json");
        Audio289699_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stores the first fully visible row in this activity's own preferences, along with the
     * playlist's playback state and current index. When no row is fully visible, -1 comes back and
     * 0 is stored. refreshPlaylistView scrolls back to the saved row. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }
            final SharedPreferences settings = this.getPreferences(0);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
     * saved row. A pending autoplay starts track 0 when the service is stopped, or paused on a
     * different list; a service paused on this list keeps its position.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_audio289699));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences settings = this.getPreferences(0);
            if (settings != null) {
                final int savedIndex = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }
    
    /**
     * Marks the index as current, then takes the item from the adapter. With no adapter, no item
     * or no service yet, nothing is sent. Otherwise the service gets this list without autoplay
     * and a play intent carrying TRACK_INDEX. When not bound, the same intent is used to bind and
     * onServiceConnected redraws; when bound, the seek bar is redrawn at once. recyclerView must
     * already be set, as onCreate does.
     */
    private void playTrackAt(final int nextIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(nextIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null) {
            nextItem = (AudioItem)adapter.getItem(nextIndex);
        }
        if (nextItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, (Class)this.audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", nextIndex);
            this.startService(intent);
            // Makes updateSeekBar reload the title from the service for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playlistConnection, 1);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    // Hands a freshly loaded playlist to the service, keeping the current track if the service already plays this list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service holds another instance of the same list, the new list is
                // pointed at the track the service is on. The service list's index is kept if it
                // still names the service's current item. Otherwise the item is searched in the
                // new list with indexOf, then with indexOfUri, and -1 (nothing found) leaves the
                // new list's index unchanged. If the playing item moved from row 3 to row 5 in a
                // reload, indexOf yields 5.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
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
                // The new list takes the service's playback state, so its rows show the service's
                // playing or paused state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no list, when its list is the activity's, or when it
            // matches the new one; the early return above leaves the service's list in place.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Posted to the handler so the work runs on that thread whichever thread a task callback used.
     * It removes the progress dialog, fills the dialog fields, resets the scroll and shows the
     * info dialog. For a stream titled Radio whose metadata song title is Live Set, the title
     * reads Radio, two line separators, then Live Set.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                    Audio289699.this.removeDialog(3);
                    final String crlf = System.getProperty("line.separator");
                    // File and asset tracks pass null metadata, and the dialog then shows the
                    // item's own title and description with the file's tags.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio289699.this.trackInfoTitle = item.title;
                        Audio289699.this.trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getSongTitle().length() > 0) {
                            Audio289699.this.trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        }
                        else {
                            Audio289699.this.trackInfoTitle = item.title;
                        }
                        // An online value of 0 is shown as offline. Listener counts and bitrate
                        // are listed one per line with the platform line separator.
                        Audio289699.this.trackInfoShoutcast = ((metadata.online != 0) ? Audio289699.this.getString(R.string.metadata_status_online) : Audio289699.this.getString(R.string.metadata_status_offline)) + crlf + Audio289699.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf + Audio289699.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf + Audio289699.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf + Audio289699.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    Audio289699.this.trackInfoArtist = info != null ? info.artist : "";
                    Audio289699.this.trackInfoAlbum = info != null ? info.album : "";
                    Audio289699.this.trackInfoYear = info != null ? info.year : "";
                    Audio289699.this.trackInfoDescription = item.description;
                    Audio289699.this.trackInfoScrollY = 0;
                    Audio289699.this.showingTrackInfo = true;
                    Audio289699.this.showDialog(2);
                    Audio289699.this.isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * True when the address is non-null and differs from the last one whose metadata fetch failed;
     * onPrepareDialog uses it to skip a fetch that already failed.
     */
    private boolean isNewHtml(final String html) {
        boolean rtn = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            rtn = true;
        }
        return rtn;
    }
    
    /**
     * Tells the base class not to handle the window colour for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Delegates to the shared static helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio289699.sActivityHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio289699_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * The possible parent activities are named in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Adapter row taps arrive here; negative indexes are ignored and any other index starts that
     * track.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The track-info entry needs a real item, and the ringtone
     * entry also needs telephony. Nothing is added for an invalid position or without a playlist.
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
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Request code 50 comes back from the settings-write screen opened by
     * requestWriteSettingsPermission. With access granted and a request still pending, the
     * storage-permission step runs next; otherwise the pending request is dropped. Every result is
     * passed on to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                        this.setRingtoneOrRequest(this.permissionRequestCode, this.pendingRingtoneType);
                    }
                    break;
                }
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play hands the service this list and its current index (0 without a list), with player type
     * 0. Prev and next go to the service only when it plays this list. Otherwise they move the
     * list's own cursor and redraw the rows, or show a toast when there is no list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    final Toast toast2 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast2.show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the stored value, not on the
                // list's field.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (this.loadRepeatMode()) {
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
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Reverses onCreateItemContextMenu: the group id picks the action and the item id is the row
     * position, and -1 goes to the base class. Groups 1 to 3 first need settings-write access,
     * then storage permission. Groups 16 to 18 act on the service only when it plays this list and
     * the row is its current track.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean rtn = false;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrRequest(1, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    rtn = true;
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrRequest(2, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    rtn = true;
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrRequest(3, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    rtn = true;
                    break;
                }
                // Builds the text with describeItem, uses the app name when that text is empty,
                // and starts a plain-text SEND intent with it.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                String details = this.describeItem(item2);
                                if (details.length() == 0) {
                                    details = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", details);
                            }
                            else {
                                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            final Toast toast2 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast2.show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    rtn = true;
                    break;
                }
                // The fetch itself starts in onPrepareDialog when the progress dialog (id 3) is
                // shown for pendingTrackInfoItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null) {
                            this.pendingTrackInfoItem = item3;
                            this.showDialog(3);
                        }
                    }
                    rtn = true;
                    break;
                }
                // Only downloadable items that are not live streams are handled. The bound cache
                // service is called directly; when it is not bound, the request goes through a
                // DOWNLOAD intent to AudioCacheService with AUTOPLAY set to true.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item3.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    rtn = true;
                    break;
                }
                // Same as group 11, but the intent carries AUTOPLAY false.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item3.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    rtn = true;
                    break;
                }
                // Cancel needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null) {
                            this.cacheService.cancelDownload(item3.uri);
                        }
                    }
                    rtn = true;
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    rtn = true;
                    break;
                }
                case 15: {
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    rtn = true;
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        // Pauses only when the service plays this list and the row is the current
                        // track.
                        final boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                        }
                    }
                    rtn = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        final boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                        }
                    }
                    rtn = true;
                    break;
                }
                // Rewinds. The current track seeks to 0 and its stored progress is zeroed. For
                // other rows only the stored progress is zeroed, which needs the cache service.
                // The rows are redrawn when anything changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        final boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            changed = true;
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    rtn = true;
                    break;
                }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item3.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item3.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    rtn = true;
                    break;
                }
                default: {
                    rtn = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            rtn = super.onContextItemSelected(item);
        }
        return rtn;
    }
    
    /**
     * Order matters here. The music-control stub is inflated before the buttons are looked up. The
     * saved state is read before the playlist source is chosen, because showingTrackInfo and the
     * pending item decide the load's maximum age.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio289699_activity_title);
        final ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) makes the inflated layout keep its own root id.
            musicControlsStub.setInflatedId(-1);
            final View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        // The layout must contain the recycler; later methods such as playTrackAt and the
        // receivers use it without checking.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, so it need not relayout
        // itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once, then reused by both share actions for the fallback text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean isActive = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info dialog or fetch was under way before recreation.
            isActive = (this.showingTrackInfo || this.pendingTrackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made here.
        final boolean loading = Audio289699_PlaylistManager.isLoading(this);
        if (!loading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289699_track_types, R.array.Audio289699_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With no track-info dialog involved, a saved playlist up to 86400000 ms (24
                // hours) old is accepted; otherwise a maximum age of 0 is passed.
                final boolean expired = !this.showingTrackInfo && !isActive;
                this.loadPlaylistWithMaxAge(expired ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built directly from the four track resource
                // arrays and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289699/playlist_772900_703316_289699";
                final Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Audio289699_track_files, R.array.Audio289699_track_titles, R.array.Audio289699_track_descriptions, R.array.Audio289699_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = this.loadShuffleMode();
                expander2.repeatMode = this.loadRepeatMode();
                expander2.className = this.getClass().getName();
                this.playlist = expander2.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A fresh start while loading still decides whether the refresh action is needed; a
            // restore keeps the saved flags.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289699_track_types, R.array.Audio289699_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running shows progress again, since the manager's broadcast
            // will end it.
            if (Audio289699_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        final LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);
        final Display d = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
        // Tints the controls from the theme now; onToolbarSwatchReady repeats this with the swatch
        // colours when they arrive.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Id 3 is the progress dialog shown while track info is fetched, and id 2 is the info dialog.
     * The info view is inflated here and kept, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                final ProgressDialog d = new ProgressDialog(this);
                dialog = (Dialog)d;
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the pending
                        // item, so it is not saved for a restore.
                        if (Audio289699.this.trackInfoTask != null) {
                            Audio289699.this.trackInfoTask.cancel(true);
                            Audio289699.this.trackInfoTask = null;
                            Audio289699.this.pendingTrackInfoItem = null;
                            Audio289699.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Both ways of closing the dialog clear showingTrackInfo, so the saved
                        // state no longer asks for the dialog.
                        Audio289699.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio289699.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * When enabled, share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS). The refresh
     * item is kept only when the playlist may need refreshing, and a progress request made before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Stops the blink, cancels any info fetch and drops the service reference; the unbind is done
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }
    
    /**
     * Items handled here set rtn to true. The shuffle items leave it false, so the base class also
     * receives them. Repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rtn = false;
        switch (item.getItemId()) {
            // This screen answers this item with the no_current_track message in every case.
            case R.id.goto_current_track: {
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                rtn = true;
                break;
            }
            // The scroll position is saved before the manager is asked to rebuild the list, so
            // refreshPlaylistView can return to it.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                rtn = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rtn = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rtn = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rtn = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass()));
                }
                rtn = true;
                break;
            }
            // Prefers the service's now-playing text, skipped when it is the no_track text, plus
            // the address of a remote current item. Without a track in the service, the playlist's
            // current item is described instead, and the app name is the last fallback.
            case R.id.share: {
                String details = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        details = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (details.length() > 0) {
                            details += " ";
                        }
                        details += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem item3 = this.playlist.getCurrentItem();
                    details = this.describeItem(item3);
                }
                if (details.length() == 0) {
                    details = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", details);
                this.startActivity(intent);
                rtn = true;
                break;
            }
        }
        return rtn || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    /**
     * For the info dialog, artist, album, year, stream status and description each have a heading,
     * a divider and a text view, all shown with the text or all hidden when it is empty. A missing
     * title shows track_has_no_title. For the progress dialog, this starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(this.trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        // Posted so that the saved offset is applied after the view has taken the
                        // new text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post((Runnable)new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio289699.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Streams fetch live metadata unless their address failed before, in which case empty
            // metadata is shown straight away. Asset tracks read tags from a descriptor opened in
            // the app's assets, and other tracks from their uri. With no pending item, the
            // progress dialog is removed on a later handler pass.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                final boolean stream = item.type.isLiveStream();
                if (stream) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // Success passes the metadata, with no file tags, to showTrackInfo.
                        final MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadListener() {
                            @Override
                            public final void onError(final String html, final int code) {
                                // A failed fetch marks this URL, so reopening the dialog skips
                                // the network fetch.
                                Audio289699.this.lastBadHtml = html;
                            }

                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata) {
                                Audio289699.this.showTrackInfo(item, metadata, null);
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        // The stream's address is the task's only input.
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    // A blank description in the tags that were read is filled from the item's own
                    // description.
                    final TrackInfoCallback receiver = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                if (trackInfo.description == null || trackInfo.description.length() == 0) {
                                    trackInfo.description = item.description;
                                }
                            }
                            // The receiver passes null metadata, so the dialog is filled from the
                            // item's own title and description and the file's tags.
                            Audio289699.this.showTrackInfo(item, null, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        this.trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one;
                            // for folder music and uri a.mp3 the path becomes music/a.mp3.
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            final AssetFileDescriptor fd = this.getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException ioe) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description and no tags.
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post((Runnable)new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio289699.this.removeDialog(3);
                                        Audio289699.this.trackInfoTitle = item.title;
                                        Audio289699.this.trackInfoAlbum = "";
                                        Audio289699.this.trackInfoArtist = "";
                                        Audio289699.this.trackInfoYear = "";
                                        Audio289699.this.trackInfoDescription = item.description;
                                        Audio289699.this.trackInfoShoutcast = "";
                                        Audio289699.this.trackInfoScrollY = 0;
                                        Audio289699.this.showingTrackInfo = true;
                                        Audio289699.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read by FileInfoTask from the item's uri.
                        final FileInfoTask fileTask = new FileInfoTask(receiver);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post((Runnable)new Runnable() {
                    @Override
                    public final void run() {
                        Audio289699.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entry that matches the stored mode. Any shuffle mode other than
     * SEQUENTIAL counts as on, and an unknown repeat mode counts as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = this.loadShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (mode) {
                    case SEQUENTIAL: {
                        id = R.id.shuffle_mode_off;
                        break;
                    }
                    default: {
                        id = R.id.shuffle_mode_on;
                        break;
                    }
                }
                final MenuItem m = submenu.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode2 = this.loadRepeatMode();
                int id2 = R.id.repeat_mode_off;
                switch (mode2) {
                    case OFF: {
                        id2 = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id2 = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem m2 = submenu.findItem(id2);
                if (m2 != null) {
                    m2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 are the context-menu groups passed by setRingtoneOrRequest, and 0
     * in grantResults is PERMISSION_GRANTED. The track position comes from pendingRingtoneType.
     * The pending values are cleared whatever the outcome, including for codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingRingtoneType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingRingtoneType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingRingtoneType, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    
    /**
     * On return to an expandable screen, an EXPANDED status starts a new expansion, and a SAVED
     * status starts a reload that accepts files up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio289699_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Records that the activity is being recreated with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing.
     * The other keys are written on every save, even when their values are null.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds AudioService with its START action only when no bind is active or pending, binds the
     * cache service on every start, and registers the three receivers. Bind callbacks and
     * broadcasts arrive after this, and updateSeekBar draws whatever state is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", (Uri)null, this, (Class)AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistConnection, 1);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            // Receivers are registered with the default category added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, filter);
            }
        }
        this.updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * check, unbinds both services and unregisters the receivers. It also drops the cached title
     * and seek bar views, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio289699_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    /**
     * A defaultColor of -1 means no background colour was picked; the controls are still tinted
     * from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int titleColor) {
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(titleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.LOAD", (Uri)null, this, (Class)Audio289699_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289699_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Receives playback broadcasts from the service and ignores each one unless the service is
     * playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio289699.this.isPlayingThisPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    final String audioState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // Preparing resets the time to 0:00 and shows pause. Stopped resets it and
                    // shows play. Playing redraws the seek bar and shows pause. Paused shows play
                    // and starts the blink, while the other three stop it and leave the label
                    // visible. The rows are redrawn after any state change.
                    switch (AudioService.PlaybackState.valueOf(audioState)) {
                        case Preparing: {
                            if (Audio289699.this.audioService != null) {
                                Audio289699.this.setTrackTitle(Audio289699.this.audioService.getNowPlayingText());
                            }
                            Audio289699.this.updatePlayPauseVisibility(true);
                            if (Audio289699.this.blinkTimer != null && Audio289699.this.currentTimeView != null) {
                                Audio289699.this.blinkTimer.stop();
                                Audio289699.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio289699.this.seekBar != null) {
                                Audio289699.this.seekBar.setProgress(0);
                            }
                            Audio289699.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Audio289699.this.seekBar == null) {
                                Audio289699.this.seekBar = (SeekBar)Audio289699.this.findViewById(R.id.seekbar);
                            }
                            if (Audio289699.this.seekBar != null) {
                                Audio289699.this.seekBar.setProgress(0);
                            }
                            Audio289699.this.setCurrentTime("0:00");
                            Audio289699.this.updatePlayPauseVisibility(false);
                            if (Audio289699.this.blinkTimer != null && Audio289699.this.currentTimeView != null) {
                                Audio289699.this.blinkTimer.stop();
                                Audio289699.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop, a title other than no_track is cleared.
                            if (Audio289699.this.statusText != null && !Audio289699.this.statusText.equals(Audio289699.this.getString(R.string.no_track))) {
                                Audio289699.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        case Playing: {
                            Audio289699.this.updateSeekBar();
                            Audio289699.this.updatePlayPauseVisibility(true);
                            if (Audio289699.this.blinkTimer == null || Audio289699.this.currentTimeView == null) {
                                break;
                            }
                            Audio289699.this.blinkTimer.stop();
                            Audio289699.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        case Paused: {
                            Audio289699.this.updatePlayPauseVisibility(false);
                            if (Audio289699.this.blinkTimer != null) {
                                Audio289699.this.blinkTimer.start();
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = Audio289699.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio289699.this.seekBar != null) {
                        // The seek bar and label jump to the position the service sends, 0 when
                        // none is attached.
                        final int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289699.this.seekBar.setProgress(seekPosition);
                        Audio289699.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A non-empty text is blanked while
                    // the service is stopped and the title already shows something other than
                    // no_track.
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio289699.this.audioService != null && Audio289699.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio289699.this.statusText != null && !Audio289699.this.statusText.equals(Audio289699.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio289699.this.getString(R.string.no_track);
                    }
                    Audio289699.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action) && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio289699.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the manager's results. Loaded and expanded playlists replace the activity's list,
     * take the stored modes and are synced to the service. A missing saved playlist starts an
     * expansion. An ERROR with status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUsesThisPlaylist = true;
                // Evaluated before the list is replaced, so it compares with the old list. It is
                // false with no service or when the service's list differs, and true when the
                // service holds no list.
                if (Audio289699.this.audioService == null || (Audio289699.this.audioService.getPlaylist() != null && !Audio289699.this.audioService.getPlaylist().matches(Audio289699.this.playlist))) {
                    serviceUsesThisPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio289699.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio289699.this.loadShuffleMode();
                // The playlist is read from the manager's static slot rather than from the
                // broadcast.
                final Playlist p = Audio289699_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio289699.this.playlist = p;
                    Audio289699.this.playlist.repeatMode = repeatMode;
                    Audio289699.this.playlist.shuffleMode = shuffleMode;
                    Audio289699.this.syncServicePlaylist(Audio289699.this.playlist);
                    Audio289699.this.refreshPlaylistView();
                    Audio289699.this.updateShuffleIcon(Audio289699.this.loadShuffleMode());
                    Audio289699.this.updateRepeatIcon(Audio289699.this.loadRepeatMode());
                    // A loaded list is written back through savePlaylistState.
                    Audio289699.this.savePlaylistState();
                    if (serviceUsesThisPlaylist) {
                        Audio289699.this.audioService.setPlaylist(Audio289699.this.playlist);
                        Audio289699.this.audioService.startIndex = 0;
                    }
                    Audio289699.this.updateSeekBar();
                    // Restarts the blink when the service is paused on this list.
                    if (Audio289699.this.audioService != null && Audio289699.this.isPlayingThisPlaylist() && Audio289699.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio289699.this.blinkTimer != null) {
                            Audio289699.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from resources.
                Audio289699.this.expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesThisPlaylist = true;
                if (Audio289699.this.audioService == null || (Audio289699.this.audioService.getPlaylist() != null && !Audio289699.this.audioService.getPlaylist().matches(Audio289699.this.playlist))) {
                    serviceUsesThisPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio289699.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio289699.this.loadShuffleMode();
                final Playlist p = Audio289699_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio289699.this.playlist = p;
                    Audio289699.this.playlist.repeatMode = repeatMode;
                    Audio289699.this.playlist.shuffleMode = shuffleMode;
                    Audio289699.this.syncServicePlaylist(Audio289699.this.playlist);
                    Audio289699.this.refreshPlaylistView();
                    Audio289699.this.updateShuffleIcon(Audio289699.this.loadShuffleMode());
                    Audio289699.this.updateRepeatIcon(Audio289699.this.loadRepeatMode());
                    if (serviceUsesThisPlaylist) {
                        Audio289699.this.audioService.setPlaylist(Audio289699.this.playlist);
                        Audio289699.this.audioService.startIndex = 0;
                    }
                }
                // Progress ends even when no playlist came back.
                Audio289699.this.hideRefreshAction();
            }
            else if (!"com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other text.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio289699.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Off the main thread, checks the cache service's records against the files and the playback
     * state. activity must be assigned before execute. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class BackgroundCacheTask extends AsyncTask
    {
        Audio289699 activity;
        
        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean modified = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // autoDelete and autoDownload come from the network policy in NetworkState.
                final boolean autoDelete = NetworkState.isCacheAllowed();
                final boolean autoDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean isCurrentList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each item, so a cancel in onStop stops it
                    // between items.
                    for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A downloaded entry whose file is gone (or unchecked) is marked as not downloaded.
                                if (cacheItem.downloaded && !(autoDelete && this.activity.cachedFileExists(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    modified = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded when the policy allows, except
                                // items that are not downloadable and live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the downloaded flags are checked against the
                    // files.
                    for (int j = 0, count2 = this.activity.playlist.size(); j < count2 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = this.activity.playlist.getItem(j);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            if (this.activity.cacheService.hasItem(url2) && this.activity.cacheService.getItem(url2).downloaded && !(autoDelete && this.activity.cachedFileExists(url2))) {
                                this.activity.cacheService.setDownloaded(url2, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Unboxes the Boolean returned by doInBackground; a cancelled task does not redraw.
            final boolean updated = (boolean)o;
            if (!this.isCancelled()) {
                if (updated) {
                    if (this.activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
