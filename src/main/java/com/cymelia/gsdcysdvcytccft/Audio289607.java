/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeps cached-download state through a bound AudioCacheService, and lets a row be shared or set
 * as ringtone, notification or alarm sound. onCreate either builds the playlist straight from
 * resource arrays or asks Audio289607_PlaylistManager to load or expand it, and the answer comes
 * back as broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes every one of these. AudioServiceReceiver then moves the seek bar,
 * title and play/pause buttons, but only while the service holds a playlist that matches this
 * activity's playlist. Shuffle and repeat modes live in the shared preferences file named after
 * AudioActivity. Permission requests carry their sound type and row through dialogs and system
 * callbacks in two pending fields.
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

import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter callback for row
 * taps and row context menus, so all of these come back into this one activity.
 */
public class Audio289607 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the vibrant swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Passed to AppNameHelper.getAppName to build the share text used when no track text is
     * available.
     */
    int appNameResId = -1; // -1 until resolved in onCreate

    // permission requests
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this holds one sound request across the rationale
     * dialog, the system permission prompt and the write-settings screen. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, the extra is the playlist row, and -1 in
     * either field means nothing is pending.
     */
    private int pendingPermissionExtra = -1;

    // player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. The
     * receivers compare it with the no_track string to decide whether to blank the title, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    /**
     * Placeholder colour for the controls; applyToolbarTint overwrites accentColor and dimColor at
     * the end of onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart during a pending bind does not bind
     * again. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection;
    /**
     * Null until the player connection delivers the service and again after onDestroy, so nearly
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * When true, the next setupRecyclerView or service connection starts track 0. onCreate resets
     * it to false.
     */
    private boolean pendingRefresh;
    /**
     * The button and text views here are looked up lazily and cached. onStop drops trackTitleView
     * and seekBar so that later calls look them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * These four flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Flipped on each blinker tick so that the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * The activity's own playlist. When the service connects with a matching list, this field is
     * replaced by the service's object so that both share one current index.
     */
    private Playlist playlist;
    /**
     * Started when playback is paused and stopped on play, stop or prepare, so the elapsed time
     * blinks only while paused.
     */
    private BlinkTimer blinker;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * playlist manager. It chooses load-versus-build in onCreate and whether onStop and onRestart
     * save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed the
     * activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Keeps the refresh action in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, so the refresh animation can only be
     * started after the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so that
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until OK or cancel. It also makes onCreate
     * load the playlist with a max age of zero instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info is being fetched. It is parcelled into the saved state so that a
     * recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewHtml with a live stream's uri; when they are equal, onPrepareDialog skips
     * the metadata fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The trackInfo strings feed the track-info dialog sections. An empty or null string hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // audio cache
    private boolean cacheServiceBound;
    /**
     * Bound in every onStart and unbound in every onStop; once connected it sets the cache file
     * the service uses.
     */
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheSession;
    /**
     * Cancelled and cleared in onStop if present.
     */
    private CacheSyncTask cacheSyncTask;

    // receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Builds the share text for a row in the form "title (album, artist, year)", leaving out empty
     * parts and the brackets when all three are empty. For example, title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of album, artist or year has text.
                if (showAlbum || showArtist || showYear) {
                    nowPlayingText = title + " (";
                    // Album comes first, then artist, then year, each joined by a comma and space,
                    // so the separator always sits before the second and third parts present.
                    if (showAlbum) {
                        nowPlayingText += album;
                        if (showArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (showYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (showArtist) {
                        nowPlayingText += artist;
                        if (showYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (showYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                // Remote items also get their uri appended after a space, so the shared text
                // points at the stream.
                boolean showUri = item.isRemote();
                if (showUri) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // With no title the bare uri is used, with no brackets and no second uri appended.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Every branch, including a null item, still passes through the listening_to format
        // string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first, so that every later callback can read it. If storage-write access
     * is already granted, the sound is set at once; otherwise the permission is requested with the
     * sound type as the request code, which onRequestPermissionsResult switches on.
     */
    private void requestSoundPermission(int type, int extra) {
        pendingPermissionRequest = type;
        pendingPermissionExtra = extra;
        // Need WRITE_EXTERNAL_STORAGE permission on Marshmallow or later
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // The same listener serves both buttons. OK asks the system using the stored type
                // as request code, and any other button forgets the pending request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio289607.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale with back or by an outside touch forgets the
                    // request in the same way as Cancel.
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                // Maps the request types used by the context menu groups to RingtoneManager sound
                // kinds.
                case 1:
                    setAsSound(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(extra, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
                    break;
            }
            // The request was completed synchronously, so nothing may stay pending for later
            // callbacks.
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR results from SetRingtoneService while it is registered;
     * neither branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // the ringtone was set; nothing to update here
            }
            else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown here
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. It returns at once unless the service's
     * playlist matches this activity's, so playback started elsewhere leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) {
                return;
            }
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                // The extra must hold the exact name of a PlaybackState constant; otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // The blinker may have left the time hidden mid-cycle, so it is forced visible
                    // when blinking stops.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar is looked up again because onStop drops the cached one. The
                    // title is cleared unless it is null or already shows the no_track message.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (!(statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the service's text is shown and the pause button appears
                    // before the track starts, with time and progress reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Redraws every row so per-row state follows the new playback state. recyclerView
                // is set in onCreate and never cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position in the broadcast is in the same units as the seek bar's max,
                    // which updateSeekBar sets from getDuration.
                    int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. Non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers to load, expand and save requests from this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the result is false when there is no service or
                // when the service holds a non-null playlist that does not match ours. A service
                // with no playlist keeps it true.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }
                // The modes are read from preferences before the list is swapped, so preference
                // values override whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist fileList = Audio289607_PlaylistManager.getCurrentPlaylist();
                if (fileList != null) {
                    playlist = fileList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The service is synced before the adapter is rebound, so that the current
                    // index copied from the service's list is already in place when rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // This runs only when samePlaylist is true, which requires a non-null service,
                    // so audioService cannot be null here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Reloading the list resets the controls, so the paused-state blinking is
                    // resumed.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was loaded, so the list is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding. The refresh animation
                // stops even when no playlist came back.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist fileList = Audio289607_PlaylistManager.getCurrentPlaylist();
                if (fileList != null) {
                    playlist = fileList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on a name that is not a constant. Only
                // ERROR_EXPANDING stops the refresh animation.
                String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist fileList) {
        // When the service already holds a playlist, the new list is given the service's current
        // track and playback state before it replaces the service's list. A service without a
        // playlist simply receives fileList.
        if (audioService != null && fileList != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                Playlist.reset();
                // These checks are skipped when the service holds the activity's own playlist
                // object, so the state is then copied without moving the index.
                if (!playerList.equals(playlist)) {
                    if (!playerList.matches(fileList)) {
                        // A service playing an unrelated list keeps it and is not handed this one.
                        return;
                    }
                    // check to see if playlist contains the track
                    int index = playerList.getCurrentIndex();
                    // The service's list index is trusted only if that entry is still the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri; for example, a current item with uri
                    // "b.mp3" found at row 5 makes row 5 current.
                    if (index == -1 || !AudioItem.areSame(playerList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = fileList.indexOf(serviceItem);
                            if (index == -1) {
                                index = fileList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (fileList.isValidIndex(index)) {
                        fileList.setCurrentIndex(index);
                    }
                }
                fileList.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset every time the service gets a list, as in every other place that
            // calls setPlaylist.
            audioService.setPlaylist(fileList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Field initialisers have already run when this body runs, so the connections and the blinker
     * exist before onCreate and onStart use them.
     */
    public Audio289607() {
        // setup asynchronous service handlers
        playerConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is the service's ServiceBinder, from which serviceRef yields the
                // AudioService instance.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // The position, duration and state can only be read once the service is known, so
                // the controls are refreshed here.
                updateSeekBar();
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An idle service with no tracks receives this list without autoplay, so
                    // binding alone never starts playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A refresh asked for before the connection existed is carried out now by
                    // starting the first track.
                    if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag is cleared; the audioService reference stays until onDestroy.
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheServiceBound = true;
                // The cache service keeps its records in the file named here for this activity.
                audioCacheService.setCurrentCacheFile("Audio289607_cache.dat");
            }

            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                // cacheSession is dropped because it belonged to the lost connection.
                cacheSession = null;
            }
        };
        // Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the
        // flag, so successive ticks alternate visible and invisible.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Receives fetched metadata for a row and turns it into the info dialog. It forgets the task
     * first, then posts the dialog work to the handler, which removes the progress dialog 3 and
     * shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // A null metadata object or the shared empty instance, compared by reference,
                    // leaves only the item title and no stream statistics.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        // A song title from the stream goes below the item title after a blank
                        // line; for example, "Radio" and "Tune" give "Radio", an empty line, then
                        // "Tune".
                        String title = description.length() > 0 ?
                                item.title + lineSeparator + lineSeparator + metadata.getSongTitle(): item.title;
                        trackInfoTitle = title;
                        // The statistics block holds one line each for online or offline status,
                        // current and unique listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than
     * maxAgeMillis. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.LOAD", null, this, Audio289607_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289607_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A shell
     * playlist with the path and modes is set as the manager's current list first, and the answer
     * comes back as PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio289607_PlaylistManager.class);
        PlaylistExpander tempList = new PlaylistExpander(this);
        tempList.path = "Audio289607/playlist_772900_703316_289607";
        tempList.source = PlaylistSource.AUTOMATIC;
        tempList.shuffleMode = getPlaylistMode();
        tempList.repeatMode = getRepeatMode();
        tempList.className = this.getClass().getName();
        // The shell has to be in place before the service starts, because the manager works on its
        // current playlist.
        Audio289607_PlaylistManager.setCurrentPlaylist(tempList.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289607_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289607_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289607_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289607_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289607_playlist.json");
        // Saving is requested as part of the expansion, which is why the EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Either PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops this animation.
        startRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, so it must be set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.SAVE", null, this, Audio289607_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289607_playlist.json");
        Audio289607_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list view: the first call creates the adapter and later
     * calls only swap its playlist. Afterwards the saved scroll position is restored and any
     * pending refresh playback is started.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289607));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by saveListState; it defaults to the top row.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        samePlaylist = true;
                    }
                    // Track 0 is started when the service is stopped, or when it is paused on a
                    // different playlist; paused on this playlist, it stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    // The flag is cleared only when a playlist and a service were both present, so
                    // a refresh without them is retried later.
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the
     * indicator, stores the mode in preferences and optionally shows a toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from ours. When it is
                // the same object, or already in the same order, it has just been shuffled and is
                // left alone.
                boolean shuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The same preferences file and key are read back by getPlaylistMode; commit writes
        // synchronously, so the next read already sees the new mode.
        SharedPreferences sharedPref = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's list, updates the indicator,
     * persists it under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPref = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the current icon with the accent colour; every other mode restores the plain
     * shuffle icon and dims it.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK use the accent colour,
     * while OFF and any other value use the plain icon dimmed.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handles the music-control buttons. Play, pause and stop go to the service as action intents.
     * Previous and next go to the service only while it holds our playlist, and otherwise just
     * move our playlist's cursor. Shuffle toggles, and repeat cycles ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands our playlist to the service first, so it plays this list at
                // our current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
            // When the service holds another list, only the highlighted row changes and nothing
            // starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // to toggle, get shuffle mode preference, set opposite
            ShuffleMode shuffleMode = getPlaylistMode();
            // The current mode is read from preferences rather than from the playlist, so the
            // toggle follows the stored setting.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // to toggle, get repeat mode preference, set next
            RepeatMode repeatMode = getRepeatMode();
            // Cycles ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF and OFF to ONE_TRACK; an unknown
            // mode changes nothing.
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative row indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and its item id for the row, which
        // onContextItemSelected reads back. Rows outside the playlist get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry exists only for rows with an item; a null item gets the
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices with no phone radio do not
            // see it.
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

    /**
     * Dispatches context-menu actions on the group id, with the item id as the playlist row. The
     * three sound groups first make sure system settings may be written and then request storage
     * access, and an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // Writing settings is needed before storage; without it the write-settings
                        // screen comes first, and onActivityResult resumes with
                        // requestSoundPermission.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String nowPlayingText = getNowPlayingText(playlistItem);
                                // A zero-length result falls back to "listening to" the app name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            boolean isLive = playlistItem.type.isLiveStream();
                            // The row is parked in pendingTrackItem before dialog 3 is shown,
                            // because onPrepareDialog for that dialog reads it to start the fetch.
                            pendingTrackItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            // Only downloadable, non-live items are downloaded. A bound cache
                            // service is called directly; otherwise a DOWNLOAD intent starts the
                            // service with the same uri and an autoplay flag.
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true);
                                }
                                else {
                                    Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", playlistItem.uri);
                                    startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // Download without playing
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, false);
                                }
                                else {
                                    Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", playlistItem.uri);
                                    startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel Download
                    // Cancelling needs the bound cache service; with no connection nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = false;
                            // Pause acts only on the row that is current in our playlist while the
                            // service holds a matching list; any other row is ignored.
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    playing = true;
                                }
                            }
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = false;
                            // Stop uses the same current-row test as pause.
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    playing = true;
                                }
                            }
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // Rewind track
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            boolean playing = false;
                            if (playlist.matches(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    playing = true;
                                }
                            }
                            // For the current row the service seeks to the start and the cached
                            // progress is reset. Other rows only have their cached progress reset,
                            // which needs the cache service.
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                    changed = true;
                                }
                            }
                            // Rows are redrawn only when something was actually reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: // Remove From Cache
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            // Deletion goes straight to a bound cache service, or else through a
                            // DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            }
                            else {
                                Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", playlistItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    done = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            done = super.onContextItemSelected(item);
        }
        return done;
    }

    /**
     * Records the pending request and shows a dialog whose OK opens the system write-settings
     * screen for this package. The result returns to onActivityResult with request code 50, which
     * resumes the storage step; Cancel, back or an outside touch forget the request.
     */
    private void requestWriteSettingsPermission(int type, int extra) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionExtra = extra;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        });
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by requestSoundPermission, and the row
     * comes from pendingPermissionExtra. An empty or denied result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every outcome, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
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

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Sets up the activity: inflates the control bar, wires the buttons, creates the list view,
     * restores saved state and obtains a playlist. If the manager is already loading one, it waits
     * for its broadcast; an expandable list is loaded from the saved file, and any other list is
     * built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289607_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own ids, so the button lookups below
            // find the controls by their layout ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is required by the layout; later code uses recyclerView without null
        // checks.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean downloadItemPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                downloadItemPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle also restores statusText.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        boolean playlistLoading = Audio289607_PlaylistManager.isLoading(this);
        if (playlistLoading) {
            // Only a fresh start computes expandability; after recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289607_track_types, R.array.Audio289607_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running in the manager shows the refresh animation again,
            // deferred until the menu exists if needed.
            if (Audio289607_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289607_track_types, R.array.Audio289607_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While a track-info dialog or fetch is being restored, a
                // max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !downloadItemPending ? 86400000L : 0L);
            }
            else {
                PlaylistExpander fileList = new PlaylistExpander(this);
                fileList.path = "Audio289607/playlist_772900_703316_289607";
                fileList = fileList.withResources(this,
                        R.array.Audio289607_track_files,
                        R.array.Audio289607_track_titles,
                        R.array.Audio289607_track_descriptions,
                        R.array.Audio289607_track_types);
                fileList.source = PlaylistSource.AUTOMATIC;
                fileList.shuffleMode = getPlaylistMode();
                fileList.repeatMode = getRepeatMode();
                fileList.className = this.getClass().getName();
                playlist = fileList.build();
                setupRecyclerView();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTint take its colours from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Binds the player service once per start cycle, binds the cache service, and registers the
     * three receivers, each only if it does not exist yet, matching the unregistration in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the rest happens in
            // playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls now, in case the service was still bound and the connection
        // callback does not fire again.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired: it saves an expandable playlist unless the manager is
     * already saving, cancels the cache task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio289607_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unconditional, matching the unconditional bind of the cache service in onStart.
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
        // The cached title and seek bar views are dropped so the next calls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Tints the player controls; -1 takes the colour from the toolbar theme
    private void applyToolbarTint(int color) {
        // With -1 the accent is the text colour of the toolbar theme; with no toolbar theme it
        // keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            accentColor = color;
        }
        // The dim colour starts equal to the accent and is replaced by the theme's inactive shade
        // of it when a toolbar theme exists.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // The play and pause buttons, title, times and skip buttons get the accent; shuffle and
        // repeat get the dim colour until their indicators are updated.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Refreshes the seek bar from the service. The bar is enabled only while the service holds our
     * playlist, its max is the track duration and its progress the position, with -1 meaning
     * unknown and shown as zero. Touch seeking is installed, and progressUpdater is scheduled
     * while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int headTime;
                    int totalTime;
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is fetched only when no title view is cached, which is the case
                    // after onStop or playTrackAt has dropped it.
                    if (trackTitleView == null) {
                        String currentTrackName = audioService.getNowPlayingText();
                        setTrackTitle(currentTrackName);
                    }
                    // Initialize the progress bar
                    headTime = audioService.getPosition();
                    if (headTime != -1) {
                        seekBar.setProgress(headTime);
                        setCurrentTimeText(formatTime(headTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(formatTime(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled one second later; it then
                        // reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek the service, and only while it holds our playlist;
                        // progress set by code from broadcasts never triggers a seek.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // intentionally blank
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // intentionally blank
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar to the service position once a second and reschedules itself only while
     * the service is playing, so the loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reports only that the service holds a playlist matching ours, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                playingCurrentPlaylist = true;
            }
        }
        return playingCurrentPlaylist;
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds our playlist; in
     * every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlayer = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                isCurrentPlayer = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlayer) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml; a null value is never new.
     */
    private boolean isNewHtml(String value) {
        boolean isNew = false;
        if (value != null) {
            if (lastBadHtml == null || !value.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Moves our playlist's cursor to index and, if the adapter has an item there and the service
     * exists, makes the service play our list from that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped so that updateSeekBar fetches the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // Without a bound connection the play intent is also used to bind, and
                    // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives even while the title view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Maps RingtoneManager types to display names for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Checks that external storage is mounted, the row is valid, the item is not a live stream
     * and, for ringtones, that telephony exists. Then it passes the item, the playlist folder and
     * the sound type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int selectedItemIndex, int soundType) {
        boolean isSdPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSdPresent) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItemIndex)) {
                    item = playlist.getItem(selectedItemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(svc);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Below API 23 there is no WRITE_SETTINGS screen, so permission is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Reads the shuffle mode from preferences with SEQUENTIAL as the default; valueOf throws if a
     * stored name is no longer a constant. The fallbacks to the playlist, then the service, then
     * SEQUENTIAL run only when no preferences object is returned.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPref = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getPlaylistMode for the repeat mode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            repeatMode = RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or an
        // outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed, the stored request continues to the storage step; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingPermissionExtra);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289607_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent) {
        // -1 means no vibrant colour, and the control bar background is then left unchanged.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // An accent of -1 makes applyToolbarTint fall back to the toolbar theme colours.
        applyToolbarTint(accent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The Toast is created once with empty text and reused by later calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        // A running info fetch is cancelled so that it does not call back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the managed dialogs each time they are shown. Dialog 2 shows the trackInfo fields,
     * hiding heading, divider and text for each empty section, and dialog 3, the progress dialog,
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            }
                            else {
                                // A null or empty title shows the track_has_no_title text.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section is shown or hidden as a whole; the artist, album, year,
                        // stream and description sections follow the same pattern.
                        boolean showArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                        if (showArtist) {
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
                        }
                        else {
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
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        boolean showAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                        if (showAlbum) {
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
                        }
                        else {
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
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        boolean showYear = trackInfoYear != null && trackInfoYear.length() > 0;
                        if (showYear) {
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
                        }
                        else {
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
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        boolean showShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                        if (showShoutcast) {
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
                        }
                        else {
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
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        boolean showDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                        if (showDescription) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the dialog's
                                    // layout; an immediate scrollTo before layout could be clamped
                                    // to zero.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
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
                }
                break;
            case 3: // getting track info
                AudioItem trackItem = pendingTrackItem;
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case empty metadata is shown at once. Assets are read through an asset file
                // descriptor, other items through their uri, and a missing row posts a failure
                // toast.
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            ItemLoadCallback itemLoadCallback = new ItemLoadCallback(this, trackItem);
                            MetadataTask metadataTask = new MetadataTask(itemLoadCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {trackItem.uri});
                        }
                        else {
                            showTrackInfoDialog(trackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        // Both the asset and the file task report through this listener.
                        TrackInfoCallback trackInfoCallback = new Audio289607TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed to the uri; for example, folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or
                                // empty folder leaves "a.mp3".
                                String filePath = !(folderName == null || "".equals(folderName)) ? folderName + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the item's details are shown without metadata.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowDetailsRunnable(this, trackItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {trackItem.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new ToastFailureRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the managed dialogs once per id. Dialog 2 is the track-info view, whose OK and cancel
     * both clear showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops
     * the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog makes the next showDialog build a fresh one.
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
     * Pins the share action or removes it, and keeps the refresh item only when needRefreshAction
     * is set, starting an animation that was deferred while the item was missing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the shuffle and repeat modes stored in preferences
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // Every mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem subMenuItem = shuffleSubMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode currentRepeatMode = getRepeatMode();
                int repeatMenuItem = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        repeatMenuItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuItem = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatMenuItem = R.id.repeat_mode_off;
                        break;
                    default:
                        // intentionally blank
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(repeatMenuItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share builds text from the service's current track if it has one,
     * otherwise from our playlist's current item, and finally falls back to "listening to" the app
     * name. Refresh saves the list position and re-expands the playlist, and anything left
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            handled = true;
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0) {
                    // The no_track placeholder is not shared as a track name.
                    if (!trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item1.uri;
                }
            }
            else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(item1);
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            startActivity(shareIntent);
        }
        else if (id == R.id.shuffle_mode_on) {
            // Shuffle choices leave handled false, so the superclass also receives these items.
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.repeat_mode_single) {
            // Repeat choices take effect only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.refresh) {
            handled = true;
            // The list position is saved first, so that setupRecyclerView can restore it after the
            // expanded list arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also forgets a deferred start, so a menu created later does not begin animating.
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when none is fully visible,
     * together with the playlist's playback state and current index, in the activity's private
     * preferences.
     */
    private void saveListState() {
        // Save list position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so setupRecyclerView can read the value
                    // straight after a refresh.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, EXPANDED re-expands from resources, SAVED reloads a saved list
        // up to 24 hours old, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289607_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is restored even if the activity is
        // killed while stopped.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown and its view exists;
        // otherwise the last stored value is not written.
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
     * Background pass that reconciles cache records with files on disk and with playback. The
     * activity field must be set before execute, since doInBackground dereferences it directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio289607 activity;

        @Override
        protected void onCancelled() {
            // intentionally blank
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no row
                    // counts as the service's item.
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            boolean contains = activity.audioCacheService.hasItem(uri);
                            if (contains) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    boolean cleared = false;
                                    // A row keeps its downloaded flag only when caching is allowed
                                    // and the file exists at the cache path. For example, with
                                    // caching allowed and the file deleted, setDownloaded(uri,
                                    // false) runs and changed becomes true.
                                    if (cacheAvailable) {
                                        cleared = true;
                                        if (activity.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(uri);
                                                File file = new File(path);
                                                if (!file.exists()) {
                                                    cleared = false;
                                                }
                                            }
                                            else {
                                                cleared = false;
                                            }
                                        }
                                        else {
                                            cleared = false;
                                        }
                                    }
                                    if (!cleared) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // Queued rows start downloading when downloads are allowed, but
                                // only downloadable, non-live items.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!matchesService || !isServiceItem)) {
                                    state = CacheState.STOPPED;
                                    activity.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; other states leave it alone.
                            if (matchesService && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        CacheState state = CacheState.STREAMING;
                                        activity.audioCacheService.setStatus(uri, state);
                                        changed = true;
                                    }
                                    else {
                                        CacheState state = CacheState.PLAYING;
                                        activity.audioCacheService.setStatus(uri, state);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    CacheState state = CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-file check runs; playback states are
                    // left as they are.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean contains = activity.audioCacheService.hasItem(uri);
                            if (contains) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    boolean cleared = false;
                                    if (cacheAvailable) {
                                        cleared = true;
                                        if (activity.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(uri);
                                                File file = new File(path);
                                                if (!file.exists()) {
                                                    cleared = false;
                                                }
                                            }
                                            else {
                                                cleared = false;
                                            }
                                        }
                                        else {
                                            cleared = false;
                                        }
                                    }
                                    if (!cleared) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when the pass was not cancelled and changed at least one
            // record.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
