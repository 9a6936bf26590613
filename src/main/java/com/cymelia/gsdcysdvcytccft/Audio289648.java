/*
 * Runs a music player screen: a RecyclerView lists the tracks of a playlist, with play, pause,
 * previous, next, shuffle, repeat and seek controls below it. Playback is handed to a bound
 * AudioService, and a bound AudioCacheService tracks downloaded copies. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio289648_PlaylistManager, which
 * answers through broadcasts that PlaylistManagerReceiver turns into a new playlist and adapter.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service state and broadcasts reach the screen only between those two calls.
 * Shuffle and repeat modes are kept in a shared preferences file that the getters read first, and
 * context-menu actions set ringtones, fetch track info into managed dialogs 2 and 3, share, or
 * manage cached files.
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
 * The activity is its own click listener for every control button and its own item-click and
 * context-menu listener for the adapter, which is why refreshAdapter passes "this" three times
 * when it builds the PlaylistAdapter.
 */
public class Audio289648 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Media cache service
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and dropped in onStop, so a run cannot outlive the stop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped to null when the cache service disconnects, so nothing keeps a session from a
     * service that is gone.
     */
    private CacheLoader cacheSession;
    /**
     * True from the cache connection callback until a disconnect or onStop.
     */
    private boolean cacheBound;

    // Playlist service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of these receivers is null whenever it is not registered: onStart creates and registers
     * one only while its field is null, and onStop unregisters it and nulls the field, which keeps
     * each registration paired with exactly one unregistration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the binding connects and cleared only in onDestroy, so it can still point at the
     * service after a disconnect; nearly every method null-checks it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound means connected; serviceBinding means bindService has been called, possibly
     * still pending. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind request still in flight at stop time is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService when the bind from onStart or playTrack completes and lines the
     * activity's playlist up with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the running
            // AudioService; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar cannot show anything useful before the service exists, so it is
            // refreshed as soon as the reference is set.
            updateProgressBar();
            // Blink the current time while paused
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Decides whose playlist wins. A service with no tracks takes the activity's playlist;
            // a service already holding a matching playlist keeps it, and the activity adopts that
            // object so its current index and state come from the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If service has no current playlist, set it
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and auto-play off hand the playlist over without starting
                    // playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Update activity's playlist to match service playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Update adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Start the first track if requested on load
                if (scrollOnLoad) {
                    playTrack(0);
                    scrollOnLoad = false;
                }
            }
            // Icons are refreshed from the preference-backed getters so they reflect the saved
            // mode rather than whatever the service's playlist held.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            // Only the flag is cleared; the audioService field keeps its old value until
            // onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // The same ServiceBinder pattern as the audio connection yields the cache service
            // instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file name before anything
            // queries it.
            cacheService.setCurrentCacheFile("Audio289648_cache.dat");
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            cacheBound = false;
            // The session belongs to the service that just went away, so it is discarded with it.
            cacheSession = null;
        }
    };

    // Update UI task
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background task that reconciles every playlist entry's cache record with the disk, the
         * network policy and the audio service's current track. The caller must set this field
         * before execute, because doInBackground dereferences it at once.
         */
        Audio289648 activity;

        @Override
        protected Object doInBackground( final Object... args ) {
            // Set whenever any cache record is changed, so onPostExecute redraws the list only
            // when something visible could differ.
            boolean needRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network policy is read once per run, so a policy change during the loop is seen
                // only by the next run.
                boolean keepFiles = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the service plays this exact playlist is its current item
                    // meaningful here; otherwise the placeholder from AudioItem.empty() is
                    // compared, and every later use of isCurrent is also gated by this flag.
                    final boolean thisAudioCachePlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (thisAudioCachePlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each track so that cancel(true) from onStop ends the loop
                        // early; a cancelled task then gets onCancelled instead of onPostExecute,
                        // so the partial result is never applied.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is demoted when caching is no longer
                                // allowed or its file has vanished from disk, for example after
                                // the user cleared storage; hasCachedFile checks the file's
                                // existence.
                                if (cacheItem.downloaded) {
                                    if (!keepFiles || !activity.hasCachedFile(uri)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the network allows
                                // it, and only for items that are downloadable and not live
                                // streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisAudioCachePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: streaming while
                            // playing a stream, playing otherwise, paused when paused. A stopped
                            // service leaves the record as it was.
                            if (thisAudioCachePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check for cached files that are no longer kept
                    final int count = activity.playlist.size();
                    // Without an audio service no playback state can be compared, so only the
                    // downloaded flags are reconciled.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!keepFiles || !activity.hasCachedFile(uri)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed so the untyped AsyncTask can hand the flag to onPostExecute.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected void onPostExecute( Object result ) {
            // Redraws the whole list only when the run changed a record, was not cancelled, and
            // the list view still exists.
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Animation
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh entry in the options menu; startProgressWhenReady
     * records a refresh animation requested before that menu item existed. Both are saved in the
     * instance state so they survive a rotation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from resource arrays; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track is played once the playlist and service are both ready;
     * refreshAdapter and the audio connection each clear it after acting.
     */
    private boolean scrollOnLoad;
    /**
     * Phase of the blink: each tick shows the time when this is true and hides it when false, then
     * flips it. Starting from false, the first tick hides the time, the second shows it, and so
     * on.
     */
    private boolean blinkShowing = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * the dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the current-time text while playback is paused. The timer is started on Paused
     * states and stopped on Preparing, Playing, Stopped and in onDestroy; every stop from a
     * broadcast also forces the text back to VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle current time visibility
            if (currentTimeView != null) {
                if (blinkShowing) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShowing = !blinkShowing;
            }
        }
    });

    // Layout
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row when saving and to scroll back to it when the
     * adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    // Menu
    private MenuItem refreshItem;

    // Track info
    int appNameResId = -1;
    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or cancel; saved across
     * rotation so onPrepareDialog refills the recreated dialog.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's text; reset to 0 for each new track so a fresh dialog
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Holds the uri of the last live stream whose metadata request failed with code -1 or -3;
     * isNewHtml compares against it, so the same uri is not fetched again until another one fails.
     * volatile makes a write from the metadata listener visible to other threads.
     */
    volatile String lastBad7Html;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) starts the fetch,
     * cleared when results arrive or the fetch is cancelled, and saved as a parcelable so a
     * rotation mid-fetch can restart it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These strings fill the rows of the info dialog; an empty or null value hides its row. They
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Context menu
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_MEDIA = 11;
    private static final int CONTEXT_MENU_GROUP_STREAM_MEDIA = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_SELECT_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;
    /**
     * Carry the chosen sound action and track position across the asynchronous permission prompt
     * or system settings screen; -1 means nothing is pending, and every cancel, denial or
     * completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * All true here; each gates its context-menu entry both when the menu is built and when an
     * item is selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    // Audio views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use and cached. trackTitleView is also nulled in
     * playTrack and onStop, which is what makes updateProgressBar rewrite the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Audio
    private int controlsColor;
    /**
     * Starting tints, replaced by applyColors during onCreate and again when the toolbar swatch is
     * ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The activity's playlist; it can be replaced by the service's own object when they match, or
     * by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across rotation and compared against the no-track string by the receiver.
     */
    private String statusText;
    /**
     * Read from podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    /**
     * Builds a share line from the item's tags, then wraps it in the listening_to string. A title
     * with artist "Band", no album and year "1999" gives "Intro (Band, 1999)"; a remote item adds
     * a space and its uri; an item with no title uses its uri alone; a null item formats an empty
     * string.
     */
    private String getListeningText( AudioItem item ) {
        StringBuilder result = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result.append(title);
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part is written only when at least one tag exists, and commas
                // are placed only between tags that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    result.append(" (");
                    if (hasArtist) {
                        result.append(artist);
                        if (hasAlbum) {
                            result.append(", ").append(album);
                        }
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        result.append(album);
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        result.append(year);
                    }
                    result.append(")");
                }
                // The title was appended above, so the length check always finds text here and a
                // space separates it from the uri.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(item.uri);
                }
            } else {
                // No title listed
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    String fileName = item.uri;
                    result.append(fileName);
                }
            }
        }
        String resultString = getString(R.string.listening_to, result.toString());
        return resultString;
    }

    /**
     * Before API level 23 no runtime check exists for changing system settings, so it counts as
     * allowed; from level 23 the per-app setting decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. With the permission already
     * held the sound is applied at once and the pending values are cleared. Without it, the system
     * prompt is requested (after an explanation dialog when Android asks for one), and the result
     * returns asynchronously to onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setSoundWithPermission( int requestCode, int contextItemId ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextItemId;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested if the user agrees
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // OK starts the system prompt with the stored request code; Cancel, or any
                        // other button, abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio289648.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the explanation with Back also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                // Permission request is asynchronous; result handled in onRequestPermissionsResult().
            }
        } else {
            // Have the necessary permissions; write the settings to the selected item
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setSoundForTrack(contextItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    setSoundForTrack(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    setSoundForTrack(contextItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound when the app may not modify system settings. The user is sent
     * to the system write-settings screen; its return arrives in onActivityResult with request
     * code 50, which re-checks the setting and continues with setSoundWithPermission using the
     * stored pending values.
     */
    private void setSoundWithWriteSettings( int requestCode, final int contextItemId ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextItemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining leaves no pending request, so onActivityResult will not act on
                        // it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * allowed age in milliseconds. PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED
     * and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist( long maxAge ) {
        // Load playlist
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.LOAD", null,
            this, Audio289648_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            "Audio289648_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the track-info flow, called from the metadata, asset or file task callbacks.
     * It forgets the task and pending item at once, then on the main thread removes progress
     * dialog 3, fills the dialog fields and shows dialog 2.
     */
    private void showTrackInfo( final AudioItem item, final TrackMetadata metadata , final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Missing metadata (null, or the shared empty instance compared by identity)
                    // shows just the item's title, and an empty server block hides that row.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        // A current song title is placed after a blank line, so "Station" with
                        // song "Tune" shows as "Station", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Server block: online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + line
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners)
                            + line
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + line
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + line
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // A new track's description starts scrolled to the top, unlike a restored
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shuffle on only changes the tint to the active color; sequential also resets the drawable
     * and uses the inactive tint. A missing view means nothing is drawn.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it when turned on, then to the
     * service's playlist, then updates the icon, saves the mode and shows the optional toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage ) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from the activity's
            // just-shuffled playlist, or when the activity has no playlist, so a playlist already
            // in the same order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already holds this playlist
                boolean shuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = true;
                    }
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save change to preferences
        SharedPreferences options =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft." + "AudioActivity", Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Each mode picks its own drawable: repeat-one with the active tint, repeat with the active
     * tint, or repeat with the inactive tint for OFF.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode ) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the activity's playlist, updates the icon, saves
     * REPEAT_MODE and shows the optional toast; a null service or playlist is skipped.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save change to preferences
        SharedPreferences options =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft." + "AudioActivity", Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; Back or an
     * outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Returns the string "audio_event"; callers do not use the result.
     */
    private static String logAudioEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Writes the first fully visible row (0 when none is, e.g. an empty list), plus the playlist's
     * playback state name and current index, into this activity's private preferences. Nothing is
     * written before the layout manager exists. refreshAdapter reads listIndex back to restore the
     * scroll position.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = 0;
            int firstCompleteVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteVisible != RecyclerView.NO_POSITION) {
                position = firstCompleteVisible;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Selects the track, hands the whole playlist to the service and starts it at trackIndex via
     * an explicit play intent. Without a service or adapter item only the selection moves. Nulling
     * trackTitleView forces updateProgressBar to fetch the new title from the service.
     */
    private void playTrack( final int trackIndex ) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If service is not bound already, bind now
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressBar();
            }
        }
    }

    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
     */
    private void showToast( String message ) {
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
     * True for any non-null uri other than the last one whose metadata failed; null returns false.
     */
    private boolean isNewHtml( String html ) {
        boolean isNewHtml = false;
        if (html != null) {
            if (!html.equals(lastBad7Html)) {
                isNewHtml = true;
            }
        }
        return isNewHtml;
    }

    // True if the cached file for the uri exists on disk
    private boolean hasCachedFile( String uri ) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Looks the view up on first use, then reuses it; a missing view silently drops the text.
     */
    private void setTotalTimeText( String text ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText( String text ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause only while playing this screen's own playlist; otherwise play is shown. For
     * example, when the service is playing a different playlist, the play button is shown here
     * even though isPlaying is true.
     */
    private void updatePlayControls( boolean isPlaying ) {
        final boolean hideStartButtons = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideStartButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideStartButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives in the
     * instance state and in the receiver's comparisons.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The refresh menu item may not be created yet, for example during onCreate; the flag then
     * defers the animation until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. A skeleton playlist with path, modes
     * and class name is stored in the manager's static current playlist before the EXPAND intent
     * starts the service, and the intent carries the ids of the files, titles, descriptions and
     * types arrays plus a save-afterwards flag. PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, stops the animation started here.
     */
    private void expandPlaylist() {
        // Launch playlist load service
        Intent intent =
            new Intent("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio289648_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289648/playlist_772900_703316_289648";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio289648_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio289648_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio289648_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio289648_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio289648_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            "Audio289648_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, so the list
     * keeps its adapter across reloads. It then scrolls to the saved row and serves any pending
     * request to play the first track.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289648);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter savedAdapter = (PlaylistAdapter) adapter;
                if (savedAdapter != null) {
                    savedAdapter.setPlaylist(playlist);
                }
            }
            // Scroll to last list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Handle requests to start the first track when list is loaded
            if (scrollOnLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this starts track 0 when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this same
                // playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                scrollOnLoad = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when nothing is
     * stored; the stored value is an enum name written by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Try preference
        SharedPreferences options =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft." + "AudioActivity", Context.MODE_PRIVATE);
        if (options != null) {
            repeatMode =
                Playlist.RepeatMode
                    .valueOf(options.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If no preference, try current playlist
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
     * Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Try preference
        SharedPreferences options =
            getSharedPreferences("com.cymelia.gsdcysdvcytccft." + "AudioActivity", Context.MODE_PRIVATE);
        if (options != null) {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(options.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no preference, try current playlist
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
     * Gives the localized name of a sound type for error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName( int ringtoneType ) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Counts the device as a phone unless telephony reports PHONE_TYPE_NONE; a missing telephony
     * service also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean phoneDevice = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneDevice = false;
            }
        }
        return phoneDevice;
    }

    /**
     * True only with a bound service whose playlist matches the activity's. This gates seeking,
     * the play and pause buttons, previous and next routing, and all audio broadcast handling.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Hand the given playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist( Playlist newPlaylist ) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Scan for the item that is currently playing; if not found, check current item
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is set and still points at
                    // the item the service is playing; after a shuffle it may not, so the item is
                    // searched for instead.
                    if (newIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            // If not found, try to match on URI
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A failed search leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Switch playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //===============
    // Service
    //===============

    private void updateProgressBar() {
        // Re-reads the seek bar each time, because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only for this screen's own playlist; otherwise the bar is
            // disabled and none of the listeners or buttons are touched.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress, maximum and the time texts all use the service's position and
                    // duration values, and -1 from the service is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view reference was
                    // cleared (by playTrack or onStop); otherwise broadcasts keep it current.
                    if (trackTitleView == null) { // i.e., not already up to date
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentTime = audioService.getPosition();
                    int currentTimeSeconds;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeSeconds = currentTime;
                        setCurrentTimeText(TimeFormatter.format(currentTimeSeconds));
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
                    // Starts the once-per-second progress loop; the loop keeps itself going only
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) {
                    }

                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        // Only drags by the user seek, so the updater's own setProgress calls do
                        // not feed back into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and time text from the service position, then reschedules itself every 1000 ms
     * while playing. It stops on pause or stop, or once onStop clears seekBar or onDestroy clears
     * the service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    int currentTimeSeconds;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeSeconds = currentTime;
                        setCurrentTimeText(TimeFormatter.format(currentTimeSeconds));
                    } else {
                        seekBar.setProgress(currentTime);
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
     * Stores the playlist as the manager's current playlist before starting the SAVE intent, then
     * the service writes the playlist file; PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylistToFile() {
        // Launch playlist save service
        Intent intent =
            new Intent("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.SAVE", null, this,
                Audio289648_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            "Audio289648_playlist.json");
        Audio289648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //===============
    // PlaylistAdapter.ItemClickListener Override
    //===============

    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            logAudioEvent();
            getActivityTitleForAnalytics();
        }
    }

    //===============
    // PlaylistAdapter.ContextMenuListener Override
    //===============

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // Builds the long-press menu for one row: each entry carries its action as the group id
        // and the row position as the item id, which onContextItemSelected decodes. Nothing is
        // added for an invalid position, and the ringtone entry is offered only on devices with a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //===============
    // AndromoActivityAbstract Overrides
    //===============

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar and for analytics.
        return getString(R.string.Audio289648_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray =
            getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //===============
    // AndromoActivity Overrides
    //===============

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves what a recreated activity needs: the pending info request, the last failed stream uri,
     * the info dialog's fields and live scroll position, the refresh flags and the status text.
     * onCreate reads every key back.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the view only while the dialog is showing;
                // otherwise the last stored value is saved.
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

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        // Setup order matters: the controls are inflated and wired first, then the list, then the
        // playlist is loaded, because loading may create the adapter immediately through
        // refreshAdapter.
        super.onCreate(savedInstanceState);
        // Configure toolbar
        setToolbarTitle(R.string.Audio289648_activity_title);
        // Attach music controls viewstub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Wire up play controls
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
        // The list view is required here: it is dereferenced without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        // If instance has been saved, restore track info and refresh values
        boolean audioServiceStarted = false;
        // Restores the info dialog fields and refresh flags. A pending info request marks
        // audioServiceStarted, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                audioServiceStarted = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Load playlist or start playlist expansion task
        scrollOnLoad = false;
        // When no load is already running, an expandable playlist is loaded through the manager
        // with a maximum age of 86400000 ms (one day), or 0 while a track-info dialog or request
        // is being restored; a non-expandable one is built directly from the resource arrays and
        // shown at once.
        if (!Audio289648_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio289648_track_types,
                    R.array.Audio289648_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startLoadPlaylist((!showingTrackInfo && !audioServiceStarted ? 86400000L : 0L));
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio289648/playlist_772900_703316_289648";
                Playlist.PlaylistExpander trackBuilder =
                    builder.withResources(this, R.array.Audio289648_track_files,
                        R.array.Audio289648_track_titles,
                        R.array.Audio289648_track_descriptions,
                        R.array.Audio289648_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                // Use current thread to load adapter
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio289648_track_types,
                        R.array.Audio289648_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Set music stream to volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdLayout);
        // Remember starting orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }
        // Apply color overrides for theme
        applyColors(-1);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Read anew on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Start media playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            // Bind
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Audio service broadcasts for state, now-playing text, position, track change and errors;
        // they are received only while started, and the receiver ignores them unless this playlist
        // is playing.
        if (audioServiceReceiver == null) {
            // Create filters for broadcast receiver
            final IntentFilter filterStateChanged =
                new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filterStateChanged.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterStateChanged.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filterStateChanged.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filterStateChanged.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            // Create receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register receiver
                registerReceiver(audioServiceReceiver, filterStateChanged);
            }
        }
        // Register broadcast receiver for set ringtone status notifications
        if (ringtoneReceiver == null) {
            IntentFilter filterStateChanged =
                new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filterStateChanged.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filterStateChanged);
            }
        }
        // Register broadcast receiver for playlist manager
        if (playlistReceiver == null) {
            // Create filters for broadcast receiver
            final IntentFilter filterStateChanged =
                new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterStateChanged.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterStateChanged.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterStateChanged.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterStateChanged.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.ERROR");
            filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            // Create receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register receiver
                registerReceiver(playlistReceiver, filterStateChanged);
            }
        }
        // Update controls
        updateProgressBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Save list and player state
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {

        // Undoes everything onStart set up, in the opposite direction: playlist saved, sync task
        // cancelled, services unbound, receivers unregistered, views and animation cleared.
        super.onStop();
        // Save playlist to file if it is not being saved already
        if (playlistExpandable && !Audio289648_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // Cancel UI update task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind play service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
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
        // Clear view references
        trackTitleView = null;
        seekBar = null;
        // Stop any progress animation
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady( int whiteSwatchColor, int lightSwatchColor ) {
        // -1 means no white swatch, in which case the controls keep their background.
        if (whiteSwatchColor != -1) {
            controlsColor = whiteSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(lightSwatchColor);
    }

    /**
     * Sets activeColor to the given text color, or to the toolbar theme's text color when given
     * -1, and derives inactiveColor from it through the theme. Play, pause, previous, next, the
     * title and both time texts get the active color; the shuffle and repeat indicators start
     * inactive until their update methods re-tint them.
     */
    private void applyColors( int textColor ) {
        // Set main colors
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = textColor;
        }
        // Try to override
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Set PLAY and PAUSE button icon color
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Set text color for song name
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        // Set text color for current time
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        // Set PREVIOUS and NEXT button icon color
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Set SHUFFLE indicator icon color
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Set REPEAT indicator icon color
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Set text color for total time
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onRestart() {
        // For manager-backed playlists, restarting after a stop refreshes the ad and reloads
        // according to the manager's saved status: EXPANDED re-expands from the resources, SAVED
        // reloads the file with a one-day maximum age, any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            // Resume ad if needed
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio289648_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {

        // Stops the blink timer and any info fetch so their callbacks cannot touch the dying
        // activity, and drops the service reference so late calls find null.
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Cancel metadata download, if running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Written in onCreate from the display's rotation.
     */
    private int lastRotation = -1;

    //===============
    // AndromoActivity implementation
    //===============

    //-----------------------
    // Dialogs
    //-----------------------

    @Override
    protected Dialog onCreateDialog( int id ) {
        // Managed dialogs: each is created once per id and then re-prepared by onPrepareDialog
        // every time it is shown. removeDialog(3) discards the progress dialog so the next request
        // creates and prepares a fresh one, which restarts the fetch.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            // OK and cancel both end the dialog's showing state, so it is not
                            // restored after a rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs aborts the task, forgets the request and discards
                // the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {

        super.onPrepareDialog(id, dialog);
        // Fills the track-info view from the stored fields. Each of artist, album, year, server
        // info and description has a heading, a divider and a text view that are all shown when
        // its string is non-empty and all set GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // An empty title falls back to the no-title string rather than an empty
                        // row.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore scrolling on rotate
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
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start track info task
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // This is a live stream -- get its metadata
                    boolean isNewHtml = isNewHtml(item.uri);
                    if (isNewHtml) {
                        pendingTrackInfoItem = item;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError( String html, int code ) {
                                // Only error codes -1 and -3 record the uri; other failures leave
                                // it free to be fetched again.
                                if (code == -1 || code == -3)
                                    lastBad7Html = html;
                            }

                            @Override
                            public void onMetadataLoaded( TrackMetadata metadata ) {
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null); // Show previous results
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo( TrackInfo info ) {
                            showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String itemUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path, so folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                itemUri = folder + "/" + itemUri;
                            }
                            assetTask.execute(getAssets().openFd(itemUri));
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        pendingTrackInfoItem = null;
                    }
                });
            }
        }
    }
    //-----------------------
    // Options Menu
    //-----------------------

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar with its icon when enabled, and removed
        // otherwise.
        if (showShareMenu) {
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
        // Keeps a handle to the refresh item for the animation, and starts an animation that was
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Config shuffle mode menu
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                MenuItem item = shuffleModeSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set repeat mode menu
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                MenuItem item = repeatModeSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handled items set result to true; anything left false falls through to the base activity
        // below, which also happens for the shuffle items.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Cache current player state
                savePreferences();
                // Re-expand playlist file
                expandPlaylist();
                logAudioEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                String listeningText = "";
                // Share text comes from the service's now-playing text, ignoring the no-track
                // placeholder, plus the uri for remote items; without a service track it comes
                // from the playlist's selected item; if still empty, it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText =
                        getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(share);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false; // Allow menu to be checked
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false; // Allow menu to be checked
                break;
            }
            // Repeat entries act only when a playlist exists; otherwise the base activity handles
            // the selection.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
        }
        // If not handled above, handle base activity
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //-----------------------
    // Context Menu
    //-----------------------

    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        // Item ids are row positions and group ids are actions, as set by onCreateItemContextMenu.
        // NO_POSITION and unknown groups go to the base activity; every handled group returns
        // true.
        boolean result;
        int contextItemId = menuItem.getItemId();
        if (contextItemId != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(contextItemId);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            // Dialog 3's preparation starts the fetch for this pending item.
                            showDialog(3);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // With permission to write system settings the flow goes straight to the
                    // storage-permission step; otherwise it first sends the user to the settings
                    // screen. The notification and alarm cases below follow the same two steps.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, contextItemId);
                        } else {
                            setSoundWithWriteSettings(CONTEXT_MENU_GROUP_SET_RINGTONE, contextItemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, contextItemId);
                        } else {
                            setSoundWithWriteSettings(CONTEXT_MENU_GROUP_SET_NOTIFICATION, contextItemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_ALARM, contextItemId);
                        } else {
                            setSoundWithWriteSettings(CONTEXT_MENU_GROUP_SET_ALARM, contextItemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (showShareOption) {
                        Intent share = null;
                        if (playlist != null) {
                            item = playlist.getItem(contextItemId);
                            if (item != null) {
                                // Builds the share text for the chosen row rather than the playing
                                // track.
                                String listeningText = getListeningText(item);
                                if (listeningText.length() == 0) {
                                    listeningText =
                                        getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // With the cache service bound, the download is requested directly; otherwise a
                // DOWNLOAD intent starts the cache service with the uri and auto-play true. Live
                // streams and non-downloadable items are skipped.
                case CONTEXT_MENU_GROUP_CACHE_MEDIA:
                    if (playlist != null) {
                        item = playlist.getItem(contextItemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent =
                                    new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            logAudioEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as caching, but the fallback intent passes auto-play false.
                case CONTEXT_MENU_GROUP_STREAM_MEDIA:
                    if (playlist != null) {
                        item = playlist.getItem(contextItemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent =
                                    new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            item = playlist.getItem(contextItemId);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(contextItemId);
                    logAudioEvent();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PLAYLIST_PLAY:
                    playTrack(contextItemId);
                    logAudioEvent();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(contextItemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(contextItemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SELECT_TRACK:
                    // Rewinds a track: the current track of this playlist is sought to 0 in the
                    // service and its cached progress reset; any other row only has its cached
                    // progress reset, which needs a bound cache service. The list is redrawn when
                    // anything changed.
                    if (audioService != null && playlist != null) {
                        boolean redraw = false;
                        if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(contextItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(contextItemId), 0);
                            }
                            redraw = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextItemId), 0);
                            redraw = true;
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE:
                    // Deletes directly through the bound cache service, or starts it with a DELETE
                    // intent for the uri.
                    if (playlist != null) {
                        item = playlist.getItem(contextItemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent =
                                    new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes are the context-menu group ids. An empty result array means the prompt was
        // cancelled; a grant applies the sound to the stored pendingTrackIndex. The pending values
        // are cleared afterwards for every code, including ones passed to the base activity.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies a track as ringtone, notification or alarm through SetRingtoneService, sending the
     * item, the playlist folder and the type. It requires mounted external storage, a playlist and
     * a valid index; live streams are refused, and so are ringtones on devices without a phone,
     * each with an explanatory toast.
     */
    private void setSoundForTrack( int trackIndex, int ringtoneType ) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(Audio289648.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM",
                            item);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 50 is the request code used when opening the write-settings screen. If writing is now
        // allowed and a request is still pending, the flow continues to the storage-permission
        // step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //===============
    // View.OnClickListener implementation
    //===============

    @Override
    public void onClick( View view ) {

        // Play hands the playlist to the service and plays its selected index (0 without a
        // playlist). Previous and next go to the service only while it plays this playlist;
        // otherwise they just move the selection here and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    // Player type 0 matches the value used when binding in onStart.
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logAudioEvent();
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    //===============
    // BroadcastReceiver implementations
    //===============

    // Audio service result receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another screen's playback never moves these controls.
            String action = intent.getAction();
            // Handle known actions for the current playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // Preparing shows the new title and the pause button and resets the time;
                    // Stopped resets the time, shows play and blanks any real title; Playing
                    // restarts progress updates; Paused starts the blinking time. The list is
                    // redrawn after every state change.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayControls(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateProgressBar();
                            updatePlayControls(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Positions pushed by the service, e.g. after a seek, update the bar and
                        // text directly.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. While stopped, a real title is
                    // replaced by an empty one unless the status already shows the no-track
                    // string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the activity's
     * playlist, take the saved shuffle and repeat modes, are synced into the service and shown. A
     * missing saved playlist triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or one matching the old activity playlist, and false without a service.
                // So it is true only with a non-null service, which the later setPlaylist call
                // relies on.
                boolean samePlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289648_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use loaded playlist and set correct shuffle / repeat preferences
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update service playlist selections
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Apply current shuffle and repeat icons / states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Update the file (in case shuffle / repeat was applied)
                    savePlaylistToFile();
                    // Update service playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Force progress bar update
                    updateProgressBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean samePlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289648_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use loaded playlist and set correct shuffle / repeat preferences
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update service playlist selections
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Apply current shuffle and repeat icons / states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Update service playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop animation and indicate activity done
                stopRefreshAnimation();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, and a missing extra is ignored.
                String statusChars =
                    intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusChars != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(statusChars);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
