/*
 * Runs a single-playlist audio screen. It builds or loads the playlist, shows it in a
 * RecyclerView, and drives a bound AudioService by starting it with action intents for play,
 * pause, stop, previous and next. The service reports back through broadcasts. Receivers
 * registered in onStart turn those into seek bar, time, title and button updates, and onStop
 * unregisters them and unbinds. The playlist object is handed back and forth with the service by
 * the connection callback and syncWithService, so current index and playback state stay aligned.
 * Item context menus lead to track info dialogs, sharing, cache downloads, and setting a track as
 * ringtone, notification or alarm after write-settings and storage permission steps.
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

public class Audio289595 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; in the code here it is only used to
     * answer isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Starts at -1, meaning not yet resolved; onCreate looks it up once, and the share actions use
     * it to name the app when there is no track text.
     */
    int appNameResId = -1;
    /**
     * Set by onToolbarSwatchReady when a real color arrives, and painted onto the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, and -1 for none. It is
     * kept across the write-settings screen and the permission dialog, and reset to -1 once the
     * request succeeds, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; -1 when no request is pending.
     * Always set and cleared together with permissionRequestCode.
     */
    private int permissionItemIndex = -1;
    /**
     * The screen's playlist. When the service already holds a matching non-empty playlist, the
     * connection callback replaces this with the service's own instance, so both then share one
     * object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether the
     * refresh menu item survives onCreateOptionsMenu, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays showRefreshAction when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the menu is created with needRefresh set; show and hide of refresh progress are
     * no-ops on the item while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, the first track is started once a playlist and a connected service are both
     * available, either in the connection callback or in refreshList; each path clears it after
     * acting.
     */
    private boolean pendingRefresh;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing so it can be
     * saved in the instance state, and it is compared with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheClient;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single reused toast, so quick successive mode changes replace the visible message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Fixed starting color for active controls, kept until applyToolbarColors computes one from
     * the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Fixed starting color for the inactive shuffle and repeat indicators; applyToolbarColors
     * replaces it.
     */
    private int secondaryColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. onStart checks
     * it so the player service is not bound twice, and onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Whether the track arrays must be expanded by the playlist manager. It picks the load path in
     * onCreate, triggers saving in onStop and reloading in onRestart, and is kept in the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Each of these flags gates its matching context menu entry and the handling of that entry in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean shareActionEnabled = true;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled on each onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread. Task callbacks use it to
     * remove and show managed dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Player connection. On connect it keeps the service, refreshes the seek bar, restarts the
     * blink if this playlist is paused, reconciles which playlist object both sides use, starts a
     * deferred first track, and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused track on this playlist is shown by blinking the current time; a new
            // connection must restart that, because nothing else runs it until the next state
            // broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // The service's playlist wins when it is non-empty and matches ours, so the list
            // reflects the service's current index and state. When the service has no playlist, or
            // an empty one, it is given ours. A non-empty playlist that does not match is left
            // alone in both places.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index 0 with auto-play off, so handing the playlist over does not
                        // by itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that asked for playback before the service was connected is carried
                // out here, once both the playlist and the service exist.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences, not the modes carried by either
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it keeps the service and points it at this screen's own
     * cache file; on disconnect it drops the service state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCacheFile("Audio289595_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Listens for the player service's broadcasts. Every broadcast is ignored unless the service
     * is currently holding a playlist that matches this screen's, so updates for another screen
     * never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (playingCurrent) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for an unknown or missing name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped: rewind the display to 0:00 and show the play button. The blink
                        // is stopped and the time forced visible, because a blink tick may have
                        // left it hidden.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A real title is blanked on stop, but the no-track placeholder is
                            // left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing: show the incoming track's title and the pause button, and
                        // reset the time to zero while the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing: updateSeekBar reads the new duration and position and starts
                        // the once-a-second progress updates.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: show play and blink the current time until the next state
                        // change.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }

                    // Rows show playback state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track placeholder. When the service
                    // is stopped and a real title was on screen, the text is blanked instead. For
                    // example, with statusText "Song A" and a stopped service, a message "Song A"
                    // ends up as "".
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Keep the message.
                        }
                        else {
                            // Stopped while a track was shown: clear the text.
                            message = "";
                        }
                    }

                    setTrackTitle(message);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // A broadcast error replaces the title text; an error broadcast without a
                    // message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Blink tick for the paused state. When blinkVisible is true it shows the current time,
     * otherwise it hides it, and then it flips the phase, so successive ticks alternate visible
     * and hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        public final void run() {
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

    /**
     * Handles the playlist manager's results for loading, expanding, saving and errors. The load
     * and expand results adopt the manager's current playlist while keeping the user's stored
     * shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the service is retargeted
                // only if it was on the old playlist or had none.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's current choices rather than whatever was stored in the file.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289595_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Aligns the new playlist's current index and state with the service before
                    // the list is drawn, so the highlighted row is right from the start.
                    syncWithService();

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded playlist back with the restored modes.
                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without an explicit save, because
                // the expand request already asked for SAVE_AFTER_EXPANDING. The refresh progress
                // is hidden whether or not a playlist came back.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289595_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithService();

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; it holds the manager's status name, not
                // the track title.
                String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
                    // effect here: it stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back-button and outside-tap
     * dismissal, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Class names come from a resource array, so the list is fixed at build time.
     */
    public String[] getParentClassNamesArray() {
        String[] itemList = null;
        itemList = getResources().getStringArray(R.array.activity_000_classes);
        return itemList;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289595_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event": the lower-cased type name followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds an empty playlist shell that carries the current modes and registers it as the
     * manager's current playlist. It then asks the manager service to expand it from the four
     * track resource arrays and save the result to the JSON file. The outcome comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289595_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289595/playlist_772900_703316_289595";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();

        // The shell is stored in the manager before the intent is sent; the intent itself carries
        // only resource ids, a file name and the save flag.
        Playlist returned = expander.build();
        Audio289595_PlaylistManager.setCurrentPlaylist(returned);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289595_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289595_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289595_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289595_track_types);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289595_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the list is
     * not rebuilt. It then scrolls to the row saved by savePlaybackState, which defaults to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289595));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist, so playback the user started elsewhere is not cut off. The flag
            // is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent for the
     * given index. If the service is not yet bound, the same intent is used to bind it; otherwise
     * the seek bar is refreshed right away.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // When there is no adapter or no item at that position, nothing is sent to the service,
        // although the playlist cursor has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the new
                // now-playing text, because it only sets the title while this is null.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * When the service holds a playlist whose content matches ours, ours takes the service's
     * current track and playback state; our list is then handed to the service in every case
     * except a mismatch. Example: the service index is 3, but item 3 is no longer the service's
     * current item, so the current item is searched in ours by identity and then by URI, and if
     * found at 5 our cursor moves to 5. A service without a playlist simply receives ours.
     */
    private void syncWithService() {
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int index;

                Playlist.reset();

                // Equal playlists need no index alignment; only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        // A service playlist with other content belongs to another screen, so it
                        // is neither aligned nor replaced.
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item is not the service's current item,
                    // cannot be trusted, so the current item is searched for instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves the cursor; -1 leaves the existing one.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copied so rows and the saved playerState reflect the service's real state.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given age limit. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which in turn triggers
     * expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.LOAD", null, this, Audio289595_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289595_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view marks work in progress. Without a menu item, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu isn't ready yet; show the progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A window color of -1 means none was given, and the control bar keeps its background. Text
     * and icon colors are recomputed in every case.
     */
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;

            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * A text color of -1 means the primary color is taken from the toolbar theme. The secondary
     * color is the theme's inactive variant of the primary and is used for the shuffle and repeat
     * indicators while they are off. Play, pause, previous, next, the title and both times use the
     * primary color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // No color given: take it from the toolbar theme.
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else {
            primaryColor = textColor;
        }

        // If the theme attribute does not resolve (id 0), the inactive indicators simply use the
        // primary color.
        secondaryColor = primaryColor;
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores
     * dialog and refresh state. It then chooses a playlist path: if the manager is already busy it
     * only sets flags and waits for its broadcast; if the playlist is expandable it loads the
     * saved file; otherwise it builds the playlist directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289595_activity_title);

        // The controls are inflated at run time into the stub; NO_ID keeps whatever id the
        // inflated layout's root declares.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip re-measuring itself
        // on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // True when a track info fetch was in progress before recreation; it lowers the reload age
        // limit below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info fetch must resume, since onPrepareDialog for
            // dialog 3 reads pendingTrackItem.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Never carried across recreation; only an explicit request in this instance sets it.
        pendingRefresh = false;
        // When the manager is idle, this screen starts the work itself. When it is busy, its
        // result broadcast will deliver the playlist.
        if (!Audio289595_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289595_track_types, R.array.Audio289595_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to one day old is
                // reused.
                long maxAgeMillis = 86400000L;
                // While track info is shown or being fetched, reload the saved playlist regardless of age.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289595/playlist_772900_703316_289595";
                expander = expander.withResources(this, R.array.Audio289595_track_files, R.array.Audio289595_track_titles, R.array.Audio289595_track_descriptions, R.array.Audio289595_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // After recreation the flags were restored from the bundle; only a fresh start
            // computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289595_track_types, R.array.Audio289595_track_files);
                needRefresh = playlistExpandable;
            }
            // The manager is mid-expansion, so the refresh progress is shown until
            // PLAYLIST_EXPANDED or ERROR hides it.
            if (Audio289595_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while that info
     * is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, so it is not reopened
     * after recreation.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress stops the fetch, forgets the item, and removes the
                    // managed dialog so the next request builds it again. Nothing happens when no
                    // task is running.
                    public final void onCancel(DialogInterface dialogInterface) {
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
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * the refresh item only while the playlist is expandable. Progress requested before the menu
     * existed is applied here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // With no refresh item, later show and hide calls do nothing to the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink, cancels any info fetch and drops the service reference. The service itself
     * is unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkController != null) {
            blinkController.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Returns true for the items handled here. The shuffle items leave handled false, so the
     * superclass also sees them; other items go only to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio289595.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text, with the URI appended
                // after a space for remote items. Without a service track, the playlist's current
                // item is used. When the text is still empty, it falls back to "listening to" with
                // the app name.
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position and state are saved before re-expanding, so refreshList can
                // scroll back to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the superclass.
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

            case R.id.stop:
                // Stop goes through the service's own stop action; the item is handled even when
                // no service is connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();

        // List position, player state and current track are persisted on every pause.
        savePlaybackState();
        retainingConfiguration = false;
    }

    /**
     * True only when the service exists and holds a playlist that Playlist.matches considers the
     * same as ours. Every receiver and control update uses this to decide whether service events
     * apply to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());

    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences. NO_POSITION, for example on an empty list, is stored as row
     * 0. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * For dialog 2 it fills the info view. The title always shows, with a placeholder when empty;
     * artist, album, year, stream status and description each show their heading, divider and text
     * only when non-empty, and are hidden otherwise. For dialog 3 it starts the matching
     * background fetch for pendingTrackItem, whose callback replaces the progress with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View labelView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist label, line, and text field.
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album label, line, and text field.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year label, line, and text field.
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast label, line, and text field.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description label, line, and text field.
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position.
                            final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView2 != null) {
                                // Posted so the saved scroll offset is applied after the
                                // description text has been laid out; scrolling earlier would be
                                // limited by the old height.
                                scrollView2.post(new Runnable() {

                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get stream metadata instead of file tags.
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals the last recorded failure value skips the network
                    // fetch and shows the dialog with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener() {

                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(final String html, final int code) {
                                // Codes -1 and -3 store the error's first argument as the last
                                // failure, which isNewHtml compares with later stream URIs; other
                                // codes leave it unchanged.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        public void onTrackInfo(final TrackInfo info) {
                            showFileInfo(item, info);
                        }
                    };
                    // Bundled assets are read through a file descriptor. The path is prefixed with
                    // the playlist folder when there is one: folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor afd;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no item to fetch there is nothing to wait for, so the progress dialog
                // removes itself once this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {

                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences. SEQUENTIAL
     * checks "off" and any other shuffle mode checks "on"; each repeat mode checks its own entry,
     * defaulting to "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(resourceId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                Playlist.RepeatMode repeat = loadRepeatMode();
                int wasId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        wasId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        wasId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        wasId = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(wasId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the type values passed by requestStoragePermissionThenSet. When
     * the first result is granted, the remembered track is set as ringtone, notification or alarm.
     * The pending request is cleared whatever the outcome, including empty results from an
     * interrupted request.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Only an expandable playlist has manager state to act on. EXPANDED re-runs the expansion,
     * SAVED reloads the file if it is under a day old, and other states do nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio289595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, the pending fetch item, the refresh flags and the title, for
     * onCreate to restore. The info scroll offset is read from the live view only while the dialog
     * is showing; otherwise the last stored offset is written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, binds the cache service, registers the three receivers, and
     * refreshes the seek bar. onStop undoes each of these steps.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so a second onStart before the connection callback does not bind
        // again.
        if (!serviceBound && !serviceBindRequested) {
            Intent grabServiceIntent;
            serviceBindRequested = true;
            grabServiceIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            grabServiceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(grabServiceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
     * while the service plays this playlist: its maximum becomes the track duration, its progress
     * the current position (-1 shows as 0 and "0:00"), and once-a-second updates start while
     * playing. A new listener forwards user drags to the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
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
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress tick runs one second later; progressUpdater then
                        // reschedules itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by this code never sends the
                        // position back to the service. The time label follows the drag even when
                        // the service is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    public final void onStopTrackingTouch(SeekBar arg0) {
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
     * Polls the service position about once a second. It reschedules itself only while the service
     * reports playing, and stops quietly once seekBar or audioService is null after onStop or
     * onDestroy.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // setProgress clamps a -1 position to 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and is
     * on this playlist, so a service playing another screen's list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache work, unbinds both services, unregisters every receiver, and drops the cached
     * views so onStart looks them up again.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio289595_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when the bind was only requested; unbindService throws for a
        // connection that was never bound.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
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

        // Dropping the cached views makes updateSeekBar reload the title and stops the
        // self-rescheduling progress updater.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Applies the repeat mode to the service and to the playlist, redraws the indicator, and
     * stores the name in the shared audio preferences, which loadRepeatMode reads as the source of
     * truth. The message is shown as a toast only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color, ALL_TRACKS the repeat icon in the active
     * color, and ONE_TRACK the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView image;
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (value) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on our playlist and shuffles it when SHUFFLE is chosen. The service's playlist
     * is also shuffled, but only when its order differs from ours; when the service shares our
     * playlist object it has just been shuffled and is not shuffled twice. The choice is then
     * stored for loadShuffleMode and optionally shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(value);

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the inactive color; SHUFFLE keeps the current
     * drawable and only tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton image;
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (value) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference decides, with OFF when none is stored. The playlist, then the service,
     * then OFF are used only when no preferences object is returned. The stored text must be a
     * RepeatMode constant name, or valueOf throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode value = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            }
            else if (audioService != null) {
                value = audioService.getRepeatMode();
            }
            else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same order as loadRepeatMode: the stored preference, SEQUENTIAL when none is stored, and the
     * playlist or service only when there is no preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode value = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            }
            else if (audioService != null) {
                value = audioService.getShuffleMode();
            }
            else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service, so playback resumes at the highlighted row.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only when it is on this playlist;
                // otherwise they just move the local cursor and redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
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
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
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
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's own field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Names the sound type for the error toasts; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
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

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23), writing system settings needs an explicit user grant; earlier
        // versions grant it through the manifest, so this returns true there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A device whose telephony manager reports PHONE_TYPE_NONE has no phone radio. A missing
     * telephony manager counts as having one.
     */
    private boolean hasCellService() {
        boolean hasCell = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasCell = false;
            }
        }
        return hasCell;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the index is invalid or has
     * no item, when the item is a live stream, or when a ringtone is requested on a device without
     * a phone radio. Otherwise it hands the item, its folder and the sound type to
     * SetRingtoneService.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasCellService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Registers the current playlist with the manager and asks the manager service to write it to
     * the screen's JSON file; PLAYLIST_SAVED or ERROR comes back as a broadcast.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.SAVE", null, this, Audio289595_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289595_playlist.json");

        Audio289595_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the row position, which onContextItemSelected decodes.
     * Track info is offered only when the row has an item, and the ringtone entry only on devices
     * with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        final int itemPosition = position;

        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && hasCellService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the playlist position from the item id. Every group
     * listed here counts as handled, even when its guard skips the action. An item id of -1 and
     * unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Set as ringtone.
                case 1:
                    if (contextRingtoneEnabled) {
                        // Without the write-settings grant, the user is first sent to the system
                        // settings screen; onActivityResult resumes with the storage permission
                        // step.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemId);
                        }
                        else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                // Set as notification sound.
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemId);
                        }
                        else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                // Set as alarm sound.
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemId);
                        }
                        else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                // Share.
                case 4:
                    if (contextShareEnabled) {
                        Intent sendIntent;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // The share text describes the selected row, not the track
                                // currently playing.
                                String sharedText = buildNowPlayingText(selectedItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Stored before showDialog, because onPrepareDialog for the progress
                            // dialog reads this field to start the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are fetched. The bound cache service
                        // is called directly; otherwise the request is sent as a DOWNLOAD intent
                        // with the same autoplay choice.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else {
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
                // Download.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Play.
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
                // Pause.
                case 16:
                    // Pause and stop apply only when the service is on this playlist and the row
                    // is its current track; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop.
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind to the start.
                case 18:
                    // For the current track of a playlist the service is playing, rewinding seeks
                    // the service to 0 and resets the cached progress. Any other row only has its
                    // cached progress reset, which needs the cache service. The list is redrawn
                    // only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete the cached file.
                case 19:
                    // Deletion uses the bound cache service when available and otherwise sends a
                    // DELETE intent carrying the item's URI.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Registered in onStart for the ringtone service's result actions; neither branch changes any
     * state of this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Remembers the pending request, then asks the user. Confirming opens the system
     * write-settings screen for this package with request code 50; declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        permissionRequestCode = type;
        permissionItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * With the storage permission already granted, the sound is set at once and the pending
     * request cleared. Otherwise the request is kept and the permission is asked for, after an
     * explanation when the system suggests one. The type is used as the request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestStoragePermissionThenSet(final int type, final int index) {
        permissionRequestCode = type;
        permissionItemIndex = index;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio289595.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the grant is now present, the
        // remembered request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, permissionItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds "listening to" text for an item. A title is followed by a bracketed list of the
     * non-empty artist, album and year joined by ", ": title "Song", artist "A", album "B" and an
     * empty year give "Song (A, B)". For remote items the URI follows after a space. An item
     * without a title falls back to its URI or to empty text, and a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        String text;

        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear) {
                    String extra = "";
                    if (showArtist) {
                        extra = artist;
                        if (showAlbum) {
                            extra += ", " + album;
                        }
                        if (showYear) {
                            extra += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        extra = album;
                        if (showYear) {
                            extra += ", " + year;
                        }
                    }
                    else if (showYear) {
                        extra = year;
                    }
                    text += " (" + extra + ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        result = getString(R.string.listening_to, text);

        return result;
    }

    /**
     * Empty or null messages are ignored; otherwise the single shared toast gets the new text and
     * is shown again.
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
     * Background pass over the playlist that reconciles cache entries. It clears the downloaded
     * flag when caching is not allowed or the file is gone, starts queued downloads when
     * auto-download is allowed, resets rows marked playing or streaming that are not the current
     * track to STOPPED, and marks the current track STREAMING, PLAYING or PAUSED. The activity
     * field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio289595 activity;

        protected final Object doInBackground(Object[] arguments) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheFiles = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the playing flag is never acted on,
                    // because each use also requires playingCurrent.
                    AudioItem nowPlaying = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // Checking isCancelled on every item lets onStop's cancel end the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = false;

                                    // A downloaded entry is kept only if caching is allowed, the
                                    // URL is non-empty, and the cache's file for it still exists.
                                    keep = cacheFiles;
                                    if (keep) {
                                        if (activity.audioCacheService == null) {
                                            keep = false;
                                        }
                                        else {
                                            if (url == null || url.length() == 0) {
                                                keep = false;
                                            }
                                            else {
                                                File file = new File(activity.audioCacheService.getFilePath(url));
                                                keep = file != null && file.exists();
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status;
                                status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Live streams are never downloaded.
                                    boolean isStream = !item.isDownloadable() || item.type.isLiveStream();
                                    if (!isStream) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked playing or streaming from earlier playback
                                    // are reset, unless they are the current track of this
                                    // playlist.
                                    if (!playingCurrent || !playing) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (playingCurrent && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded flags are checked; playing
                    // states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = false;

                                    keep = cacheFiles;
                                    if (keep) {
                                        if (activity.audioCacheService == null) {
                                            keep = false;
                                        }
                                        else {
                                            keep = (keep && url != null && url.length() > 0);
                                            if (keep) {
                                                File file = new File(activity.audioCacheService.getFilePath(url));
                                                keep = (file != null && file.exists());
                                            }
                                            else {
                                                keep = false;
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The flag is returned boxed, because the task's result type is Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            boolean updated = (Boolean) results;
            // A cancelled pass does not touch the list; an unchanged pass skips the redraw.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Last failure value recorded by the stream metadata error callback; volatile so a write from
     * another thread is seen when onPrepareDialog checks it.
     */
    volatile String lastBadHtml;

    /**
     * False for a null URI or one equal to the last recorded failure, so a failing stream is not
     * queried again.
     */
    private boolean isNewHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * Item whose info is being fetched. It is saved in the instance state so the fetch restarts
     * after recreation, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These fields hold the info dialog's contents between the fetch and onPrepareDialog, and are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be shown; it is saved, and closing the dialog clears it.
     */
    boolean showingTrackInfo;

    /**
     * Finishes a stream metadata fetch. The pending state is cleared at once, and the rest is
     * posted to the handler. Without metadata, or with the shared empty instance, only the item
     * title is used. Otherwise the song title is appended after a blank line, and the stream field
     * gets five lines: online status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are blanked, the scroll offset is reset, and dialog 2 replaces the
     * progress dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);

                    // The empty case is detected by reference to TrackMetadata.empty(), so only
                    // that shared instance counts as empty.
                    if ((metadata == null) || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        int online = metadata.online;
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                }
            });
        }
    }

    /**
     * Finishes a file or asset tag read in the same way. The tag title wins when non-empty,
     * otherwise the item title is used. A null info gives empty artist, album and year, and dialog
     * 2 replaces the progress dialog on the handler's thread.
     */
    private void showFileInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);

                    if (info != null && info.title != null && info.title.length() > 0) {
                        trackInfoTitle = info.title;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
}
