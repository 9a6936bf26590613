/*
 * Shows a playlist of audio tracks in a RecyclerView under a row of playback controls, and drives
 * a separately running AudioService by sending it start intents and listening for its broadcasts.
 * The playlist is either built in place from resource arrays or loaded and expanded by
 * Audio289645_PlaylistManager. That manager reports back through PlaylistManagerReceiver, which
 * swaps in the new list, hands it to the service and refreshes the adapter. onStart binds the
 * audio and cache services and registers three receivers, and onStop undoes each step, so the two
 * must stay paired. Shuffle and repeat modes live in shared preferences and are re-read on every
 * query. Row context menus cover ringtone and alarm setting through a chain of permission prompts,
 * sharing, cache downloads and a track-info dialog.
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
import android.text.format.DateUtils;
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
 * The activity is its own click, row-click and row-context-menu listener: the controls call
 * onClick, and PlaylistAdapter calls onItemClick and onCreateItemContextMenu with the row
 * position.
 */
public class Audio289645 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared-preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(0), the activity-private file where savePosition and refreshList keep the
     * list scroll position.
     */
    private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids go to showDialog, onCreateDialog and onPrepareDialog. They share numbers with the
     * permission request codes below, but the two sets travel through different framework calls,
     * so the values never collide.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Passed as the FILENAME extra to every load, save and expand intent, so all three operations
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio289645_playlist.json";
    /**
     * Set as the expander path both when the static list is built in onCreate and when
     * expandPlaylist rebuilds the list.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio289645/playlist_772900_703316_289645";
    // Content type:
    private static final String CONTENT_TYPE = "Audio";
    // Request codes for permission dialogs:
    private static final int DIALOG_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Each code names the kind of sound to set. requestWritePermissionAndSave maps it to a
     * RingtoneManager type, and it doubles as the requestPermissions code that comes back in
     * onRequestPermissionsResult.
     */
    private static final int DIALOG_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int DIALOG_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started in requestSettingsPermission;
     * onActivityResult picks up the result.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    // Context menu groups:
    private static final int GROUP_RINGTONE = 1;
    /**
     * Menu group ids. A context menu item's item id carries the row position, and its group id
     * selects which branch of onContextItemSelected runs.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 15;
    private static final int GROUP_PAUSE_NOW = 16;
    private static final int GROUP_STOP_NOW = 17;
    private static final int GROUP_STOP_AND_RESET_NOW = 18;
    private static final int GROUP_CLEAR_CACHE = 19;
    // Argument bundle keys
    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean firstRun = true;
    // Lightweight info about our theme, for use by helper static methods
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    // Background color for the music controls
    private int toolbarColor;
    /**
     * Last text put into the track title view. It is saved across recreation and compared against
     * the no_track string to decide whether to blank the title.
     */
    String statusText;
    /**
     * Set when the audio connection completes and cleared in onDestroy. Almost every use checks it
     * for null because the bind is asynchronous.
     */
    private AudioService audioService;
    // Receive messages from the audio service (status changes, track changes, position changes)
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Service that tracks cached and downloaded tracks. While it is unbound, the menu actions fall
     * back to sending it intents.
     */
    private AudioCacheService cacheService;
    // Set ringtone receiver:
    private SetRingtoneReceiver ringtoneReceiver;
    // Playlist manager receiver:
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it.
     */
    private CacheStateTask cacheTask;
    // The view for a track info dialog
    View trackInfoView;
    // State (so we can save instance state):
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * restored progress dialog's onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Fetch in progress for pendingItem. Cancelling the progress dialog or destroying the activity
     * cancels it and clears the field.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last stream whose metadata fetch failed with code -1 or -3. The error callback
     * writes it, hence volatile, and it stops the same stream from being fetched again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as a list and a bound service meet, in
     * onServiceConnected or in refreshList.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    // Recycler view:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    // True if we're showing the refresh action
    private boolean needRefreshAction;
    boolean showingTrackInfo; // True if we're showing a track info dialog
    // The playlist:
    private Playlist playlist;
    private CacheLoader cacheHandle;
    // Now-playing UI:
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate looks it up once, and it is used for the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Permission flow state. -1 means nothing is pending. The code says which sound type to set;
     * pendingRequestType holds the playlist position of the item, which is passed to
     * setItemAsSound.
     */
    private int pendingRequestCode = -1;
    // Code for what type of sound to set:
    private int pendingRequestType = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    // Toast for notification messages:
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyToolbarTheme, called at the end of onCreate, overwrites
     * these starting values before any indicator is drawn.
     */
    private int normalColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives.
     * It keeps onStart from binding twice and lets onStop unbind a connection that has not
     * completed yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    // Now-playing configuration:
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareOption = true;
    /**
     * Phase of the pause blink: true means the next tick shows the time text.
     */
    private boolean blinkOn = false;
    // All-purpose handler:
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection callback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object through serviceRef, and casting it straight to
            // AudioService relies on the service running in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar was disabled while unbound; it is refreshed now that position and
            // duration can be read.
            updateSeekBar();
            // Restores the paused-state blink after the activity comes back while this playlist is
            // paused.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that matches
            // ours, we adopt its instance so both share one current index. If the service holds
            // nothing, it gets ours. A non-matching service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Switch to the service's list.
                        playlist = servicePlaylist;
                        // Zero start index and no autoplay, so connecting or adopting a list never
                        // starts playback by itself.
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
                // Covers a refresh that finished before the service connected; the first track
                // plays once both are present.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service, so both
            // views agree after a reconnect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Tracks the cache service binding. Menu actions call it directly while bound and fall back to
     * intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the cache record file for this activity's playlist as soon as the binding
            // completes.
            cacheService.setCurrentCacheFile("Audio289645_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the connection state when the service goes away unexpectedly; the next
            // onStart binds again.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    // Blinks the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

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
     * Polls the service once a second to move the seek bar. It reposts itself only while isPlaying
     * is true, so the loop ends on pause or stop, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mCurrentPosition = audioService.getPosition();
                    // -1 means the service has no position. The bar gets -1, which ProgressBar
                    // clamps to its minimum, and the time reads 0:00.
                    if (mCurrentPosition != -1) {
                        seekBar.setProgress(mCurrentPosition);
                        setCurrentTimeText(formatTime(mCurrentPosition));
                    } else {
                        seekBar.setProgress(mCurrentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns true if the given URI differs from the last one we couldn't get shoutcast information about.
     */
    private boolean isDifferentFromLastHtml(final String htmlUri) {
        // Returns false for a null URI and for the stream that last failed, so onPrepareDialog
        // shows empty metadata at once instead of fetching again.
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    /**
     * Handle item click in the recycler view.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Create the context menu for a list item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu toolMenu, int position) {
        // Builds a row's menu only for a valid index. The track-info entry needs a real item, and
        // the ringtone entry also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                toolMenu.setHeaderTitle(item.title);
                toolMenu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                toolMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                toolMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                toolMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                toolMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                toolMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the title of the activity, for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289645_activity_title);
    }

    /**
     * Returns the content type of the activity, for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return CONTENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array of the parent activities' class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper says so for the "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the result of an activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check the request code for what activity it was
        switch (requestCode) {
            // Reached on return from the system write-settings screen. The grant is read again
            // from canWriteSettings rather than from resultCode, and a grant continues straight
            // into the storage-permission step with the saved code and position.
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    // Have required permission, so try again to set the sound.
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestWritePermissionAndSave(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // User did not grant the permission. Don't set the sound.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle click on playback controls.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped control; a null view does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands our list to the service first, then starts it at our
                    // current index (0 without a list), so the controls play this playlist even if
                    // the service was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                                    audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    startIntent
                            .putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                                      index);
                    startIntent
                            .putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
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
                // When the service is on this playlist, it moves the track. Otherwise only our own
                // cursor moves, and the adapter redraws so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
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
                // Toggles between the two shuffle modes and shows a toast confirming the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu item clicked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled branch returns true. A position of -1, or an unknown group, is passed to
        // the superclass instead.
        boolean handled = true;
        int position = item.getItemId(); // item ID is the list position
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound setting takes two permissions in order: WRITE_SETTINGS (needed on API 23
                // and up) first, then the storage permission in requestWritePermissionAndSave.
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSave(DIALOG_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestSettingsPermission(DIALOG_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSave(DIALOG_NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                                          position);
                        } else {
                            requestSettingsPermission(DIALOG_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSave(DIALOG_ALARM_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestSettingsPermission(DIALOG_ALARM_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // sendIntent stays null when the item cannot be found, so only the error
                        // toast appears and no chooser opens.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String sendMsg = buildTrackLabel(item2);
                                if (sendMsg.length() == 0) {
                                    sendMsg = getString(R.string.listening_to, AppNameHelper
                                            .getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sendMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case GROUP_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Stores the item and shows the progress dialog. onPrepareDialog for
                            // that dialog picks the item up and starts the right fetch.
                            pendingItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Caching and downloading differ only in the last flag: the direct call and the
                // intent fallback both pass true here and false under GROUP_DOWNLOAD. Live streams
                // and non-downloadable items are skipped.
                case GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Call it directly so we don't have to recreate the list of items
                                cacheService.download(item2.uri, false, true);
                            } else {
                                // Without a bound cache service, a DOWNLOAD intent on the
                                // application context starts it with the URI and the flag as
                                // extras.
                                Intent startCacheIntent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                                          item2.uri);
                                startCacheIntent
                                        .putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                // Start download:
                                startService(startCacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Call it directly so we don't have to recreate the list of items
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent startCacheIntent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                                          item2.uri);
                                startCacheIntent
                                        .putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                // Start download:
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;
                case GROUP_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE_NOW:
                    // Pausing applies only when the service is on this playlist and the row is its
                    // current track; any other row is ignored.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                    }
                    break;
                case GROUP_STOP_NOW:
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                    }
                    break;
                // Rewinds the service to 0 if the row is the current track of the service's list,
                // and clears the row's saved progress in the cache. The list redraws only if one
                // of those happened.
                case GROUP_STOP_AND_RESET_NOW:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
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
                // Deletes the row's cached copy, directly or through a DELETE intent when the
                // cache service is unbound.
                case GROUP_CLEAR_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // Call it directly so we don't have to recreate the list of items
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent startCacheIntent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                                          item2.uri);
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Create the activity, inflating the layout and creating references to the views we'll need.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when restored state shows a track-info fetch was under way; it shortens the playlist
        // load age below.
        boolean gettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289645_activity_title);
        // Insert the music controls below the toolbar and map the control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // Handle saved instance state.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            // Metadata for a track dialog:
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            // DIALOG_TRACK_INFO:
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved title back at once instead of waiting for the service to
                // broadcast it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // file with a one-day age limit (86,400,000 ms). The limit is 0 when a track-info dialog
        // is open or pending.
        if (!Audio289645_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289645_track_types,
                                                       R.array.Audio289645_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A basic playlist which is static.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio289645_track_files,
                        R.array.Audio289645_track_titles,
                        R.array.Audio289645_track_descriptions,
                        R.array.Audio289645_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The playlist is being processed in the playlist manager; results arrive in the broadcast receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289645_track_types,
                                                           R.array.Audio289645_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the busy manager is expanding, the refresh progress is requested now.
            // showRefreshAction queues it until the menu exists.
            if (Audio289645_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make changes in the music volume affect the music service (versus ringtone, notification, or alarm volume)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach an ad to the contentAdLayout LinearLayout
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Display rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet: colors come from the toolbar theme and tint every control.
        applyToolbarTheme(-1);
    }

    /**
     * Create a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. OK and cancel both clear
            // showingTrackInfo so a later recreation doesn't reopen it.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            // Indeterminate spinner shown while track info loads. Cancelling it stops the task and
            // calls removeDialog, so the next showDialog builds a fresh dialog and runs
            // onPrepareDialog again.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share action to the toolbar when enabled. The refresh item is kept only for
        // expandable lists, and a progress request made before the menu existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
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
     * Destroy the activity, cancelling any running track info task.
     */
    @Override
    protected void onDestroy() {
        // Stops any fetch and the blink timer, and drops the service reference so late callbacks
        // see null.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Handle menu-item touches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case except default is treated as handled. The shuffle items report unhandled, so
        // the superclass also gets a chance at them through the final return.
        boolean handled = true;
        switch (item.getItemId()) {
            // Saves the scroll position before the list is replaced, then asks the manager to
            // rebuild the playlist.
            case R.id.refresh: {
                // Re-expand the playlist from its sources.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.repeat_mode_off:
                // Normal play
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Normal, unshuffled play
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Random shuffle.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share: {
                // Share button. Format a message and send it to the installed sharing apps.
                String sendMsg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        sendMsg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sendMsg.length() > 0) {
                            sendMsg = sendMsg + " ";
                        }
                        sendMsg = sendMsg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If the music service doesn't have one set, get the track info from the playlist.
                    sendMsg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (sendMsg.length() == 0) {
                    sendMsg = getString(R.string.listening_to, AppNameHelper
                            .getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendMsg);
                startActivity(sendIntent);
                break;
            }
            // Stop goes through a service intent, the same way as the stop control.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Pause the activity, saving the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position whenever the activity leaves the foreground, so refreshList
        // can restore it.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Prepare the specified dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs each time a managed dialog is shown, including re-shows after recreation.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Fills the track-info view from the trackInfo* fields. Each optional section (artist,
            // album, year, stream stats, description) is hidden with its heading and divider when
            // its value is null or empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Populate the title for the track.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Populate the artist if there is one. If not, hide the line and heading.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    // Populate the album line if there is one. If not, hide the line and heading.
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
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    // Populate the year if there is one. If not, hide the line and heading.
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
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // Populate the shoutcast box if there is stuff to show. If not, hide the line and heading.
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
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    // Populate the description if there is one. If not, hide the description area.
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
                            // Restore the scroll position once the view has been laid out.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch path: shoutcast metadata for live streams, a file descriptor task
            // for bundled assets, a path-based task for everything else. Each callback ends in
            // showTrackInfo, which moves back to the main thread.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed gets empty metadata straight away instead
                    // of another network attempt.
                    if (!isDifferentFromLastHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    } else {
                        // Fetch the shoutcast info for the live stream.
                        pendingItem = item;
                        MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // Only error codes -1 and -3 mark the URI as bad; other failures
                                // still allow a retry next time.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    // Assets cannot be read by path, so openFd supplies a descriptor. The playlist
                    // folder is prefixed when set: folder "tracks" and uri "a.mp3" open
                    // "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        // Assets need to be exposed as file descriptors.
                        try {
                            String assetFilePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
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
                        FileInfoTask task = new FileInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch. The dialog is removed in a posted step because it is still
                // being shown at this point.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to show without an item.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prepare the options menu, checking the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode item:
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem sub1 = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (sub1 != null) {
                    sub1.setChecked(true);
                }
            }
        }
        // Repeat mode item:
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int subItemId;
                switch (getRepeatMode()) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatModeSubMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the results of the request permission process.
     *
     * @param requestCode  The request code which identifies which permission we're talking about.
     * @param permissions  The requested permissions.
     * @param grantResults The results of the user clicking Allow or Deny.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound code passed to requestPermissions, and pendingRequestType
        // still holds the row position. Only the first grant result is checked, since exactly one
        // permission is requested.
        switch (requestCode) {
            case DIALOG_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case DIALOG_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case DIALOG_ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear pending data:
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Restart the activity, reloading or expanding the playlist as needed.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. An EXPANDED manager status triggers a fresh
        // expansion; a SAVED status reloads the file if it is older than a day.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289645_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Remember that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause resets it on the next pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance state, including the track info dialog state.
     *
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the dialog contents so a recreated activity can re-show them without fetching
        // again.
        super.onSaveInstanceState(savedInstanceState);
        // Metadata for a track dialog
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML, lastBadHtml);
        // DIALOG_TRACK_INFO:
        savedInstanceState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out, and restoration falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Start the activity, connecting to the audio service, registering the receivers, and updating the seek bar.
     */
    @Override
    protected void onStart() {
        // Binds and registers everything onStop tears down. The audio bind carries a START action
        // with player type 0 and is skipped if a bind is already done or pending.
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the service if not connected already:
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                                            AudioService.class);
            startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Set up audio service receiver:
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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
        // Set up set-ringtone receiver:
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Set up playlist manager receiver:
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Enables or disables the seek bar at once; before the service connects it stays disabled.
        updateSeekBar();
    }

    /**
     * Stop the activity, unbinding from the audio service and unregistering the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Hands the playlist to the manager for saving unless a save is already running.
        if (playlistExpandable && !Audio289645_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds a bind that was requested but never connected, because bindService
        // registered the connection as soon as it was called.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drops cached views so the next updateSeekBar and setTrackTitle look them up again and
        // refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    /**
     * Handle a color swatch being ready. If it is a valid color, then we set the music controls background.
     *
     * @param color the usable color, or -1 if there is none.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, int toolbarThemeColor) {
        // -1 means the swatch produced no color; the controls keep their background, but the
        // toolbar theme color is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Find and connect to the desired content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)". Remote items append a space and the URI. An untitled item
     * falls back to its URI alone. The result is always wrapped in the listening_to format, even
     * when empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";
                    if (haveArtist) {
                        info = info + artist;
                        if (haveAlbum) {
                            info = info + ", " + album;
                        }
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveAlbum) {
                        info = info + album;
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveYear) {
                        info = info + year;
                    }
                    info = info + ")";
                } else {
                    info = title;
                }
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * First step for API 23+. It records the code and position, asks for confirmation, then opens
     * the system write-settings screen for this package. Declining or cancelling clears the
     * pending state; granting resumes in onActivityResult.
     */
    private void requestSettingsPermission(final int code, final int type) {
        // Save our code in case we need to call an external activity in order to get permission
        // granted to change a setting.
        pendingRequestCode = code;
        pendingRequestType = type;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending data:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener,
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestType = -1;
                              }
                          });
    }

    /**
     * Request the external storage permission if needed; once granted, set the item as the requested sound.
     */
    private void requestWritePermissionAndSave(final int code, final int type) {
        // Second step: the storage permission. If it is missing, a rationale dialog (when the
        // platform advises one) or a direct request follows, and the result arrives in
        // onRequestPermissionsResult. If it is already granted, the sound is set at once and the
        // pending state cleared.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Save our code in case we need to ask the user for the permission.
        pendingRequestCode = code;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    permission)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the result comes back
                                // under the same sound code.
                                ActivityCompat.requestPermissions(Audio289645.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending data:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener,
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRequestType = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission is granted, so update the file.
            switch (code) {
                case DIALOG_RINGTONE_PERMISSION_REQUEST:
                    setItemAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case DIALOG_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setItemAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case DIALOG_ALARM_SOUND_PERMISSION_REQUEST:
                    setItemAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear pending data:
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Load the saved playlist through the playlist manager, unless it is older than the given age.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the saved playlist, with the age limit left for the manager to
        // apply. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // an expansion.
        Intent playlistIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.LOAD", null,
                this, Audio289645_PlaylistManager.class);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILE);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAge);
        startService(playlistIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancellation
     * has its own listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String msg) {
        // Null or empty messages are dropped. setRepeatMode and setShuffleMode pass null when the
        // change comes from the options menu.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Set the "shuffle" indicator according to what mode we're in. If shuffling, lights up the icon. If not, dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode sets the plain shuffle icon and dims it. Shuffle keeps that icon and
        // only switches to the normal tint. Unknown values fall through to the sequential case.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicatorShuffle
                            .setImageDrawable(
                                    getResources()
                                            .getDrawable(
                                                    R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(dimmedColor,
                                                    PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(normalColor,
                                                    PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause is shown only while the service is playing this playlist. Playback of any other list,
     * or no playback, shows Play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean isPlayingThisPlaylist = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                isPlayingThisPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the "repeat mode" indicator according to what mode we're in. If not repeating, dims the indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF dims the repeat icon. ONE_TRACK switches to the single-repeat icon, and ALL_TRACKS
        // uses the plain icon, both in the normal tint.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicatorRepeat
                            .setImageDrawable(getResources()
                                                      .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(dimmedColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat
                            .setImageDrawable(getResources()
                                                      .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat
                            .setImageDrawable(getResources()
                                                      .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tint the music controls with the given color, or with the toolbar theme's color if it is -1.
     */
    private void applyToolbarTheme(int color) {
        // With -1, the normal color is the text color of the toolbar theme; otherwise it is the
        // given swatch color. The dimmed color comes from the theme's inactive color based on it.
        // Shuffle and repeat are dimmed here, so their indicators must be redrawn after this call
        // to show an active mode.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            normalColor = color;
        }
        dimmedColor = normalColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                                                           normalColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * Start the ringtone service to set the item at the given position as the given sound type.
     */
    private void setItemAsSound(int position, int type) {
        // Needs mounted external storage. Live streams are refused, and so are ringtones on
        // devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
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
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name for the three sound types used in error toasts; any other type throws.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Save the first visible list position and the playlist state to the activity's preferences.
     */
    private void savePosition() {
        // Stores the first fully visible row (0 when none is), plus the playlist's playback state
        // and current index, in the activity's private preferences. commit writes synchronously.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences playPos = getPreferences(0);
            if (playPos != null) {
                SharedPreferences.Editor ed = playPos.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list matches ours. Controls and broadcasts use it to decide
     * whether they act on this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission needs no runtime grant, so it counts as
        // held.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
        // ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view while the manager works. Without a menu yet, the
     * request is remembered and replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; show it once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any queued request, so a menu built later does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up. It leaves the text visible so a
        // blink cannot stop with it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is bound, the URI is non-empty and the cache service's file path
     * for it exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
               && new File(cacheService.getFilePath(uri)).exists();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Update the service's version so it changes immediately
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Update shared preferences value
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so saved state always holds the
        // latest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Switch to the desired index and start the audio service playing it.
     */
    private void playTrackAt(int index) {
        // Moves our cursor, looks the item up through the adapter, and starts the service on that
        // index. Nothing plays without both an adapter item and a service instance.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Reset our cache of the TextView holding the track label, so it is refreshed.
            trackTitleView = null;
            // If the service is not bound, the same start intent is used to bind, and
            // onServiceConnected updates the controls when the bind completes.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the GUI so the users can see the track title
                updateSeekBar();
            }
        }
    }

    /**
     * May be called from a task's background thread. The task fields are cleared at once, and the
     * dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the Getting Track Info dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata is treated as present only when it is not the empty instance
                    // itself; the check is by reference. A stream's title gets its current song
                    // appended after a blank line, and the stats block lists online state,
                    // listeners, peak, max and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Shoutcast:
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                          metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Scroll is reset to the top for each new track before the dialog is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private static String formatTime(int timeInMilliSeconds) {
        return TimeFormatter.format(timeInMilliSeconds);
    }

    /**
     * Update the seek bar, time texts and play/pause buttons from the audio service.
     */
    private void updateSeekBar() {
        // The bar is enabled only while the service plays this playlist. It is then sized to the
        // duration, placed at the position, and starts the one-second poll when playing. A
        // position or duration of -1 shows 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only when the service is on this
                // playlist. Programmatic setProgress calls report fromUser false and do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.SAVE", null,
                this, Audio289645_PlaylistManager.class);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILE);
        // The playlist goes to the manager through a static field before the SAVE intent is sent;
        // the intent itself carries only the file name.
        Audio289645_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio289645_PlaylistManager.class);
        // An empty expander carries the storage path, modes and class name. The manager fills it
        // from the four resource-array ids in the intent and saves afterwards. Progress shows
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio289645_PlaylistManager.setPlaylist(expander.build());
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio289645_track_files);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio289645_track_titles);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio289645_track_descriptions);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio289645_track_types);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILE);
        playlistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);
        startService(playlistIntent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // Creates the adapter the first time and swaps its playlist afterwards, then scrolls
            // back to the row savePosition stored.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                            playlist, R.layout.audio_list_row_audio289645));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences playPos = getPreferences(0);
            if (playPos != null) {
                int listIndex = playPos.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts the first track only if the service is stopped, or paused
            // on a different list; it never interrupts active playback.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the mode from shared preferences, defaulting to OFF. valueOf throws for a stored name
     * that no enum constant has. The playlist, service and OFF fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            String repeatModeString = preferences.getString(
                    REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            String shuffleModeString = preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
     * Sets the playlists' shuffle mode and the shuffle indicator.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Our list reshuffles on switching to shuffle. The service's list gets the mode too, but
        // is reshuffled only when we have no list or hasSameOrder says its order differs from
        // ours. The mode is then drawn, stored and toasted.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Update shared preferences value
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track position when the service is
     * already playing a matching list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // At both call sites playlist already refers to newPlaylist, so the check compares the
        // service's list with the new one. A different service list that does not match is left in
        // place. A matching one passes its current track to the new list, and the service's
        // playback state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's own current index is used only if it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by URI; -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                                                              audioService.getCurrentItem())) {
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
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives state, position, now-playing text and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is on this playlist, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The state extra must hold a PlaybackState name; valueOf throws otherwise.
                    // Preparing shows the new title and a zeroed bar, Stopped resets everything,
                    // Playing restarts polling, and Paused shows Play and starts the blink.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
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
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Playing is paused. Show Play and blink the time text.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the now-playing row's state is
                    // current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty one is blanked while
                    // the service is stopped and the current title is not already the no-track
                    // string.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                           && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that keeps cache records in line with the files on disk
     * and the service's now-playing item. Everything is read through activity, which must be
     * assigned before execute, and the returned Boolean says whether rows need redrawing.
     */
    final class CacheStateTask extends AsyncTask {

        Audio289645 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshUI;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean canAutodownload = NetworkState.isCacheAllowed();
                boolean canDelete = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService
                                                                                  .getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    refreshUI = false;
                    // Both loops check isCancelled each step, so cancelling from onStop ends the
                    // pass early.
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Check for a missing cached file.
                                if (cacheItem.downloaded && !(canAutodownload && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    refreshUI = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items restart their download when isDownloadAllowed is
                                // true. Items still marked playing or streaming that are no longer
                                // the service's current track are set to STOPPED.
                                if (canDelete && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING)
                                           && (!isCurrentPlaylist || !isNowPlaying)) {
                                    // Mark previously highlighted item no longer playing.
                                    activity.cacheService.setStatus(uri,
                                                                    CacheItem.CacheState.STOPPED);
                                    refreshUI = true;
                                }
                            }
                            // Update now-playing status:
                            if (isCurrentPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                                        CacheItem.CacheState.STREAMING);
                                        refreshUI = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                                        CacheItem.CacheState.PLAYING);
                                        refreshUI = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                                                    CacheItem.CacheState.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Music service isn't loaded; only check for missing cached files.
                    int size = activity.playlist.size();
                    refreshUI = false;
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(canAutodownload && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                refreshUI = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                refreshUI = false;
            }
            return new Boolean(refreshUI);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean refreshUI = (Boolean) o;
            // A cancelled pass, or a false result, leaves the list as it is.
            if (!isCancelled() && refreshUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handle playlist manager messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. restartPlayer goes false when there is no service, or
         * when the service holds a non-null list that does not match ours.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            boolean restartPlayer = true;
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartPlayer = false;
                }
                // Modes are read before the swap, so the stored preferences override whatever
                // modes the loaded list brought with it.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Reload the playlist.
                Playlist newPlaylist = Audio289645_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the list is handed back to the manager for saving, which also
                    // stores the modes just applied.
                    savePlaylist();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so expand it from its sources.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a load, but the manager already saves after expanding, so no
                // save is sent. The refresh progress is hidden once the new list is in place.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartPlayer = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio289645_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Swap in the new list and restore our shuffle and repeat modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                       && "com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // There was an error; hide the refresh indicator if expanding failed.
                String stringValue = intent.getStringExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                // Only an ERROR_EXPANDING status hides the refresh progress; other statuses leave
                // it as it is.
                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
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
}
