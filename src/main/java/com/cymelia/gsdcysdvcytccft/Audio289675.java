/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar, shuffle
 * and repeat indicators, and per-track context actions for track info, ringtones, sharing and
 * caching. Playback goes through a bound AudioService driven by action intents, downloads through
 * a bound AudioCacheService, and the track list is either built at once from resource arrays or
 * loaded and expanded by Audio289675_PlaylistManager, whose results come back as broadcasts. The
 * playlist field is the shared state: matches() against the service's playlist decides whether
 * service events and controls apply to this screen. onStart binds and registers receivers; onStop
 * saves, unbinds and unregisters them.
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

import com.cymelia.gsdcysdvcytccft.AudioService.PlaybackState;
import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, row-click and row context-menu listener for the PlaylistAdapter. Most
 * controls do nothing until audioService is set, which happens only in onServiceConnected;
 * onDestroy clears it again.
 */
public class Audio289675 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One file name is passed to the playlist manager for LOAD, SAVE and EXPAND, so a saved or
     * expanded list is the one the next load reads back.
     */
    private static final String LOADING_PLAYLIST_FILENAME =
            "Audio289675_playlist.json";
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();
    /**
     * Created while the activity object is constructed, so it posts to the main thread; track-info
     * callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Starting tint for controls until applyThemeColors runs in onCreate and replaces it from the
     * toolbar theme or a swatch color; accentColor starts equal and is derived from themeColor
     * afterwards.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Together with pendingItemIndex, carries a ringtone request (type 1, 2 or 3 and the playlist
     * index) across the permission dialog or the system settings screen; -1 in both means nothing
     * is pending, and each exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects, so a task queued for a service that is gone is
     * not kept.
     */
    private CacheLoader pendingCacheTask;
    /**
     * Last text put in the title view; it is saved in the instance state and shown again straight
     * away in onCreate after recreation.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    /**
     * When set, onServiceConnected or setupAdapter, whichever finds both playlist and service
     * ready, starts track 0 and clears the flag.
     */
    private boolean pendingPlayback;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for playlists the
     * manager can expand.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Each tick flips the current-time label between visible and invisible, with showShareFlag
     * holding the phase. It is started while playback is paused, and the Preparing, Playing and
     * Stopped handlers stop it and force the label visible so it never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (showShareFlag)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                showShareFlag = !showShareFlag;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label. It reposts itself every 1000
     * ms only while the service reports playing, so the loop ends on its own after a pause or stop
     * and is restarted by setupSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int offset = audioService.getPosition();

                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of a formatted negative time.
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    } else {
                        seekBar.setProgress(offset);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    volatile String lastBadHtml;
    int appNameResId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean shareMenuVisible = true;
    private boolean showShareFlag = false;
    private int displayRotation = -1;
    /**
     * On connection, takes the service from the binder, prepares the seek bar and blinks the time
     * if this playlist is paused there. It then reconciles playlists: a non-empty service list
     * that matches ours replaces our instance so both share one object, a non-matching one is left
     * alone, and an empty or missing one is replaced by ours.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder) service;
            // Not reset in onServiceDisconnected; only serviceBound drops, and onDestroy is where
            // the reference is cleared.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() ==
                    PlaybackState.Paused) && (progressBlinker != null))
                progressBlinker.start();
            if (playlist != null && audioService != null) {
                Playlist serviceListClone;

                serviceListClone = audioService.getPlaylist();
                if (serviceListClone != null && serviceListClone.size() != 0) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // and the adapter is pointed at it so the list shows the same object the
                    // service advances.
                    if (playlist.matches(serviceListClone)) {
                        playlist = serviceListClone;
                        // Clear next item index to force it to be re-calculated
                        audioService.startIndex = 0;
                        // Handing over the playlist with auto-play off means attaching to the
                        // service does not by itself start a track.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceListClone);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // Clear next item index to force it to be re-calculated
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A playback request made before the service was bound is carried out here, once a
                // playlist is in place.
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
            // Refreshed after connecting because the saved modes can fall back to the service's
            // values when preferences are unavailable.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at this screen's own cache file so downloads and
     * progress are recorded separately from other audio screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCacheFile("Audio289675_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF when absent. The
     * fallback to the playlist, then the service, then OFF is reached only if getSharedPreferences
     * returns null. A stored name that is not a RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        RepeatMode result;

        result = null;
        prefs =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            result =
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same scheme as getSavedRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL; an
     * unknown stored name throws from valueOf.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs;
        ShuffleMode result;

        result = null;
        prefs =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            result =
                ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Writes the first fully visible row to this activity's private preferences, where
     * setupAdapter reads it back to restore the scroll, along with the playlist's playback state
     * and current track. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        int firstIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            // Keep first visible item index
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row (for example an empty list) reports -1, the same value as
            // ListView.INVALID_POSITION, and is stored as 0 so the restore scrolls to the top.
            if (firstIndex == android.widget.ListView.INVALID_POSITION) {
                firstIndex = 0;
            }
            prefs = getPreferences(0);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened from
     * requestWriteSettingsPermission. If the grant is now present and a ringtone action is
     * pending, the flow moves on to the storage-permission step; if not, the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    requestFileSavePermission(pendingRequestCode,
                        pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else result = true;
        return result;
    }

    /**
     * Handles the music-control buttons. Each transport action is an intent to the bound service's
     * class with that service's action string, so buttons do nothing until the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null)
            switch (v.getId()) {
                // Button click handlers
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this screen's playlist before PLAY, so pressing play
                        // always switches playback to this list, starting from its current track
                        // or 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        // Clear next item index to force it to be re-calculated
                        audioService.startIndex = 0;
                        Intent serviceIntent =
                            new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        int currentTrack;
                        if ((playlist != null))
                            currentTrack = playlist.getCurrentIndex();
                        else
                            currentTrack = 0;
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            currentTrack);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                            0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent =
                            new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // If the service is playing this list, it moves the track; otherwise only the
                    // local current index moves and the adapter redraws so the highlighted row
                    // follows it.
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent =
                            new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent serviceIntent =
                            new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
                    // indicator image, and shows a toast naming the new state.
                    if (getSavedShuffleMode() ==
                        ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                    // each step.
                    switch (getSavedRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in the dimmer accent color; SHUFFLE
     * only re-tints the current drawable with the theme color, which marks the mode as on.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;

        shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action, as set up
     * in onCreateItemContextMenu. A handled group returns true; an id of -1 or an unknown group is
     * passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex;
        boolean result;

        trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // Set ringtone
                    if (ringtoneEnabled) {
                        // The group number (1, 2, 3) doubles as the permission request code, which
                        // onRequestPermissionsResult maps back to a ringtone type. Without the
                        // write-settings grant the user is sent to that screen first.
                        if (canWriteSettings())
                            requestFileSavePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestFileSavePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestFileSavePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4: // Share track
                    if (shareEnabled) {
                        Intent shareIntent;
                        String shareText;
                        AudioItem item;

                        shareIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Uses the same "listening to" text as the toolbar share action,
                                // built from the track's tags and URI.
                                shareText = describeTrack(item);
                                // Always include something in shared text, even
                                // if just the activity title
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Get track info
                    if (playlist != null) {
                        AudioItem item;

                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The item is kept so onPrepareDialog for the progress dialog (id 3)
                            // can start the lookup; the result later opens dialog 2.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item;

                        item = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are skipped. When the
                        // cache service is not bound, the same request goes out as a DOWNLOAD
                        // intent with AUTOPLAY true.
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri,
                                    false, true);
                            else {
                                Intent serviceIntent =
                                    new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                    item.uri);
                                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item;

                        item = playlist.getItem(trackIndex);
                        // Same as "Download and play" except the intent path sends AUTOPLAY false.
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri,
                                    false, false);
                            else {
                                Intent serviceIntent =
                                    new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item;

                        item = playlist.getItem(trackIndex);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                case 14: // Play from here
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and Stop act only when the service is playing this playlist and the
                    // chosen row is its current track; for any other row they do nothing.
                    if ((audioService != null) && (playlist != null))
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex =
                                0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    break;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null))
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex =
                                0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    break;
                case 18: // Reset offset
                    // For the track playing now, the player seeks to 0 and the cached progress is
                    // zeroed; for any other track only the cached progress is zeroed, which needs
                    // the cache service. The list is redrawn only when one of these ran.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else
                            changed = false;
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem item;

                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent that
                            // starts the service when it is not bound.
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(item.uri);
                            else {
                                Intent serviceIntent =
                                    new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else
            result = super.onContextItemSelected(menuItem);
        return result;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, and adds the
     * URI for remote items. With no title it falls back to the URI alone. The text is then wrapped
     * in the listening_to string. Example: title "Song", no artist, album "A", year "1999" gives
     * "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String desc;

        desc = "";
        if (item != null) {
            String trackInfo;
            int showArtist, showAlbum, showYear;
            String artistName, albumName, yearName;

            trackInfo = item.title;
            if ((trackInfo != null) && (trackInfo.length() > 0)) {
                artistName = item.artist;
                albumName = item.album;
                yearName = item.year;
                // Set up flag indicators
                showArtist = (((artistName != null) && (artistName.length() > 0))) ? 1 : 0;
                showAlbum = (((albumName != null) && (albumName.length() > 0))) ? 1 : 0;
                showYear = (((yearName != null) && (yearName.length() > 0))) ? 1 : 0;
                if ((showArtist != 0) || (showAlbum != 0) || (showYear != 0)) {
                    // Create new bracketed part, add data to it, then add it
                    // to base name
                    trackInfo += " (";
                    if (showArtist != 0) {
                        trackInfo += artistName;
                        if (showAlbum != 0)
                            trackInfo += ", " + albumName;
                        if (showYear != 0)
                            trackInfo += ", " + yearName;
                    } else {
                        if (showAlbum != 0) {
                            trackInfo += albumName;
                            if (showYear != 0)
                                trackInfo += ", " + yearName;
                        } else {
                            if (showYear != 0)
                                trackInfo += yearName;
                        }
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0)
                        trackInfo += " ";
                    trackInfo += item.uri;
                }
                desc = trackInfo;
            } else {
                if ((item.uri != null) &&
                    (item.uri.length() > 0))
                    desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Sets up the controls and list, restores dialog, title and refresh state from a saved bundle,
     * then gets a playlist. If the manager is not busy, an expandable list is requested through
     * LOAD and a fixed list is built at once from the resource arrays; if the manager is already
     * working, only the flags are restored and refresh progress is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Display display;
        ViewStub stub;
        ImageButton actionButton;
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289675_activity_title);
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // When the controls layout cannot be inflated, the stub is hidden; the control lookups
            // below then find nothing and skip wiring.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton =
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        actionButton =
            (ImageButton) findViewById(R.id.prev);
        if (actionButton != null)
            actionButton.setOnClickListener(this);
        actionButton =
            (ImageButton) findViewById(R.id.next);
        if (actionButton != null)
            actionButton.setOnClickListener(this);
        actionButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (actionButton != null)
            actionButton.setOnClickListener(this);
        actionButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (actionButton != null)
            actionButton.setOnClickListener(this);

        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay the same as the one written in onSaveInstanceState,
            // or the stream that last failed would be queried again after rotation.
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is pending if a lookup was under way or the info dialog was open when
            // state was saved.
            trackInfoPending = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;
        pendingPlayback = false;

        if (!Audio289675_PlaylistManager.isLoading(this)) {
            // Request playlist loading or expansion
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio289675_track_types,
                    R.array.Audio289675_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 86400000 ms (one day) is used normally, and 0 when track info is
                // pending or showing.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                PlaylistExpander pe;

                pe = new PlaylistExpander(this);
                pe.path = "Audio289675/playlist_772900_703316_289675";
                // A fixed list is built here from the resource arrays with the saved modes, and
                // needs no manager round trip.
                pe = pe.withResources(this,
                    R.array.Audio289675_track_files, R.array.Audio289675_track_titles, R.array.Audio289675_track_descriptions, R.array.Audio289675_track_types);
                pe.source = PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getSavedShuffleMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio289675_track_types,
                        R.array.Audio289675_track_files);
                // On a fresh start while the manager is busy, the flags come from the resources;
                // after recreation the restored values are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio289675_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * to fill; closing it clears showingTrackInfo so the state is not restored later. Dialog 3 is
     * an indeterminate progress shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                                  int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the lookup and removes dialog 3, so the next
                // request builds it again and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with an icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and its reference is stored so progress can be shown or
     * hidden later; a request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater menuInflater;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshButton();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running lookup so its callback does not post dialogs for a destroyed activity,
     * stops the blinker, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (progressBlinker != null)
            progressBlinker.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId;

        result = false;
        itemId = item.getItemId();
        // The shuffle items leave result false, so the superclass also receives them; repeat items
        // report handled only when a playlist exists.
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded list replaces the
                // adapter's data, and setupAdapter scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.share:
                String desc;

                desc = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the URI of a remote item. With no service track it describes the playlist's
                // current item, and with neither it falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title;
                    AudioItem currentItem;

                    title = audioService.getNowPlayingText();
                    if ((title != null) &&
                        (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        desc = getString(R.string.listening_to, title);
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (desc.length() > 0)
                            desc += " ";
                        desc += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    desc = describeTrack(playlist.getCurrentItem());
                }
                // Always include something in shared text, even if just the
                // activity title
                if (desc.length() ==
                    0) {
                    desc = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only while
        // a configuration change is retaining the instance.
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the rows from the trackInfo fields. The title row falls back to a "no
     * title" string; artist, album, year, stream status and description each have a heading, a
     * line and a text view that show only when the value is non-empty. For dialog 3, starts the
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        TextView nameView;
        View trackInfoContainer;
        View descriptionContainer;
        TextView shoutcastView;

        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (nameView != null)
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        nameView.setText(trackInfoTitle);
                    } else {
                        nameView.setText(getString(R.string.track_has_no_title));
                    }
                trackInfoContainer =
                    trackInfoView.findViewById(R.id.artist_heading);
                descriptionContainer =
                    trackInfoView.findViewById(R.id.artist_line);
                nameView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.VISIBLE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.VISIBLE);
                    if (nameView != null) {
                        nameView.setText(trackInfoArtist);
                        nameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.GONE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.GONE);
                    if (nameView != null)
                        nameView.setVisibility(View.GONE);
                }
                trackInfoContainer =
                    trackInfoView.findViewById(R.id.album_heading);
                descriptionContainer =
                    trackInfoView.findViewById(R.id.album_line);
                nameView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.VISIBLE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.VISIBLE);
                    if (nameView != null) {
                        nameView.setText(trackInfoAlbum);
                        nameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.GONE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.GONE);
                    if (nameView != null)
                        nameView.setVisibility(View.GONE);
                }
                trackInfoContainer =
                    trackInfoView.findViewById(R.id.year_heading);
                descriptionContainer =
                    trackInfoView.findViewById(R.id.year_line);
                nameView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.VISIBLE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(
                            View.VISIBLE);
                    if (nameView != null) {
                        nameView.setText(trackInfoYear);
                        nameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.GONE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.GONE);
                    if (nameView != null)
                        nameView.setVisibility(View.GONE);
                }
                trackInfoContainer =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                descriptionContainer =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.VISIBLE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.GONE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                trackInfoContainer =
                    trackInfoView.findViewById(R.id.description_heading);
                descriptionContainer =
                    trackInfoView.findViewById(R.id.description_line);
                nameView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.VISIBLE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.VISIBLE);
                    if (nameView != null) {
                        final ScrollView scrollView;

                        nameView.setText(trackInfoDescription);
                        nameView.setVisibility(View.VISIBLE);
                        scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (trackInfoContainer != null)
                        trackInfoContainer.setVisibility(View.GONE);
                    if (descriptionContainer != null)
                        descriptionContainer.setVisibility(View.GONE);
                    if (nameView != null)
                        nameView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item;

            item = pendingTrackItem;
            if (item != null) {
                // A live stream is queried for stream metadata unless its URI is the one that last
                // failed, in which case the dialog opens at once with empty metadata, showing only
                // the title.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask;

                        metadataTask =
                            new MetadataTask(new MetadataCallbacks(item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    String assetName;

                    pendingTrackItem = item;
                    DataSourceCallbacks callbacks =
                        new DataSourceCallbacks(item);
                    if (item.isAsset()) {
                        AssetInfoTask task;

                        task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String folderName;

                            assetName = item.uri;
                            // Assets are looked up inside the playlist's folder when one is set;
                            // for example folder "f" and URI "a.mp3" open "f/a.mp3".
                            folderName = playlist != null ? playlist.folder : null;
                            if ((folderName != null) && !"".equals(folderName))
                                assetName =
                                    folderName + "/" + item.uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The failure is reported through a post so the progress dialog is
                            // removed after showDialog(3) returns, and the dialog then shows the
                            // title alone.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null, null);
                                    }
                                });
                        }
                    } else {
                        FileInfoTask task;

                        task = new FileInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed again through a post
                // once showDialog has finished.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * True for any non-null URI except the one stored as the last failure, so only the most
     * recently failing stream is skipped.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rootItem;
        SubMenu subMenu;
        MenuItem item;

        rootItem = menu.findItem(R.id.shuffle_mode);
        if (rootItem != null) {
            subMenu = rootItem.getSubMenu();
            if (subMenu != null) {
                item =
                    subMenu.findItem(((getSavedShuffleMode() ==
                    ShuffleMode.SEQUENTIAL)) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        rootItem = menu.findItem(R.id.repeat_mode);
        if (rootItem != null) {
            subMenu = rootItem.getSubMenu();
            if (subMenu != null) {
                int repeatId;

                switch (getSavedRepeatMode()) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestFileSavePermission and map to the ringtone,
     * notification and alarm types. A denial or an empty result does nothing, and the pending
     * request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart: an EXPANDED status expands it again,
        // and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            PlaylistStatus playlistStatus;

            AdHelper.refresh();
            playlistStatus = Audio289675_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The description scroll is read from the view
     * only while the info dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollContainer;

            scrollContainer =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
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
     * Binds the player service with a START intent unless it is bound or a bind is under way;
     * serviceStarting stops a second bind before onServiceConnected arrives. The cache service is
     * bound on every start because onStop always unbinds it. Each receiver is registered only if
     * its field is null, and onStop nulls them so they are registered again next time.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start the audio service if it's not already running
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent(
                    "com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter =
                new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter =
                new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        setupSeekBar();
    }

    /**
     * Returns the fixed string "audio_event".
     */
    private static String getEventName() {
        String result;
        String categoryName;

        categoryName = "Audio";
        result = categoryName.toLowerCase() + "_event";
        return result;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. trackTitleView and seekBar are nulled
     * so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio289675_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws if nothing is bound, hence the flag check; the flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * A swatch color of -1 means no color and leaves the controls background unchanged; the title
     * color is applied either way, and applyThemeColors treats -1 as a request to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarActionColor,
                                        int toolbarTitleColor) {
        if (toolbarActionColor != -1) {
            LinearLayout controlsLayout;

            toolbarColor = toolbarActionColor;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return parentChecker.isReachable(this, "material");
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
     * Builds a base playlist with this screen's path, saved modes and class name and hands it to
     * the manager through setCurrentPlaylist before sending EXPAND. The intent carries the
     * resource array ids and the file name and asks the manager to save after expanding. The
     * result returns as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent serviceIntent;
        PlaylistExpander pe;

        serviceIntent =
            new Intent("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289675_PlaylistManager.class);
        pe = new PlaylistExpander(this);
        pe.path = "Audio289675/playlist_772900_703316_289675";
        pe.source = PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.className = getClass().getName();
        Audio289675_PlaylistManager.setCurrentPlaylist(pe.build());
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289675_track_files);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289675_track_titles);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289675_track_descriptions);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289675_track_types);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", LOADING_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshButton();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the new playlist, then scrolls to
     * the row stored by saveListPosition. A pending playback starts track 0 only if the service is
     * stopped, or paused on another playlist, so a track already playing here is not restarted.
     */
    private void setupAdapter() {
        PlaylistAdapter adapter;
        boolean isPlayingCurrentPlaylist;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289675);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Scroll to saved first visible item index
            SharedPreferences prefs;
            int firstVisibleItemIndex;

            prefs = getPreferences(0);
            if (prefs != null) {
                firstVisibleItemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleItemIndex);
            }

            if (pendingPlayback && (playlist != null) && (audioService != null)) {
                isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(0);
                pendingPlayback = false;
            }
        }
    }

    /**
     * Rebinds seekBar to the view and enables it only while the service plays this playlist. Max
     * is the track duration, and position or duration -1 shows 0:00. The updater starts when the
     * service is playing. Each call installs a new listener, which seeks the service only for this
     * playlist but always updates the time label while the user drags.
     */
    private void setupSeekBar() {
        final SeekBar progressBar;

        progressBar =
            (SeekBar) findViewById(R.id.seekbar);
        seekBar = progressBar;
        if (progressBar !=
            null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // A null title view means the title was dropped by playTrack or onStop, so it
                    // is refilled from the service here.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int startPosition = audioService.getPosition();
                    if (startPosition != -1) {
                        progressBar.setProgress(startPosition);
                        setCurrentTime(TimeFormatter.format(startPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    startPosition = audioService.getDuration();
                    if (startPosition != -1)
                        setTotalTime(TimeFormatter.format(startPosition));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromTouch) {
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a later menu creation
     * does not bring the progress back.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved file; maxAgeMillis is passed through unchanged, and the
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent;

        serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.LOAD", null, this, Audio289675_PlaylistManager.class);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", LOADING_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent serviceIntent;

        serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.SAVE", null, this, Audio289675_PlaylistManager.class);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", LOADING_PLAYLIST_FILENAME);
        Audio289675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Records the pending request, then checks storage permission. If it is missing, either a
     * rationale dialog is shown whose OK requests it with the pending code, or it is requested
     * directly with ringtoneType as the code; the answer arrives in onRequestPermissionsResult. If
     * it is already granted, the ringtone is set now and the pending state cleared.
     */
    private void requestFileSavePermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: // Ask for permission
                                ActivityCompat.requestPermissions(Audio289675.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel action
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult picks up. Cancel, Back
     * or any other choice clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                                          int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: // Ask for
                            // permission
                            Intent writeSettingsIntent;

                            writeSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                            startActivityForResult(writeSettingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: // Cancel action
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Builds the row menu: every item uses the row's index as its id, and the group number selects
     * the action in onContextItemSelected. The ringtone entry also requires telephony, and nothing
     * is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item;

            item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Starts from true, so a missing TelephonyManager still counts as a phone; only
     * PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        boolean result;

        result = true;
        telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) &&
            (telephonyManager.getPhoneType() ==
            TelephonyManager.PHONE_TYPE_NONE))
            result = false;
        return result;
    }

    /**
     * Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
     * without telephony; otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type. Each refusal is shown as a toast naming the sound type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem mediaItem;

            if (playlist != null) {
                mediaItem = null;
                if (playlist.isValidIndex(itemIndex))
                    mediaItem = playlist.getItem(itemIndex);
                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent;

                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", mediaItem);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeValue) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeValue);
    }

    /**
     * One handler serves both buttons and tells them apart by the which value; the cancel listener
     * covers Back and taps outside.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener choiceHandler,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, choiceHandler).setNegativeButton(android.R.string.cancel, choiceHandler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Cached means a file exists at the path the cache service reports; it is always false while
     * that service is unbound or the URI is null or empty.
     */
    private boolean isCached(String audioUri) {
        return audioCacheService != null && audioUri != null && audioUri.length() > 0
            && new File(audioCacheService.getFilePath(audioUri)).exists();
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes the progress
     * dialog, fills the fields and opens dialog 2. Stream metadata is used only when it is not the
     * shared empty instance, compared by identity. Example: title "Radio" and song "Tune" give
     * "Radio", a blank line, then "Tune", plus status, listener and bitrate lines.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String sep;

                        sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                            + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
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
                    showDialog(2);
                }
            });
    }

    /**
     * Moves the playlist to the row and, when the adapter has an item there and the service is
     * set, hands the list to the service and sends PLAY with that index. Nulling trackTitleView
     * makes setupSeekBar fill the title again from the service. If the service is not bound, a
     * bind with the same intent is started.
     */
    private void playTrack(int itemIndex) {
        AudioItem item;

        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null)
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", itemIndex);
                startService(serviceIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting =
                        true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else
                    setupSeekBar();
            }
    }

    private void setCurrentTime(String timeValue) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeValue);
    }

    /**
     * True only when the service is set and its playlist matches this screen's; service broadcasts
     * and seek-bar control depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result;

        result = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Maps RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * The text is kept in statusText even when the title view is missing, so it can be saved and
     * shown again later.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service is playing this
     * playlist, and play shows when another list is playing.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        boolean showPauseAndHidePlay;

        showPauseAndHidePlay = serviceIsPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseAndHidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseAndHidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, saves the
     * mode under REPEAT_MODE, and shows the message only when it is non-empty (menu choices pass
     * null).
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode =
                repeatMode;
        updateRepeatIndicator(repeatMode);
        // Save setting
        prefs =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Shuffles the local list, then the service's list unless hasSameOrder reports it already has
     * the local order; after onServiceConnected adopts the service's instance, that avoids a
     * second shuffle of the same list. Without a local playlist the service's list is always
     * shuffled. The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;

        if (playlist != null) {
            playlist.shuffleMode =
                shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceListClone;

        if (audioService != null) {
            serviceListClone = audioService.getPlaylist();
        } else
            serviceListClone = null;
        if (serviceListClone != null) {
            serviceListClone.shuffleMode =
                shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                if ((playlist != null) ? !serviceListClone.hasSameOrder(playlist) : true)
                    serviceListClone.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // Save setting
        prefs =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise the request is stored for
     * onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted with the theme color, which marks repeat as
     * on.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator;

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * With -1, themeColor becomes the text color of the toolbar theme when that attribute
     * resolves, otherwise it keeps its value; any other argument is used directly. accentColor is
     * the theme's inactive variant of themeColor, or themeColor itself when the theme does not
     * resolve. Transport buttons and time labels get themeColor, and the shuffle and repeat
     * indicators get accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId;

            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
            themeColor = color;
        accentColor = themeColor;
        ImageView shareSourceView;
        int themeId;

        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        shareSourceView =
            (ImageView) findViewById(R.id.play);
        if (shareSourceView != null)
            shareSourceView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        shareSourceView =
            (ImageView) findViewById(R.id.pause);
        if (shareSourceView != null)
            shareSourceView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView;

        textView =
            (TextView) findViewById(R.id.track_title);
        if (textView !=
            null)
            textView.setTextColor(themeColor);
        textView =
            (TextView) findViewById(R.id.time_current);
        if (textView !=
            null)
            textView.setTextColor(themeColor);

        shareSourceView =
            (ImageView) findViewById(R.id.prev);
        if (shareSourceView != null)
            shareSourceView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        shareSourceView =
            (ImageView) findViewById(R.id.next);
        if (shareSourceView != null)
            shareSourceView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        shareSourceView =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shareSourceView != null)
            shareSourceView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        shareSourceView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (shareSourceView != null)
            shareSourceView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView =
            (TextView) findViewById(R.id.time_total);
        if (textView !=
            null)
            textView.setTextColor(themeColor);
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs in the background to reconcile the cache records with files on disk and with playback.
     * It returns true when any record changed, and onPostExecute then redraws the list. The loops
     * check isCancelled so onStop can end the pass early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio289675 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean result;

            result = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Determine current setting
                final boolean cacheEnabled = NetworkState.isCacheAllowed();
                final boolean autoCacheEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean serviceIsPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, and trackIsCurrent is additionally gated on
                    // serviceIsPlayingPlaylist below.
                    final AudioItem currentPlaybackItem = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // Loop through track list
                    for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++) {
                        final AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            final String audioUri = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentPlaybackItem);
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // The downloaded flag is cleared when caching is not allowed or
                                // the file is no longer at its cache path.
                                if ((cacheItem.downloaded) && !(cacheEnabled && activity.isCached(audioUri))) {
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                    result = true;
                                }
                                final CacheState status = cacheItem.state;
                                // Queued items start downloading only when automatic download is
                                // allowed, skipping live streams and items that are not
                                // downloadable. A PLAYING or STREAMING record left on a track that
                                // is no longer current is reset to STOPPED.
                                if (autoCacheEnabled && (status == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
                                    if (!serviceIsPlayingPlaylist || !trackIsCurrent) {
                                        activity.audioCacheService.setStatus(audioUri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state the record
                            // is left as it is.
                            if (serviceIsPlayingPlaylist && trackIsCurrent)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheState.PLAYING);
                                        result = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                        }
                    }
                } else {
                    // Loop through track list
                    final int trackCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++) {
                        final AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            final String audioUri = item.uri;
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if ((cacheItem.downloaded) && !(cacheEnabled && activity.isCached(audioUri))) {
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                    result = true;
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
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean statusChanged) {
            // A cancelled task does not touch the list, which may belong to an activity that has
            // since stopped.
            if (!isCancelled()) {
                if (statusChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The one running track-info lookup, kept so the progress dialog's cancel and onDestroy can
     * stop it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Receives file and asset tag results. A null result records the URI as the last failure, and
     * the dialog still opens with the title and description only.
     */
    private class DataSourceCallbacks implements TrackInfoCallback {
        private final AudioItem item;

        DataSourceCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            if (result == null)
                lastBadHtml = item.uri;
            showTrackInfo(item, null, result);
        }
    }

    /**
     * Receives stream metadata. Error codes -1 and -3 record the stream as the last failure so the
     * next request skips the query; other codes leave it. A null result becomes the empty
     * instance, giving a title-only dialog.
     */
    private class MetadataCallbacks implements MetadataTask.DownloadListener {
        private final AudioItem item;

        MetadataCallbacks(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onError(String html, int code) {
            if (code == -1 || code == -3)
                lastBadHtml = item.uri;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata result) {
            showTrackInfo(item, result != null ? (TrackMetadata) result : TrackMetadata.empty(), null);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED adopts the list with the saved modes, syncs it with
     * the service, rebuilds the adapter and saves it; NOT_LOADED starts expansion; EXPANDED adopts
     * the list the same way without saving and hides the refresh progress; ERROR with
     * ERROR_EXPANDING also hides it. PLAYLIST_SAVED does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedList;

                boolean isPlayingCurrentPlaylist;

                // Worked out before the playlist field is replaced: true when the service's list
                // is missing or matches the old list, false when no service is bound or it plays
                // something else. Only then is the new list pushed to the service again.
                isPlayingCurrentPlaylist = !(
                    (audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                    !audioService.getPlaylist().matches(playlist)));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                loadedList = Audio289675_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's position and state into the new list
                    // before the adapter shows it.
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Save new playlist for future use
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == PlaybackState.Paused) && (progressBlinker != null))
                        progressBlinker.start();
                }
            } else {
                if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Start playlist expansion now
                    expandPlaylist();
                } else {
                    if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        Playlist loadedList;
                        boolean isPlayingCurrentPlaylist;

                        isPlayingCurrentPlaylist = !(
                            (audioService == null) ||
                                ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().matches(playlist)));

                        RepeatMode repeatMode =
                            getSavedRepeatMode();
                        ShuffleMode shuffleMode =
                            getSavedShuffleMode();
                        loadedList =
                            Audio289675_PlaylistManager.getCurrentPlaylist();
                        if (loadedList != null) {
                            playlist = loadedList;
                            playlist.repeatMode =
                                repeatMode;
                            playlist.shuffleMode =
                                shuffleMode;
                            syncPlaylist(playlist);
                            setupAdapter();
                            updateShuffleIndicator(getSavedShuffleMode());
                            updateRepeatIndicator(getSavedRepeatMode());
                            if (isPlayingCurrentPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        hideRefreshButton();
                    } else if (!"com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName;

                        statusName =
                            intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            PlaylistStatus status;

                            status =
                                PlaylistStatus.valueOf(statusName);

                            switch (status) {
                                case ERROR_EXPANDING:
                                    hideRefreshButton();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If the service has a playlist that differs from ours but matches the target, the service's
     * current track is found in the target and made current there, and the playback state is
     * copied over. A service list that does not match leaves the method early without handing the
     * target over. With no service list the target is handed over directly.
     */
    private void syncPlaylist(Playlist targetPlaylist) {
        Playlist serviceListClone;
        int foundIndex;
        AudioItem currentItem;

        if ((audioService != null) && (targetPlaylist != null)) {
            serviceListClone =
                audioService.getPlaylist();
            if (serviceListClone != null) {
                Playlist.reset();
                // If service's playlist is not the current one, attempt to
                // find same track in new list and move to corresponding index
                if (!serviceListClone.equals(playlist)) {
                    if (!serviceListClone.matches(targetPlaylist))
                        return;
                    foundIndex =
                        serviceListClone.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the service's
                    // current item; otherwise the target is searched by item, then by URI.
                    // Example: index 4 holding the current item selects 4; index -1 with the item
                    // at 7 in the target selects 7.
                    if ((foundIndex == -1) || !AudioItem.areSame(serviceListClone.getItem(foundIndex), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            foundIndex =
                                targetPlaylist.indexOf(currentItem);
                            if (foundIndex == -1)
                                foundIndex =
                                    targetPlaylist.indexOfUri(currentItem.uri);
                        } else
                            foundIndex = -1;
                    }
                    if (targetPlaylist.isValidIndex(foundIndex))
                        targetPlaylist.setCurrentIndex(foundIndex);
                }
                targetPlaylist.playbackState =
                    audioService.getPlaybackState();
            }
            audioService.setPlaylist(targetPlaylist);
            // Clear next item index to force it to be re-calculated
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes drive the
     * buttons, seek bar, blinker and title; position, now-playing text and error messages update
     * single views; TRACK_CHANGED is not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String extraValue;

            action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    extraValue = intent
                            .getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    intent.getIntExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                            0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    switch (PlaybackState
                            .valueOf(extraValue)) {
                        case Preparing:
                            // Starting
                            if (audioService != null) {
                                String titleText;

                                titleText =
                                    audioService.getNowPlayingText();
                                setTrackTitle(titleText);
                            }
                            updatePlayPauseButtons(
                                    true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker
                                        .stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }
                            // Preparing resets the position to 0:00 and shows pause at once,
                            // before the new track reports its duration.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Started
                            setupSeekBar();
                            updatePlayPauseButtons(
                                    true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker
                                        .stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused
                            updatePlayPauseButtons(
                                    false);
                            // While paused the time label blinks; the updater has already stopped,
                            // since it reposts only while playing.
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null)
                                seekBar =
                                        (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(
                                    false);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker
                                        .stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title unless it already shows the
                            // no-track placeholder.
                            if ((statusText != null)
                                    && !statusText
                                    .equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playing state, so the whole list is redrawn after any
                    // state change.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int offset;

                        offset = intent
                                .getIntExtra(
                                        "com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    extraValue = intent
                            .getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track placeholder; non-empty text arriving
                    // while stopped is blanked unless the placeholder is already shown, which
                    // keeps a stale title from reappearing after a stop.
                    if ((extraValue == null)
                            || (extraValue.length() == 0)) {
                        // An empty string means there is no current track
                        extraValue = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText
                                .equals(getString(R.string.no_track)))
                            extraValue = "";
                    }
                    setTrackTitle(extraValue);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR"
                        .equals(action)) {
                    extraValue = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (extraValue != null)
                        setTrackTitle(extraValue);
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
