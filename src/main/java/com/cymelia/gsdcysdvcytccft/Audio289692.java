/*
 * Runs a playlist screen that lists audio tracks, mirrors the state of a separately running
 * AudioService, and lets the user play, pause, seek, shuffle, repeat, share tracks and set them as
 * ringtone, notification or alarm sound. The playlist is either built at once from resource arrays
 * or obtained through Audio289692_PlaylistManager, which loads, expands and saves it in the
 * background and answers with broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers three receivers, and onStop unbinds and unregisters them,
 * so service-driven updates only happen between those two callbacks. The `playlist` field is
 * shared by the list adapter, the service and the manager, and isPlayingOurPlaylist decides
 * whether service broadcasts and button presses affect this screen. Track details are fetched by
 * background tasks and shown through two managed dialogs: a progress dialog that starts the
 * lookup, then the track info dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the activity is the click listener for every control-bar button and
 * the adapter's item-click and context-menu listener, so a tapped row ends in playTrackAt and a
 * long-pressed row ends in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio289692 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the ringtone service's success and error actions. Both branches
     * are empty, so these broadcasts are received but change nothing on screen; the user-visible
     * reaction to setting a ringtone is left to whatever SetRingtoneService itself does.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the field,
     * keeps the user's shuffle and repeat modes, and is pushed to the service and the list; a
     * missing saved playlist triggers an expansion from resources; an expansion error stops the
     * refresh spinner. PLAYLIST_SAVED is received but needs no reaction.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService;

            if ("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because afterwards the old playlist is
                // gone. The service is only re-pointed at the new playlist if it had none or was
                // already on this screen's old playlist; a service busy with another screen's
                // playlist is left untouched.
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(Audio289692.this.playlist));
                // The modes come from the app-wide preferences, not from the loaded file, so a
                // playlist read back from disk or freshly expanded keeps the shuffle and repeat
                // choice the user made last, even if the stored playlist carried different ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio289692_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio289692.this.playlist = playlist;
                    Audio289692.this.playlist.repeatMode = repeatMode;
                    Audio289692.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so that, when the service was
                    // playing a matching list, the new playlist's current index already points at
                    // the playing track when the adapter draws its rows.
                    syncServicePlaylist(Audio289692.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the load branch writes the playlist back through the manager; the
                    // expand branch relies on the SAVE_AFTER_EXPANDING extra that expandPlaylist
                    // sends. savePlaylist also republishes this playlist as the manager's current
                    // one.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(Audio289692.this.playlist);
                        // startIndex is reset to 0 each time this screen hands the service a
                        // playlist, here and in onClick, playTrackAt, syncServicePlaylist and the
                        // connection callback.
                        audioService.startIndex = 0;
                    }

                    // Called after the service may have been given the new playlist, so the bar is
                    // enabled and filled when the service is on it and disabled otherwise.
                    updateSeekBar();

                    // A paused service on this playlist gets the blinking elapsed-time label back,
                    // the same indication the Paused state broadcast gives, because the list and
                    // bar were just rebuilt.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the playlist is rebuilt from the resource arrays
                // instead, and its result comes back through the PLAYLIST_EXPANDED or ERROR branch
                // below, both of which stop the spinner that expandPlaylist starts.
                expandPlaylist();

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reasoning as the load branch: the decision whether to hand the new playlist
                // to the service must be made against the playlist being replaced.
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(Audio289692.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio289692_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio289692.this.playlist = playlist;
                    Audio289692.this.playlist.repeatMode = repeatMode;
                    Audio289692.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio289692.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(Audio289692.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden whether or not a playlist came back, so the spinner started by
                // expandPlaylist stops in both cases.
                hideRefreshIcon();

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text, and a missing extra is skipped by
                // the null check. Only ERROR_EXPANDING has a reaction: the refresh spinner is
                // hidden so it does not keep turning after a failed expansion.
                String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Translates the audio service's broadcasts into the controls: state changes drive the
     * buttons, bar and blinking; position ticks move the bar; now-playing text and error text go
     * to the title. TRACK_CHANGED is received but needs no reaction.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while no service is bound, no playlist is shown, or the
            // service plays a playlist that does not match this one, so another screen's playback
            // never moves this seek bar or title.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is an AudioService.PlaybackState constant name; Enum.valueOf
                // throws NullPointerException if the extra is absent and IllegalArgumentException
                // for an unknown name.
                String stateText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing a new track: the title is taken from the service, the pause button
                    // is shown, blinking stops and the bar and elapsed time return to zero before
                    // the new track starts reporting positions.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stopping the blink leaves the label in whatever visibility the last tick
                        // set, possibly invisible, so it is forced visible here and in the Playing
                        // and Stopped cases.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing: updateSeekBar reloads max, position, labels and the drag listener,
                    // and restarts the once-a-second poll because the service now reports
                    // isPlaying.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: pause turns back into play and the elapsed-time label starts
                    // blinking through the runnable held by blinkTimer.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    // Stopped: the bar is looked up again because onStop sets the field to null,
                    // then bar and elapsed time return to zero and the play button is shown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already reads the no-track text; a
                        // stopped player therefore ends with either the no-track text or an empty
                        // title, never the last track's name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                }

                // Redrawn after every state change so row indicators follow the playback state;
                // recyclerView is assigned in onCreate before any receiver is registered in
                // onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in the same unit as the bar's maximum, which updateSeekBar
                    // takes from the service's getDuration; a broadcast without the extra moves
                    // the bar to 0.
                    int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));

                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track string. Otherwise, if the service
                // is stopped and the title shows something other than no-track, the title is
                // blanked instead. Example: stopped, title "no track", new text "Song B" shows
                // "Song B"; stopped, title "Song A", new text "Song B" shows an empty title.
                String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio289692.this.statusText != null &&
                                !Audio289692.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }

                setTrackTitle(statusText);

            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without the extra leaves the
                // title as it was.
                String errorText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Empty receiver: cache service broadcasts cause no reaction on this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles each cache entry with the device and the
     * player. It drops downloaded flags whose file is gone or whose caching is no longer allowed,
     * starts queued downloads when allowed, resets stale playing or streaming marks, and marks the
     * player's current track as streaming, playing or paused. It returns whether anything changed
     * so onPostExecute only redraws when needed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * The activity whose playlist, cache service and player are read; doInBackground
         * dereferences it immediately, so it must be assigned before execute.
         */
        Audio289692 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Nothing is done until both the playlist and the bound cache service exist; in that
            // case the result is false and the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // Network permissions are read once per pass, so a network change during the loop
                // only takes effect on the next pass.
                boolean keepCache = NetworkState.isCacheAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                AudioService player = activity.audioService;

                if (player != null) {
                    Playlist playerPlaylist = player.getPlaylist();
                    // When the player holds a different playlist, currentTrack becomes an empty
                    // item, so no row of this playlist counts as the same track and every playing
                    // or streaming mark in this list is reset below.
                    boolean isOurPlaylist = activity.playlist.matches(playerPlaylist);
                    AudioItem currentTrack;

                    if (isOurPlaylist) {
                        currentTrack = player.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so cancel from onStop ends the loop
                    // early; cache changes already made in the pass stay in place.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded entry loses its flag when caching is not allowed on
                                // the current network, when the uri is null or empty, or when no
                                // file exists at the cache path. Example: a track downloaded
                                // earlier whose file was deleted is marked not downloaded and
                                // changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!keepCache || activity.cacheService == null || uri == null || uri.length() == 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when downloads are allowed
                                // on the current network and the item is downloadable and not a
                                // live stream; the arguments are the same as the
                                // download-without-playing menu action.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isOurPlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is then set from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A player in
                            // neither state leaves whatever status the earlier steps produced.
                            if (isOurPlaylist && sameTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked; playing,
                    // streaming and queued statuses are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!keepCache || activity.cacheService == null || uri == null || uri.length() == 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread after the pass; the adapter is told to redraw only when a
            // flag or status actually changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lower-cased once at class load, so getEventPrefix returns "audio_event".
     */
    private static final String EVENT_PREFIX = "Audio".toLowerCase();
    /**
     * Ids for the two managed dialogs handled in onCreateDialog and onPrepareDialog, and the
     * request code for the system write-settings page, matched again in onActivityResult.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean isFirstRun = true;

    /**
     * Resource id of the app name, resolved once in onCreate and used in share text when nothing
     * else describes the track; -1 means not yet resolved.
     */
    int appNameResId = -1;

    private static String getEventPrefix() {
        return EVENT_PREFIX + "_event";
    }

    /**
     * Shared by all instances; isParentReachable passes it this activity and the name "material"
     * to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Remember which media type (the request code) and which playlist position (the request type)
     * a write-settings or storage-permission request was for, so onActivityResult or
     * onRequestPermissionsResult can finish it; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * The playlist shown in the list. It can be replaced by the manager's result or by the
     * service's own instance when that matches, so the adapter and the service may hold the same
     * object and edits through one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Default play mode read from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Permission request codes and context menu groups for setting a track as ringtone, notification or alarm
    private final static int RINGTONE_DISPLAY_TYPE_RINGTONE = 1;
    private final static int RINGTONE_DISPLAY_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_DISPLAY_TYPE_ALARM = 3;

    /**
     * Context menu group ids for share and track info, beside the ringtone groups 1 to 3 and the
     * numbered groups handled in onContextItemSelected; group ids must stay distinct for the
     * dispatch to work.
     */
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;

    /**
     * One toast reused by showToast, so repeated mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Last text written to the title, also when no title view exists; the Stopped and now-playing
     * handlers compare against it and it is carried across recreation through the saved state.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Starting colors, replaced by applyToolbarColors at the end of onCreate and again when a
     * toolbar swatch arrives; primaryColor marks active controls, tintColor inactive shuffle and
     * repeat.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Set once in onCreate; receivers, buttons and playTrackAt read its adapter without a null
     * check on the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when playerConnection connects and cleared in onDestroy; null whenever no connection has
     * been made, so almost every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set and cleared with the cache connection and in onStop.
     */
    private boolean cacheBound;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; serviceStarted
     * marks that a bind request was already sent. onStart only binds when both are false, and
     * onStop only unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Switches that decide which entries the context and options menus offer and which selected
     * entries are acted on; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * View references looked up lazily by the setters and by updateSeekBar; onStop sets seekBar
     * and trackTitleView to null, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    private AudioCacheService cacheService;

    /**
     * Flipped on each blink tick: true means the next tick makes the label visible, false that it
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to move dialog changes out of task callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable means the track list must be expanded by the manager; it enables the
     * refresh action, reloading in onRestart and saving in onStop. needRefreshAction keeps the
     * refresh item in the menu. All three flags are kept in the saved instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Refresh menu item, present only while needRefreshAction is true; null before the menu is
     * created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
     * it once the item is there, and showing or hiding clears it.
     */
    private boolean progressWhenReady;

    /**
     * Toggles the elapsed-time label between visible and invisible each tick; started while the
     * player is paused on this playlist and stopped on every other state, with the label then
     * forced visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; refreshList scrolls back to listIndex. When no row
     * is fully visible the layout manager answers -1, which is stored as 0 so the restore scrolls
     * to the top.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause and the
                    // refresh path continue.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a playlist on screen, and matches accepting the service's
     * playlist; matches is Playlist's own comparison, so two separate objects for the same list
     * can count as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Reads the mode from the app-wide preferences file written by setShuffleMode, defaulting to
     * SEQUENTIAL when nothing is stored yet. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException. The fallbacks to playlist, service and
     * SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies the mode to the on-screen playlist and to the service's playlist, updates the
     * indicator, saves the mode, then shows toastText if it is non-empty. Choosing SHUFFLE
     * reshuffles the local playlist every time, even when it was already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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

        // When both sides share one playlist object, the local shuffle above has already reordered
        // it, hasSameOrder then holds, and a second shuffle is avoided; a separate service copy in
        // a different order is reshuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // Reshuffle only if the playlist has changed
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode to the app preferences file so it
        // doesn't get reset if the playlist is reloaded from scratch
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as the default and valueOf
     * throwing for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Unlike shuffle, the service is updated through its own setRepeatMode rather than by editing
     * its playlist; the on-screen playlist, the indicator and the saved preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode to the app preferences file so it
        // doesn't get reset if the playlist is reloaded from scratch
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Each of these setters looks its view up on first use and does nothing if the current layout
     * has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    /**
     * statusText is stored before the view lookup, so the receivers and the saved state see the
     * latest title even when no title view exists.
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

    /**
     * Polls the service once a second while it plays: copies the position into the bar and the
     * label, and reposts itself only while isPlaying holds, so polling stops on its own after a
     * pause or stop. A position of -1 goes to the bar unchanged while the label shows 0:00; with
     * no bar, as after onStop, it returns without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    return;
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Maps one of the three RingtoneManager types to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getMediaTypeName(int requestCodeForType) {
        String typeStr;

        switch (requestCodeForType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + requestCodeForType);
        }

        return typeStr;
    }

    /**
     * True unless the TelephonyManager reports phone type 0 (PHONE_TYPE_NONE); when no manager is
     * returned the device is treated as a phone.
     */
    private boolean isTelephonyActive() {
        boolean isActive = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            isActive = manager.getPhoneType() != 0;
        }

        return isActive;
    }

    /**
     * Settings.System.canWrite exists from API 23 (Android 6.0); on older versions the check is
     * skipped and writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the pending request, asks the user to confirm, and on OK opens the system
     * write-settings page for this package; the answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS. The negative button and dismissing the dialog both clear the pending
     * values, because showConfirmDialog gives both buttons this listener.
     */
    private void requestWriteSettings(final int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        String title = getString(R.string.write_settings_permission_request);

        showConfirmDialog(title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Second gate after write settings: needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog comes first when the platform says one is due, otherwise the permission is asked for
     * directly; either way the result arrives in onRequestPermissionsResult under the same request
     * code. With the permission already held, the request code is mapped to a RingtoneManager type
     * and applied at once.
     */
    private void setMediaAs(final int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set at the top of setMediaAs and
                                        // is still that value when the user confirms, so it equals
                                        // the requestCode passed in.
                                        ActivityCompat.requestPermissions(
                                                Audio289692.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown request code matches no case and does nothing; the pending values are
            // still cleared below.
            switch (requestCode) {
                case RINGTONE_DISPLAY_TYPE_RINGTONE:
                    applyMediaSetting(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_DISPLAY_TYPE_NOTIFICATION:
                    applyMediaSetting(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_DISPLAY_TYPE_ALARM:
                    applyMediaSetting(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here only on the immediate path; the permission and dialog paths clear them
            // in their own callbacks.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * track is the playlist position from the context menu and type a RingtoneManager constant. It
     * requires mounted external storage, a playlist and a valid item; live streams, and ringtones
     * on devices without telephony, are refused with a toast. Otherwise the item, playlist folder
     * and type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void applyMediaSetting(int track, int type) {
        String sdState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                // isValidIndex rejects a position that no longer exists in the current playlist,
                // which ends in the could-not-get-item toast instead of an out-of-range lookup.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getMediaTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast toast = Toast.makeText(
                                Audio289692.this,
                                text,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isTelephonyActive() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Telephony is not active, and the user selected Ringtone, so give them a warning and return.
                        Toast toast = Toast.makeText(
                                Audio289692.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(
                            Audio289692.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(
                        Audio289692.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            String typeName = getMediaTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast toast = Toast.makeText(
                    Audio289692.this,
                    text,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int nId = v.getId();

            // Play hands the on-screen playlist to the service first, so pressing play takes
            // playback over from any other list; the start index is the playlist's current index,
            // or 0 without a playlist.
            if (nId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (nId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }

            } else if (nId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }

            } else if (nId == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise they just move the local current index and redraw, so the selection
                // can be changed without starting playback. Without a playlist a toast explains
                // why nothing happened.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (nId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (nId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and the toast tells the user
                // which one is now on.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (nId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step
                // per press, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    /**
     * SHUFFLE only tints the button with primaryColor and keeps the current image; SEQUENTIAL and
     * any other value reset the image and use the inactive tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint; ALL_TRACKS and ONE_TRACK use primaryColor,
     * ONE_TRACK with the repeat-one icon. In ALL_TRACKS the second setColorFilter call replaces
     * the first, so primaryColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist. Example: another screen's playlist playing gives playing=true but
     * playingMyList=false, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingMyList = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingMyList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingMyList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the title and shows each
     * labelled row only when its text is non-empty. For the progress dialog it starts the metadata
     * lookup for gettingTrackInfo, and the lookup's callback later removes the progress dialog and
     * shows track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Holds the id being looked up for the next findViewById.
        int view;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the dialog view exists;
                // onCreateDialog inflates trackInfoView.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An untitled track shows the track-has-no-title text so the title row is
                        // never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field has a heading, a divider line and a text view that are
                    // shown or hidden together, so an empty field leaves no gap.
                    view = R.id.artist_heading;
                    View artistHeading = trackInfoView.findViewById(view);
                    view = R.id.artist_line;
                    View artistLine = trackInfoView.findViewById(view);
                    view = R.id.artist_text;
                    TextView artistText = (TextView) trackInfoView.findViewById(view);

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


                    view = R.id.album_heading;
                    View albumHeading = trackInfoView.findViewById(view);
                    view = R.id.album_line;
                    View albumLine = trackInfoView.findViewById(view);
                    view = R.id.album_text;
                    TextView albumText = (TextView) trackInfoView.findViewById(view);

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

                    view = R.id.year_heading;
                    View yearHeading = trackInfoView.findViewById(view);
                    view = R.id.year_line;
                    View yearLine = trackInfoView.findViewById(view);
                    view = R.id.year_text;
                    TextView yearText = (TextView) trackInfoView.findViewById(view);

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

                    // The listener and bitrate block, filled by showTrackInfo for live streams and
                    // set to empty for file tracks, so its row only appears for streams with
                    // metadata.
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

                    view = R.id.description_heading;
                    View descriptionHeading = trackInfoView.findViewById(view);
                    view = R.id.description_line;
                    View descriptionLine = trackInfoView.findViewById(view);
                    view = R.id.description_text;
                    TextView descriptionText = (TextView) trackInfoView.findViewById(view);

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

                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its text; trackInfoScrollY is 0 for a new dialog and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                break;

            case DIALOG_PROGRESS_TRACK_INFO:
                // The progress dialog doubles as the trigger: showing it starts the background
                // lookup for gettingTrackInfo, which onContextItemSelected sets just before
                // showDialog.
                final AudioItem item = gettingTrackInfo;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream a metadata request is made unless the uri equals
                        // lastBadHtml, the value the error callback stores for codes -1 and -3; in
                        // that case the dialog opens with empty metadata without asking again.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;

                            MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener() {
                                @Override
                                public final void onError(String html, int code) {
                                    if (code == -1 || code == -3) lastBadHtml = html;
                                }

                                @Override
                                public final void onMetadataLoaded(TrackMetadata metadata) {
                                    // showTrackInfo clears the task fields and posts the switch
                                    // from progress dialog to info dialog to the main thread.
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);

                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;

                        // Files and assets are read for their tags; a null result leaves artist,
                        // album and year empty. The dialog changes are posted to the handler so
                        // they run on the main thread.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                // A null result means no tags: the rows stay empty.
                                final String artist = info == null ? null : info.artist, album = info == null ? null : info.album,
                                        year = info == null ? null : info.year;
                                infoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";

                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are opened through the asset manager, prefixed with the
                        // playlist folder when one is set. Example: folder "music" and uri "a.mp3"
                        // open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            this.infoTask = infoTask;

                            try {
                                String pathname = item.uri;

                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    pathname = playlist.folder + "/" + pathname;
                                }

                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.infoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any non-asset track is read by path or uri through FileInfoTask.
                            FileInfoTask infoTask = new FileInfoTask(callback);
                            this.infoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates each dialog once; later showings go through onPrepareDialog. Closing track info with
     * OK or by cancelling clears showingTrackInfo, so onSaveInstanceState stops recording it as
     * open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio289692.this).inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(Audio289692.this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio289692.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item; removeDialog drops the managed dialog so it is recreated next
                // time.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;

                                    gettingTrackInfo = null;
                                    Audio289692.this.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Stops blinking, cancels any lookup still running and drops the service reference; the unbind
     * itself happens earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown, so changes
     * made with the indicator buttons also appear in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        shuffleMode = getShuffleMode();

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null) {
                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = shuffleMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null) {
                int id;

                repeatMode = getRepeatMode();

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

                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is either shown in the toolbar with its icon or removed. The refresh item
     * is kept only while needRefreshAction holds, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat entries need a playlist while shuffle entries do not. Share builds its text from the
     * service's current track when it has one, appending the uri for remote items; otherwise from
     * the playlist's current item; and with no text falls back to a listening message with the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem currentItem;
        boolean handled = false;

        int nId = item.getItemId();

        if (nId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (nId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (nId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (nId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (nId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (nId == R.id.share) {
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    // Example: now-playing text "Song" on a remote item gives the listening_to
                    // text for "Song", then a space and the item's uri.
                    text = getString(R.string.listening_to, title);
                }

                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(sharingIntent);

            handled = true;
        } else if (nId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }

            handled = true;
        } else if (nId == R.id.refresh) {
            // Refresh saves the scroll position first, so refreshList can restore it once the
            // expanded playlist arrives through PLAYLIST_EXPANDED.
            savePlaylistState();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (nId == R.id.goto_current_track) {
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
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
     * On connect: refresh the bar, resume blinking for a paused playlist of ours, then reconcile
     * playlists. An empty service gets ours without autoplay; a service already on a matching
     * playlist has its instance adopted by the screen and the adapter, so both work on one object.
     * A service on another screen's playlist keeps it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (isPlayingOurPlaylist() && state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If refreshPending is set when the service connects, track 0 is started and the
                // flag cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file as soon as it connects, before
     * CacheRefreshTask or any menu action uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;
            cacheService.setCurrentCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private boolean refreshPending;

    /**
     * Re-reads the bar from the layout every time. With our playlist in the service and a track
     * loaded, it sets max to the duration, copies position and duration into the labels (0:00 for
     * -1), starts the once-a-second poll while playing, and installs the drag listener. Without
     * our playlist the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled here only when no title view reference is held;
                    // playTrackAt and onStop set it to null to get this refresh.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            //region SeekBar.OnSeekBarChangeListener
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek; values set by the poll or by broadcasts
                                // arrive with fromUser false. A drag while the service is on
                                // another playlist only changes the label.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingOurPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                            //endregion
                        }
                );

                // The buttons follow the service's actual playing state each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * progressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even without a menu item, so a late menu creation does not start a
     * spinner that is no longer wanted.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on which; back or a touch outside
     * goes to cancelHandler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Publishes a fresh playlist description (path, automatic source, current modes, owning class)
     * through the manager's setCurrentPlaylist, then asks the manager service to fill it from the
     * four resource arrays and save it afterwards. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and both hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio289692_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio289692.this);

        playlistBuilder.path = "Audio289692/playlist_772900_703316_289692";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();

        Playlist newPlaylist = playlistBuilder.build();
        Audio289692_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289692_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289692_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289692_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289692_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshIcon();
    }

    /**
     * Asks the manager service to read the saved playlist file with the given maximum age; replies
     * come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.LOAD",
                null,
                this,
                Audio289692_PlaylistManager.class);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Makes position current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service without autoplay and sends a play intent carrying the
     * index. With no item at that position or no service only the current index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);

            this.startService(intent);

            // Dropping the title view reference makes the next updateSeekBar refill the title from
            // the service.
            trackTitleView = null;

            // Without a bound service the play intent also serves to bind, and playerConnection
            // completes the screen update on connect.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Prepares a newly obtained playlist before the service gets it. If the service held a
     * different playlist that matches, the new one takes over the current track: the old index
     * when that item is still the one playing, else the playing item's position by identity, then
     * by uri. A non-matching old playlist makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.reset();

                // When the service's playlist equals the one on screen no index search is needed;
                // the playback state is still copied below.
                if (!oldPlaylist.equals(playlist)) {
                    if (oldPlaylist.matches(servicePlaylist)) {
                        int oldIndex = oldPlaylist.getCurrentIndex();
                        int newIndex = -1;

                        // Example: old index 3 still holding the playing item keeps 3; after a
                        // reload that moved that item to position 5, indexOf or indexOfUri finds
                        // 5. A -1 result fails isValidIndex and leaves the new playlist's index as
                        // it was.
                        if (oldIndex != -1 && AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                            newIndex = oldIndex;
                        } else {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                newIndex = servicePlaylist.indexOf(currentItem);

                                if (newIndex == -1) {
                                    newIndex = servicePlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }

                        if (servicePlaylist.isValidIndex(newIndex)) {
                            servicePlaylist.setCurrentIndex(newIndex);
                        }
                    } else {
                        return;
                    }
                }

                servicePlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(servicePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * scroll row saved by savePlaylistState. With a refresh pending and the service bound, it
     * starts track 0 when the service is stopped, or paused on another playlist, and clears the
     * flag.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289692);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePos = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePos);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playRequested = false;
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playRequested = true;

                } else if (audioService.isPaused()) {
                    if (!playingCurrent) {
                        playRequested = true;
                    }
                }

                if (playRequested) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Back from the write-settings page: if writing is now allowed the pending request continues
     * through setMediaAs, which next checks the storage permission; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        setMediaAs(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Negative positions, such as -1 for a row no longer bound to the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds share text: the title, then whichever of artist, album and year exist in parentheses,
     * then the uri for remote items; an untitled item uses its uri alone. Example: title "Song",
     * artist "A", album "B" gives "Song (A, B)", wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            desc = item.title;

            if (desc != null && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    desc = desc + " (";
                    if (haveArtist) {
                        desc = desc + artist;
                        if (haveAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (haveYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (haveAlbum) {
                        desc = desc + album;
                        if (haveYear) {
                            desc = desc + ", " + year;
                        }
                    } else {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                }

                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }

                    desc = desc + item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                } else {
                    desc = "";
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Adds one entry per enabled action, using the action as group id and the row position as item
     * id; onContextItemSelected reads both back that way. Track info needs a real item, and
     * ringtone is offered only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyActive()) {
                menu.add(RINGTONE_DISPLAY_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(RINGTONE_DISPLAY_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(RINGTONE_DISPLAY_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the row position. Ringtone,
     * notification and alarm first pass the write-settings gate, then setMediaAs; every known
     * group reports the selection as handled even when its feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_DISPLAY_TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(RINGTONE_DISPLAY_TYPE_RINGTONE, position);
                        } else {
                            setMediaAs(RINGTONE_DISPLAY_TYPE_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case RINGTONE_DISPLAY_TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(RINGTONE_DISPLAY_TYPE_NOTIFICATION, position);
                        } else {
                            setMediaAs(RINGTONE_DISPLAY_TYPE_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case RINGTONE_DISPLAY_TYPE_ALARM:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(RINGTONE_DISPLAY_TYPE_ALARM, position);
                        } else {
                            setMediaAs(RINGTONE_DISPLAY_TYPE_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                // Share builds text for the long-pressed row rather than the playing track; a
                // missing row or playlist ends in a toast and no share sheet.
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        AudioItem track;

                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String text = describeTrack(track);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");

                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    handled = true;
                    break;

                // Both branches set the item and show the progress dialog; onPrepareDialog picks
                // the stream or the file lookup.
                case MENU_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            if (track.type.isLiveStream()) {
                                gettingTrackInfo = track;
                                showDialog(DIALOG_PROGRESS_TRACK_INFO);
                            } else {
                                gettingTrackInfo = track;

                                showDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third download argument matches the AUTOPLAY extra used when
                                // the cache service is not bound: true here, false for download
                                // without playing.
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);

                                startService(cacheIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // download without playing
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // cancel download
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14: // play
                    playTrackAt(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15: // play
                    playTrackAt(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                // Pause and stop act on the service only when it plays this playlist and the
                // long-pressed row is its current track; other rows are ignored.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean control = playlist.matches(audioService.getPlaylist());

                        if (control) {
                            control = playlist.isCurrentIndex(position);
                        }

                        if (control) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean control = playlist.matches(audioService.getPlaylist());

                        if (control) {
                            control = playlist.isCurrentIndex(position);
                        }

                        if (control) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Reset rewinds the service when this row is the one playing, and zeroes the
                // cache's saved progress for the row's uri whenever the cache service is bound;
                // the list redraws when either happened.
                case 18: // reset to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean control = playlist.matches(audioService.getPlaylist());

                        if (control) {
                            control = playlist.isCurrentIndex(position);
                        }

                        if (control) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);

                                control = true;
                            }
                        }

                        if (control) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    handled = true;
                    break;

                // Deletion goes straight to a bound cache service, or through a DELETE intent when
                // it is not bound.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Request codes are the ringtone-group constants passed by setMediaAs; on a grant the pending
     * position is applied with the matching RingtoneManager type. The pending values are cleared
     * afterwards whatever the answer, including for codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_DISPLAY_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyMediaSetting(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case RINGTONE_DISPLAY_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyMediaSetting(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_DISPLAY_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyMediaSetting(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names for navigation come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with this activity and the name "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * File names given to the playlist manager and the cache service, named after this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio289692_playlist.json";
    private static final String CACHE_FILENAME = "Audio289692_cache.dat";

    /**
     * State of the track info dialog, saved in onSaveInstanceState and restored in onCreate, so
     * the dialog shows the same texts and scroll offset after recreation.
     */
    boolean showingTrackInfo;

    private boolean retainingNonConfigurationInstance;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is running and the lookup task itself; both are cleared when the lookup
     * finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * The value the metadata error callback stored for codes -1 and -3; volatile so a write from
     * any thread is seen by isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Inflates the control bar, wires the buttons and the list, restores dialog and title state,
     * then obtains a playlist. If the manager is already loading or expanding, its broadcast will
     * deliver it; an expandable playlist is loaded from the saved file; otherwise it is built
     * directly from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289692_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio289692.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio289692.this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(Audio289692.this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(Audio289692.this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(Audio289692.this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(Audio289692.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio289692.this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name id is resolved once per instance; -1 marks it as not yet known.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(Audio289692.this);
        }

        boolean needRestoreInstance = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem savedGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (savedGettingTrackInfo != null) {
                gettingTrackInfo = savedGettingTrackInfo;
                needRestoreInstance = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is already working, its result will come by broadcast, so no second
        // load is started; only the refresh flags are set, and the spinner is shown if it is
        // expanding.
        boolean didGetCurrentPlaylist = Audio289692_PlaylistManager.isLoadingOrExpanding(this);

        if (!didGetCurrentPlaylist) {
            playlistExpandable = Playlist.isExpandable(
                    Audio289692.this,
                    R.array.Audio289692_track_types,
                    R.array.Audio289692_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than a day is not loaded
                long maxAge;

                // A restore with the info dialog open or a lookup pending passes 0 instead of the
                // day limit.
                if (showingTrackInfo || needRestoreInstance) {
                    maxAge = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, well within int range before widening
                    // to long.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, without involving the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio289692.this);
                playlistExpander.path = "Audio289692/playlist_772900_703316_289692";

                playlistExpander = playlistExpander.withResources(
                        Audio289692.this,
                        R.array.Audio289692_track_files,
                        R.array.Audio289692_track_titles,
                        R.array.Audio289692_track_descriptions,
                        R.array.Audio289692_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();

                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio289692.this,
                        R.array.Audio289692_track_types,
                        R.array.Audio289692_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio289692_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adSpace = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.attach(this, adSpace);

        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Saves the pending lookup, the info dialog's texts and scroll offset, the title and the
     * refresh flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row and playback position are saved on every pause, so refreshList can restore
     * them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingNonConfigurationInstance = false;
    }

    /**
     * Returning from the background re-reads the manager's last status: an expanded playlist is
     * expanded again, and a saved one is reloaded if it is less than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio289692_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * A color of -1 leaves the control bar background unchanged; the tint is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int tintColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    /**
     * primaryColor comes from the given tint, or from the toolbar theme's text color when tint is
     * -1; tintColor is the theme's inactive variant of it, or primaryColor itself when the theme
     * attribute resolves to 0. Playback controls, title and times use primaryColor, and shuffle
     * and repeat start with the inactive tint until their indicators are updated.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            int styleResourceId = ThemeUtils.resolveAttr(
                    this,
                    R.attr.toolbar_theme);

            if (styleResourceId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResourceId));
            }
        } else {
            primaryColor = tintColor;
        }

        this.tintColor = primaryColor;

        int styleResourceId = ThemeUtils.resolveAttr(
                this,
                R.attr.toolbar_theme);

        if (styleResourceId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleResourceId), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service when no bind is outstanding, always binds the cache service, and
     * registers the three receivers; onStop undoes each. Binding with BIND_AUTO_CREATE creates the
     * service if needed, and playerConnection completes the setup asynchronously.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted marks a bind request in flight, so onStart does not request it again
        // before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent(
                    "com.cymelia.gsdcysdvcytccft.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

            bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null; onStop unregisters and nulls them,
        // so every start registers each once.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");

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
            IntentFilter intentFilter =
                    new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services and unregisters the receivers, then drops cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio289692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarted = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }


    /**
     * Publishes the on-screen playlist through the manager's setCurrentPlaylist, then asks the
     * manager service to write it to PLAYLIST_FILENAME; its PLAYLIST_SAVED reply needs no
     * reaction.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.SAVE",
                null,
                this,
                Audio289692_PlaylistManager.class);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio289692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingNonConfigurationInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False for a null url or one equal to the value the metadata error callback last stored.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used for live streams. Clears the task fields, then on the main thread replaces the progress
     * dialog with the track info dialog. Real metadata adds the current song below the track title
     * and builds the status block from online state, listener counts and bitrate; empty metadata
     * leaves title and description only. Artist, album and year are blanked, so those rows stay
     * hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                    // Compared by reference with what TrackMetadata.empty() returns.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Lines are joined with the platform line separator; the current song
                        // follows the track title after a blank line.
                        String s = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + s + s + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                s +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                s +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                s +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                s +
                                getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Cancelled and dropped in onStop before the services are unbound.
     */
    private CacheRefreshTask cacheRefreshTask;
}
