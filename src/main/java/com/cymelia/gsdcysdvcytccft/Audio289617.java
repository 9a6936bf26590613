/*
 * Drives an Android audio-player screen: it lists a playlist in a RecyclerView, sends play, pause,
 * stop, previous and next requests to a bound AudioService, and mirrors that service's state onto
 * the seek bar, time labels, title and play/pause buttons. onStart binds the player and cache
 * services and registers three broadcast receivers, and onStop unbinds and unregisters them, so
 * broadcast-driven UI updates arrive only between those two calls. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio289617_PlaylistManager, whose
 * broadcasts replace the shared playlist field and may hand it to the service. Repeat and shuffle
 * modes live in shared preferences and are copied onto both the activity's playlist and the
 * service's. Context-menu actions set a track as ringtone, notification or alarm sound after
 * settings-write and storage permission checks, share it, manage cached downloads, or open a
 * track-info dialog filled by a background lookup.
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
 * Implements the click, row-click and context-menu callbacks itself, so refreshList can pass this
 * activity to PlaylistAdapter as all three listeners and every row event returns here.
 */
public class Audio289617
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys for the instance state; each one is written in onSaveInstanceState and read back
     * in onCreate, so the writer and the reader must use the same constant. The key under
     * STATE_GETTING_TRACK_INFO holds a Parcelable AudioItem, not a flag.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Keys in the shared preferences file named after AudioActivity. Values are stored as enum
     * names and read back with valueOf, so a stored string must match a current RepeatMode or
     * ShuffleMode constant. The shuffle key's stored string is "PLAYLIST_MODE", not the constant's
     * name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Cache file name handed to the cache service each time cacheConnection connects.
     */
    private static final String SBOOK_NAME = "Audio289617_cache.dat";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static boolean isFirstLaunch = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
    /**
     * Track whose info is being looked up for dialog 3. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog reads it, and showTrackInfo or a cancel clears it. It is
     * saved as a Parcelable, so after recreation onCreate treats a non-null value as a lookup
     * still needed.
     */
    @SuppressWarnings("FieldCanBeLocal")
    AudioItem pendingItem;
    /**
     * Background lookup started by onPrepareDialog for dialog 3; kept so that cancelling the
     * progress dialog or destroying the activity can cancel it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    TrackInfoTask pendingTask;
    /**
     * Written by MetadataTask's onError for codes -1 and -3 and saved across recreation.
     * hasNewStatusHtml compares a track URI against it; on a match onPrepareDialog skips the
     * metadata fetch and shows the item with empty metadata.
     */
    @SuppressWarnings("FieldCanBeLocal")
    volatile String lastStatusHtml;
    /**
     * True while dialog 2 (track info) is meant to be showing. It is saved in the instance state,
     * and the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it from
     * the live view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new
     * lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, filled by setTrackInfoFields and saved in the instance
     * state so a recreated dialog shows the same content. In onPrepareDialog an empty title shows
     * a placeholder, while an empty artist, album, year, status block or description hides that
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper.
     */
    int appNameResId = -1;
    /**
     * Background color of the music controls bar, stored only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int toolbarSwatch;
    /**
     * Tint for the play, pause, previous and next icons, the title and time labels, and the
     * shuffle and repeat icons when those modes are on. applyToolbarTheme replaces this initial
     * value.
     */
    private int defaultIconColor = -536870913;
    /**
     * Despite its name, this is the tint for the shuffle and repeat icons in their off states
     * (SEQUENTIAL, OFF). applyToolbarTheme derives it from defaultIconColor through
     * ThemeUtils.getInactiveColor.
     */
    private int activeIconColor = -536870913;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills the rows inside
     * it, and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTitleText, saved across recreation. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Action waiting on a permission: -1 when none, otherwise 1 for ringtone, 2 for notification
     * or 3 for alarm. It is carried across the settings screen and the storage prompt, and every
     * dialog outcome, onRequestPermissionsResult and a failed settings return reset it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound action applies to; -1 when nothing is pending. It is always
     * set and cleared together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Whether the track resources describe a playlist that the playlist manager must expand.
     * onCreate decides it, the instance state keeps it, and onRestart and onStop check it before
     * reloading or saving.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and clears
     * refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * When set, the next service connection or refreshList starts track 0 once and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already showing instead
     * of queueing another one.
     */
    private Toast toast = null;
    /**
     * Refresh action item, present only while needRefreshAction is true. While it is null,
     * expandRefreshAction records the request in startProgressWhenReady instead of expanding the
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh progress request made before the menu existed; onCreateOptionsMenu replays it, and
     * collapseRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Follows the player connection callbacks; onServiceConnected sets it and
     * onServiceDisconnected or onStop clears it.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call already made for the player, so onStart and playTrack do not bind
     * twice, and onStop unbinds even if the connection has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Player service taken from the binder. It is null until the first connection and after
     * onDestroy, so every use checks it or goes through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Playlist shown in the list. The playlist manager's broadcasts, onCreate's resource build, or
     * the service's matching instance on connection replace it.
     */
    private Playlist playlist;
    /**
     * Switches for the context-menu entries and the share action. onCreateItemContextMenu decides
     * which entries to add from them, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Follows cacheConnection; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from the binder. Context-menu download, cancel, rewind and delete
     * actions use it directly when it is set and otherwise fall back to intents where one exists.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    /**
     * Cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Blink phase, flipped on every blinker tick; it decides whether the next tick shows or hides
     * the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created with no argument uses the looper of the thread that builds the activity,
     * the main thread, so runnables that task callbacks post through it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the stored repeat mode, giving OFF when nothing has been saved yet. The fallback chain
     * of playlist, then service, then OFF is reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and the playlist, retints the icon, and stores it with a
     * synchronous commit so a later getRepeatMode on this thread reads the new value. A toast
     * appears only for a non-empty message; the options-menu path passes null and changes the mode
     * silently.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Maps a RingtoneManager type to the user-visible name used in setAsSound's error toasts. Any
     * other value throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds share text for one playlist item. With a title it lists the title, then any artist,
     * album and year in parentheses, then the URI for remote items; without a title it uses the
     * URI alone. The result always goes through the listening_to format, and a null item passes it
     * an empty argument.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemDescription = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", artist "A", no album, year "2000" gives "Song (A, 2000)".
                // With only an album "B" it gives "Song (B)", and with none of the three there are
                // no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }

                    itemDescription += ")";
                }

                // Only items with a title reach this branch. A remote item gets a space and its
                // URI appended, for example "Song (A) " followed by the stream URI.
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when the player service connects. It stores the service, refreshes the progress UI,
        // restarts blinking if this playlist is paused, reconciles the two playlists, runs a
        // pending refresh, and finally redraws the mode icons.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, so the service must return a
            // ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateProgressUi();

            // A paused track of this playlist brings back the blinking time label that marks
            // paused playback after the screen returns.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist(); // might be null

                // A service with no playlist, or an empty one, receives this playlist with start
                // index 0 and auto-play off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist; hand it the current one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's instance of the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's object means later index and playback-state changes
                        // made by the service show up in this playlist, and the adapter is pointed
                        // at the same object. A service playing a non-matching playlist is left
                        // untouched.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null)
                            pa.setPlaylist(servicePlaylist);
                    }
                }

                // Only runs when both playlist and service are present, so a pending refresh waits
                // for the connection that supplies the service.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each connection points the cache service at SBOOK_NAME, this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile(SBOOK_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its last reference; only the loader is dropped.
            cacheLoader = null;
        }
    };

    /**
     * Counts a missing TelephonyManager as having a radio. Only a device that reports
     * PHONE_TYPE_NONE is radio-less, which hides the ringtone menu entry and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Re-reads the seek bar on every call. Only when the service holds this playlist does it
     * enable the bar, copy max, position and time labels from the service, install the seek
     * listener, update the buttons and schedule progressUpdater while playing; otherwise the bar
     * is disabled and the labels are left as they are.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when titleView was cleared, as playTrack and
                    // onStop do, so a title set by a broadcast is not overwritten on each refresh.
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int currentPos = audioService.getPosition();
                    // getPosition and getDuration return -1 when unknown, and the labels then fall
                    // back to "0:00" and the bar to 0.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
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
                    // progressUpdater re-posts itself each second only while the service is
                    // playing, so pausing or stopping ends the loop without an explicit cancel.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a fresh listener that replaces the earlier one, so repeated
                // refreshes do not stack handlers.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. A drag while another playlist is playing moves the
                        // label but does not seek.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                // Reached only when audioService is non-null, since this branch is entered behind
                // that check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean canWriteSettings() {
        // Starting with Android 6, writing system settings needs the
        // user's approval
        boolean hasCapability = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasCapability = Settings.System.canWrite(this);
        }
        return hasCapability;
    }

    /**
     * Stores the pending action and row, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the action if
     * permission was given; Cancel, any other button or a back-press clears the pending fields.
     */
    private void requestSettingsPermission(
            int requestCode,
            int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this
                                // application only, not the general list.
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Stops blinking and shows the current time steadily
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Forces the label visible, since blinking can stop on the hidden phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Each tick flips the current-time label between visible and invisible; BlinkTimer sets the
     * interval. Paused playback starts it, and Playing, Preparing and Stopped stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Mirrors player broadcasts onto the controls. Every broadcast is ignored while the service is
     * unbound or holds a different playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // The service is associated with a different playlist;
                // don't update the UI
                return;
            }

            // The STATE extra must hold a PlaybackState constant name, because valueOf accepts
            // nothing else.
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // and progress is reset to 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateProgressUi reloads the duration and position and restarts the
                        // one-second updater that Paused or Stopped had let lapse.
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // The title is blanked unless it already reads no_track, so an explicit
                        // "no track" message stays visible after stopping.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the whole list so that each row can show its new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service sends the seek position in the same unit as the seek bar's max,
                    // and a missing extra counts as 0.
                    int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the player is stopped
                // is blanked unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Nothing is playing; clear the title
                    title = "";
                }
                setTitleText(title);
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both are
     * received and ignored here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shared
     * playlist field, a failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decide if the audio service needs the new playlist
                boolean needServiceUpdate = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist(); // may be null
                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                        needServiceUpdate = true;
                }

                // Keep the stored shuffle and repeat modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                    Audio289617_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncPlaylist runs after the field is replaced and may hand the playlist to
                    // the service with the service's current track carried over; the list, icons
                    // and saved copy follow.
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    // Only the loaded branch saves here; expandPlaylist asks the manager to save
                    // after expanding, so the expanded branch does not.
                    savePlaylist();

                    if (needServiceUpdate) {
                        // needServiceUpdate can be true only when audioService was non-null at the
                        // check above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, a fresh expansion from the resource arrays is started, and
                // it later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decide if the audio service needs the new playlist
                boolean needServiceUpdate = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist(); // may be null
                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                        needServiceUpdate = true;
                }

                // Keep the stored shuffle and repeat modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                    Audio289617_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();

                    if (needServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is collapsed whether or not a playlist came back.
                collapseRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, and other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the ringtoneEnabled flag.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the action and row, then either runs setAsSound at once when WRITE_EXTERNAL_STORAGE
     * is already granted, or asks for it, with a rationale dialog first when the platform advises
     * one. The system reply reaches onRequestPermissionsResult with the same code, 1, 2 or 3.
     */
    private void runStorageAction(
            int requestCode,
            int trackIndex) {
        // Writing the sound file needs the storage permission at run-time
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field when OK is pressed; it
                                        // still equals requestCode because only this flow's own
                                        // handlers reset it.
                                        ActivityCompat.requestPermissions(
                                                Audio289617.this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
        } else {
            // The permission is already granted
            switch (requestCode) {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
                // other code does nothing but still clears the pending state below.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // The request codes are the same 1 to 3 that runStorageAction used. A grant continues the
        // stored action on pendingTrackIndex, and any other code goes to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every outcome, grant or denial, so a later prompt never acts on a stale
        // row.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on which; a back-press or a touch outside
        // reaches cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Selects the index, hands the whole playlist to the service and starts its play action with
     * TRACK_INDEX, then either binds (first time) or refreshes progress at once. Nothing is sent
     * when the adapter has no item at that position or the service is not connected, though the
     * playlist index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter item is used only as an existence check; the service receives the index, not
        // the item.
        AudioItem item = (pa != null ? (AudioItem)pa.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio289617.this,
                    audioService.getClass());
            intent.putExtra(
                    "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                    position);
            // A started service keeps playing after this screen unbinds, while bindService with
            // the same intent only connects to it.
            startService(intent);
            // Clearing the cached view makes the next updateProgressUi copy the service's
            // now-playing text into the title.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // These fields may be null on certain layouts since the
    // track time might not be displayed
    private TextView currentTimeView;
    private TextView totalTimeView;

    // These fields may be null on certain layouts since the
    // progress bar might not be displayed
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTitleText. Setting it to null, as playTrack and onStop do, forces a
     * fresh findViewById and lets updateProgressUi refill the title from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service position once per second while playing and stops re-posting once playback
     * is no longer playing or the seek bar is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result depends on the shared navHelper and the "material" style name.
        return navHelper.isReachable(this, "material");
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-track records with
     * the player: it clears download flags whose file is not verified, resumes queued downloads,
     * and sets PLAYING, STREAMING, PAUSED or STOPPED to match playback. Its activity field must be
     * set before execute, and it reads the activity's fields from a worker thread.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio289617 activity;

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is not allowed the file check is skipped and every downloaded flag
                // is cleared; isDownloadAllowed decides whether queued items resume.
                boolean removeStale = NetworkState.isCacheAllowed();
                boolean resumeQueued = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The service's current item is used only when it holds this playlist;
                    // otherwise each row is compared against AudioItem.empty().
                    boolean changedTrackMatchesCurrent =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = (changedTrackMatchesCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel stops the pass
                    // between tracks.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrackMatchesCurrent = item.isSameAs(currentTrackItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the saved state unless the local
                                // file is checked and found
                                if (cacheItem.downloaded && !(removeStale && activity.isCacheFileExisting(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only downloadable, non-live queued items resume, with both
                                // download flags false.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume downloading a queued track
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(
                                                item.uri,
                                                false,
                                                false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!changedTrackMatchesCurrent || !thisTrackMatchesCurrent)) {
                                    // The item is shown as playing but the
                                    // service is not playing it
                                    activity.cacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped current track keeps
                            // whatever state it had.
                            if (changedTrackMatchesCurrent && thisTrackMatchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player connected only the downloaded flags are reconciled; the
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the saved state unless the local
                                // file is checked and found
                                if (cacheItem.downloaded && !(removeStale && activity.isCacheFileExisting(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the untyped AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass never redraws, even if it had changed records.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved across recreation even
     * on layouts without a track_title view.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
     * scroll position saved by saveListState under "listIndex", which is 0 when absent, and may
     * run a pending refresh.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289617));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Starts track 0 when the player is stopped, or paused on a different playlist;
                // playing, or paused on this playlist, is left for the user.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    /**
     * -1 means no swatch: defaultIconColor then comes from the toolbar theme's text color, or
     * stays as it was when the theme attribute resolves to 0. activeIconColor becomes a
     * theme-derived inactive shade of it for the shuffle and repeat icons, while every other
     * control uses defaultIconColor.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultIconColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            defaultIconColor = swatchColor;
        }

        activeIconColor = defaultIconColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            activeIconColor =
                ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), defaultIconColor);
        }
        ImageView imageView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
    }

    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int toolbarControlsColor) {
        // A -1 swatch leaves the bar background unchanged, but controls are still recolored from
        // toolbarControlsColor.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout musicControlsContainer =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null)
                musicControlsContainer.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarTheme(toolbarControlsColor);
    }

    /**
     * The intent names only the file; the playlist itself goes into the manager's static
     * current-playlist slot just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.SAVE",
                null,
                Audio289617.this,
                Audio289617_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289617_playlist.json");
        Audio289617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause and hides play only when playing is true and the service holds this
        // playlist, so exactly one of the two is visible whenever both exist.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same lookup as getRepeatMode: the stored name or SEQUENTIAL when nothing is saved, with the
     * playlist and service fallback reached only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the button's current drawable and tints it defaultIconColor; SEQUENTIAL and
     * any other mode reset the drawable and tint it activeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(
                            defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only by final tint: defaultIconColor when repeating, activeIconColor
     * when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(
                            defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(
                            defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist and stores it. Turning
     * shuffle on reshuffles this playlist, and reshuffles the service's only when its order
     * differs, so one shared object is not shuffled twice. Switching to SEQUENTIAL changes only
     * the mode field and reorders nothing here.
     */
    private void setPlaylistMode(
            Playlist.ShuffleMode newShuffleMode,
            String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(newShuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void refreshIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playback state
     * and current index, in the activity's private preferences; refreshList reads "listIndex"
     * back. Nothing is saved while layoutManager is null.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * cutoff is the maximum age in milliseconds allowed for the saved file. onCreate passes
     * 86400000 (24 hours), or 0 when a track-info dialog is being restored.
     */
    private void loadPlaylist(long cutoff) {
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.LOAD",
                null,
                Audio289617.this,
                Audio289617_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289617_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoff);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the expander, carrying the path, the stored
     * modes and this class name, then asks it to expand from the four resource arrays and save the
     * result. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio289617_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289617/playlist_772900_703316_289617";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio289617_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio289617_track_files);
        intent.putExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio289617_track_titles);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289617_track_descriptions);
        intent.putExtra(
                    "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio289617_track_types);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289617_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped; it gates every UI update that comes from the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (
            audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist())
        );
    }

    /**
     * Checks the local file at the path the cache service gives for the URI, and returns false
     * without a service or with a null or empty URI. It touches the disk, and CacheUpdateTask
     * calls it from its worker thread.
     */
    private boolean isCacheFileExisting(String uri) {
        return (cacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists());
    }

    // Hands the given playlist to the service, keeping the service's
    // current track selected in it
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist is not the activity's own object, newPlaylist must
                // match it or the method returns without changing the service. The service's index
                // is kept if it still names its current item; otherwise that item is found in
                // newPlaylist by identity, then by URI.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the service's index 3 names a different item than getCurrentItem,
                    // and the item is not in newPlaylist; trackIndex becomes -1, isValidIndex
                    // rejects it, and newPlaylist keeps its own index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied over so rows show the same state the
                // service has.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasNewStatusHtml(String html) {
        // False for null input and for a value equal to the one last recorded.
        return (html != null && !html.equals(lastStatusHtml));
    }

    private void showToast(String message) {
        // Null or empty text is ignored. One Toast is created lazily and reused, so rapid mode
        // changes update a single message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, a phone radio exists; each failure shows a
     * long toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(
            int trackIndex,
            int ringtoneManagerSoundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                    (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set a streaming source as an alarm,
                        // ringtone, or notification sound
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneManagerSoundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneManagerSoundType == RingtoneManager.TYPE_RINGTONE) {
                        // No ringtone without a phone radio
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneManagerSoundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneManagerSoundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata, TrackInfo info) {
        // A null metadata or the object TrackMetadata.empty() returns gives the plain item title
        // and an empty status block, which onPrepareDialog hides.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            // Example: item title "Radio" and stream song "Tune" give "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            if (title.length() > 0)
                trackInfoTitle = item.title + newline + newline + title;
            else
                trackInfoTitle = item.title;

            String shoutcastStatus;
            // Any non-zero online value reads as online.
            if (metadata.online != 0)
                shoutcastStatus = getString(R.string.metadata_status_online);
            else
                shoutcastStatus = getString(R.string.metadata_status_offline);
            // One entry per line: online state, current and unique listeners, peak, maximum, then
            // bitrate.
            trackInfoShoutcast =
                    shoutcastStatus + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are the file's tags. A stream, or tags that could not be read,
        // leave them blank, and onPrepareDialog hides those rows.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description always comes from the playlist item, never from the lookup.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then on the main thread closes progress dialog 3 and
     * opens dialog 2 with fresh fields, scrolled to the top. Posting through handler lets
     * background task callbacks call it safely from any thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Close the progress dialog, then show the track info
                        removeDialog(3);
                        setTrackInfoFields(item, metadata, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasNewStatusHtml(item.uri);
                    }
                });
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play always gives the service this playlist and plays its current index, or 0
            // without a playlist, so it also takes over from a different playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio289617.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio289617.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio289617.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist the request goes to it; otherwise only the
                // highlighted index moves locally and the list redraws, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio289617.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            Audio289617.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio289617.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            Audio289617.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL -> SHUFFLE, anything else -> SEQUENTIAL
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // OFF -> ONE -> ALL -> OFF
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist position; position -1 and
     * unknown groups go to the superclass. Groups 11 to 19 cover downloading, playing, pausing,
     * stopping, rewinding and deleting the chosen row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didSelectValidItem = true;

        int position = item.getItemId();
        if (position != -1) {
            int contextMenuGroupId = item.getGroupId();
            switch (contextMenuGroupId) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            // The lookup itself starts in onPrepareDialog, which reads pendingItem
                            // when dialog 3 is shown.
                            showDialog(3);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // The settings-write permission is checked first; the storage step follows
                        // at once, or after the settings screen returns to onActivityResult.
                        if (canWriteSettings()) {
                            runStorageAction(
                                    1,
                                    position);
                        } else {
                            requestSettingsPermission(
                                    1,
                                    position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runStorageAction(
                                    2,
                                    position);
                        } else {
                            requestSettingsPermission(
                                    2,
                                    position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runStorageAction(
                                    3,
                                    position);
                        } else {
                            requestSettingsPermission(
                                    3,
                                    position);
                        }
                    }
                    break;

                case 4: { // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String itemDescription = describeItem(trackItem);
                                // When the description comes back empty, the app name fills the
                                // listening_to text instead.
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(
                                            R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                case 11: // save and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only downloadable, non-live items can be saved. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                        // it.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                    trackItem.uri,
                                    false,
                                    true);
                            } else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // save
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Same as group 11 but with AUTOPLAY false, so the track is only saved.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                    trackItem.uri,
                                    false,
                                    false);
                            } else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; unlike download and delete there is
                    // no intent route.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                            cacheService.cancelDownload(trackItem.uri);
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen row through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds; any other row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio289617.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio289617.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewinds the row. The current track is also seeked to 0 in the player, and
                    // the saved progress of any row is set to 0 when the cache service is bound;
                    // the list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean needUpdateList;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            needUpdateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needUpdateList = true;
                        } else {
                            needUpdateList = false;
                        }
                        if (needUpdateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete saved item
                    // Deletes the row's cached copy, directly through a bound service or by a
                    // DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Not handled here; let the superclass handle it
                    didSelectValidItem = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Invoke the superclass to handle it
            didSelectValidItem = super.onContextItemSelected(item);
        }

        return didSelectValidItem;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)  {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                expandRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items return false after acting, so the superclass also sees them. The repeat
     * items are consumed only when a playlist exists, and stop, goto, refresh and share are always
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSelectValidItem = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                didSelectValidItem = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                didSelectValidItem = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    didSelectValidItem = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    didSelectValidItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    didSelectValidItem = true;
                }
                break;

            case R.id.stop:
                // Stop the current player
                if (audioService != null) {
                   Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio289617.this,
                            audioService.getClass());
                    startService(intent);
                }
                didSelectValidItem = true;
                break;

            case R.id.goto_current_track: {
                // This menu entry always answers with the no_current_track message.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                didSelectValidItem = true;
                break;
            }

            case R.id.refresh: {
                // Save track list display index and player state
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didSelectValidItem = true;
                break;
            }

            case R.id.share: {
                String itemDescription = "";
                // The service's now-playing text is preferred when it has a track, even one from
                // another playlist, with a remote item's URI appended. Otherwise the playlist's
                // current item is described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        itemDescription = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (itemDescription.length() > 0)
                            itemDescription += " ";
                        itemDescription += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        itemDescription = describeItem(playlist.getCurrentItem());
                    }
                }
                if (itemDescription.length() == 0) {
                    itemDescription = getString(
                            R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(shareIntent);
                didSelectValidItem = true;
                break;
            }

            default:
                break;
        }

        return (didSelectValidItem || super.onOptionsItemSelected(item));
    }

    /**
     * Inflates the controls into the stub, wires the buttons, restores dialog and title state,
     * then obtains the playlist. If the manager is already loading, only the refresh action is
     * decided; if the tracks need expansion, the saved file is loaded; otherwise the playlist is
     * built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289617_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id its layout defines.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean needTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastStatusHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A saved pendingItem means a lookup was interrupted, so track info is still needed;
            // without one, only an open dialog needs it.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needTrackInfo = true;
            } else {
                needTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;

        // A load already in progress is not restarted, and its broadcast delivers the playlist to
        // the receiver registered in onStart. On first creation the refresh action is still
        // decided from the resources.
        if (Audio289617_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio289617_track_types,
                        R.array.Audio289617_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289617_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio289617_track_types,
                    R.array.Audio289617_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        !showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are read directly from the four resource arrays, and the
                // list fills at once without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289617/playlist_772900_703316_289617";
                Playlist.PlaylistExpander loaded = expander.withResources(
                        this,
                        R.array.Audio289617_track_files,
                        R.array.Audio289617_track_titles,
                        R.array.Audio289617_track_descriptions,
                        R.array.Audio289617_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // The first colors come from the theme; onToolbarSwatchReady may repaint them later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission. The permission
        // is checked again with canWriteSettings instead of trusting resultCode, and a refusal
        // clears the pending action.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    // Continue with the action the settings permission was
                    // requested for
                    runStorageAction(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked; any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubItem = shuffleMenuItem.getSubMenu();
            if (shuffleSubItem != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem activeItem = shuffleSubItem
                    .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                  R.id.shuffle_mode_off :
                                  R.id.shuffle_mode_on);
                if (activeItem != null)
                    activeItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubItem = repeatMenuItem.getSubMenu();
            if (repeatSubItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;

                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem activeItem = repeatSubItem.findItem(menuItemId);
                if (activeItem != null)
                    activeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289617_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player only when it is neither bound nor already requested, using a START
        // intent. The cache service is bound on every start and unbound on every stop, which keeps
        // that pair balanced.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.cymelia.gsdcysdvcytccft.audio.action.START",
                    null,
                    Audio289617.this,
                    AudioService.class);
            intent.putExtra(
                    "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                    0);
            bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered once per start, and onStop unregisters them and
        // sets them to null, so the null checks prevent double registration.
        if (audioReceiver == null) {
            // Filter for service
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Filter for set ringtone service
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Filter for playlist manager
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // When the binding has not connected yet this only disables the seek bar;
        // onServiceConnected refreshes again once the service arrives.
        updateProgressUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, an expandable playlist follows the manager's stored
        // status: EXPANDED starts a new expansion, SAVED reloads the file with the same 86400000
        // ms maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289617_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastStatusHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services and unregisters the receivers. Clearing titleView and seekBar forces
     * fresh lookups after a restart, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable)
            if (!Audio289617_PlaylistManager.isSaving(this))
                savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but never connected is unbound too, which is why
        // serviceBindRequested is tracked apart from serviceBound.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and player state survive leaving the screen
        // by any route.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the blinking, cancels a running track-info lookup and drops the service reference
        // so late callbacks see null.
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The dialog's OK button and a cancel both clear showingTrackInfo, so
            // onSaveInstanceState no longer restores it.
            case 2: // track info
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case 3: // getting track info
                // Indeterminate progress shown while a lookup runs; cancelling it stops the task
                // and drops the managed dialog only when a task exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    // removeDialog discards the managed instance, so the next
                                    // showDialog(3) builds a fresh one.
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

    /**
     * For dialog 2 it fills each row from the track-info fields, hiding heading, line and text
     * together when a value is empty. For dialog 3 it starts the lookup for pendingItem:
     * MetadataTask for live streams with a new URI, AssetInfoTask for bundled assets, and
     * FileInfoTask otherwise, each ending in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View divider = null;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title placeholder instead of hiding
                    // the row.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                textView = null;
                // Each optional field repeats one pattern: a heading, a separator line and a text
                // view are shown or hidden together, and any of them may be absent from the
                // layout.
                divider = trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = null;
                divider = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = null;
                divider = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = null;
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = null;
                divider = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the new text has been laid out.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Captured as a final local so the task callbacks below keep the item even after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastStatusHtml skips the network fetch and shows the item
                    // with empty metadata.
                    if (hasNewStatusHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(
                                new MetadataTask.DownloadListener() {
                                    @Override
                                    public void onError(String html, int code) {
                                        // Only error codes -1 and -3 record the returned html.
                                        if (code == -1 || code == -3)
                                            lastStatusHtml = html;
                                    }

                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        // Live streams have no file tags, so info is null and
                                        // artist, album and year come out empty.
                                        showTrackInfo(item, metadata, null);
                                    }
                                });
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    // Assets live under the playlist folder when one is set. Example: folder
                    // "music" and URI "a.mp3" open "music/a.mp3", while a null or empty folder
                    // opens "a.mp3" as it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, TrackMetadata.empty(), null);
                                            }
                                        });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Nothing to look up; close the progress dialog
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored; any other position
        // plays through playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}
