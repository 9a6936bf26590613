/*
 * Drives one audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and obtains its playlist from the
 * Audio289682_PlaylistManager service. Actions go out as intents and results come back as
 * broadcasts. Load, expand and save requests are answered through PlaylistManagerReceiver, and
 * playback state, position, title and errors arrive through AudioServiceReceiver, which updates
 * the seek bar, play/pause buttons and title. A track's context menu can set it as ringtone,
 * notification or alarm sound through a chain of write-settings check, storage permission and
 * SetRingtoneService. The same menu can also share the track, show track info dialogs or manage
 * its cache entry. Shuffle and repeat modes persist in SharedPreferences. onStart binds the
 * services and registers receivers, and onStop undoes both, so audioService stays null until the
 * connection callback runs and most handlers check it first.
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

import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the PlaylistAdapter's
 * row-click and context-menu listener, so all user input on this screen arrives through onClick,
 * onItemClick and onContextItemSelected.
 */
public class Audio289682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance because it is static; only isParentReachable uses it, asking
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour reported by onToolbarSwatchReady, painted onto the music controls bar when
     * it is not -1.
     */
    private int toolbarColor;
    private static boolean firstRun = true;
    /**
     * Starts at -1 as a "not looked up" marker; onCreate fills it once from AppNameHelper, and the
     * share paths pass it back to get the app name as fallback text.
     */
    int appNameResId = -1;
    /**
     * Context-menu group id (1 ringtone, 2 notification, 3 alarm) carried across the asynchronous
     * settings screen and permission dialog; -1 means nothing is pending, and every outcome path
     * resets it to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Despite its name this carries the playlist position of the chosen track, not a sound type:
     * onContextItemSelected passes the position as the second argument, and setAsSound receives it
     * as its position.
     */
    private int pendingSoundType = -1;
    /**
     * Last text given to setTrackTitle; it survives configuration changes through instance state
     * and is compared with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only by playbackConnection once binding completes and cleared in onDestroy; every use
     * checks for null because clicks and broadcasts can arrive before the connection exists.
     */
    private AudioService audioService;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the existing
     * toast.
     */
    private Toast toast = null;
    /**
     * Fallback colour kept when the toolbar theme attribute cannot be resolved; applyThemeColors
     * overwrites it, and inactiveColor starts from it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Together with serviceBinding, stops onStart from binding twice and lets onStop unbind even
     * when the connection callback has not fired yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries that onCreateItemContextMenu adds and the
     * matching branches in onContextItemSelected, so changing one flag changes both places.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Background pass that brings the cache service's per-item state in line with reality: it
     * drops "downloaded" marks whose file is gone, starts queued downloads, and copies the
     * service's playing, streaming or paused state onto the current track. doInBackground returns
     * a Boolean that is true when any entry changed, and onPostExecute then redraws the list. All
     * state is read through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio289682 activity;
        @Override
        protected final Object doInBackground(Object[] params) {

            // Set to true by any call that alters a cache entry, so the list is redrawn only when
            // something visible may differ.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both network flags are read once per run, so a change in connectivity during the
                // loop is not seen until the next run.
                boolean hasNetwork = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    // When another playlist is playing, current becomes an empty item, so isSameAs
                    // matches no row and no row is marked as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop's cancel(true) end a long
                    // playlist scan early.
                    for (int playlistPosition = 0; playlistPosition < total && !isCancelled(); playlistPosition++) {

                        AudioItem item = activity.playlist.getItem(playlistPosition);
                        if (item != null) {

                            String remoteUri = item.uri;
                            boolean isCurrent = (item.isSameAs(current));
                            boolean isCached = activity.audioCacheService.hasItem(remoteUri);
                            if (isCached) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(remoteUri);
                                if (cacheItem.downloaded) {

                                    // A downloaded entry stays marked only when caching is
                                    // allowed, the URI is non-empty and the cached file exists;
                                    // for example, with the file deleted, or with hasNetwork false
                                    // even though the file exists, setDownloaded(uri, false)
                                    // clears the mark.
                                    boolean playable = (hasNetwork && activity.audioCacheService != null && remoteUri != null && remoteUri.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(remoteUri)).exists());
                                    if (!playable) {

                                        activity.audioCacheService.setDownloaded(remoteUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while auto-download is
                                // allowed; live streams and items that are not downloadable stay
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {

                                    // A row left in PLAYING or STREAMING that is no longer the
                                    // service's current track is reset to STOPPED, so at most the
                                    // current track shows as active.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {

                                        if (!(isCurrentPlaylist && isCurrent)) {

                                            activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state is then copied from the service: streaming
                            // or playing while it plays, PAUSED when paused; a stopped current
                            // track keeps whatever state the earlier steps left.
                            if (isCurrentPlaylist && isCurrent) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {

                                        activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {

                                    if (activity.audioService.isPaused()) {

                                        activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // Without a bound audio service there is no current track, so only the
                    // downloaded-file check runs.
                    int total = activity.playlist.size();
                    for (int playlistPosition = 0; playlistPosition < total && !isCancelled(); playlistPosition++) {

                        AudioItem item = activity.playlist.getItem(playlistPosition);
                        if (item != null) {

                            String remoteUri = item.uri;
                            boolean isCached = activity.audioCacheService.hasItem(remoteUri);
                            if (isCached) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(remoteUri);
                                if (cacheItem.downloaded) {

                                    boolean playable = (hasNetwork && activity.audioCacheService != null && remoteUri != null && remoteUri.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(remoteUri)).exists());
                                    if (!playable) {

                                        activity.audioCacheService.setDownloaded(remoteUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {

                if (activity.playlist != null) {

                    final AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it
            // again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {

            final Boolean changed = (Boolean) param;
            // Skips the redraw after cancellation or when nothing changed, avoiding a needless
            // notifyDataSetChanged.
            if (!isCancelled() && changed) {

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
     * Builds the analytics event name "audio_event" by lower-casing "Audio" and appending the
     * suffix.
     */
    private static String eventName() {

        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase()).append("_event");
        return sb.toString();
    }

    /**
     * Builds the share text for one track inside R.string.listening_to. With a title, the album,
     * artist and year that are present follow in parentheses, comma separated, and a remote item
     * adds a space and its URI. For example, title "Song", album "A", no artist, year "1999" gives
     * "Song (A, 1999)". Without a title only the URI is used, or "" when that is empty too.
     */
    private String describeItem(AudioItem item) {

        String s = "";
        if (item != null) {

            s = item.title;
            if (s != null && s.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {

                    s += " (";
                    if (hasAlbum) {

                        s += album;
                        if (hasArtist) {

                            s += ", " + artist;
                        }
                        if (hasYear) {

                            s += ", " + year;
                        }
                    } else {

                        if (hasArtist) {

                            s += artist;
                            if (hasYear) {

                                s += ", " + year;
                            }
                        } else {

                            if (hasYear) {

                                s += year;
                            }
                        }
                    }
                    s += ")";
                }
                if (item.isRemote()) {

                    if (s.length() > 0) {

                        s += " ";
                    }
                    s += item.uri;
                }
            } else {

                s = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {

                    s = item.uri;
                }
            }
        }
        // The result is the formatted listening_to string, so callers receive the template text
        // even when s is empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the set-as-sound chain, after the write-settings check. It records the
     * pending code and position, then either asks the user and requests WRITE_EXTERNAL_STORAGE,
     * or, when the permission is already held, calls setAsSound at once. A request result comes
     * back in onRequestPermissionsResult under the same code (1, 2 or 3).
     */
    private void requestStoragePermission(final int code, final int type) {

        pendingPermissionCode = code;
        pendingSoundType = type;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the request is delayed until the
            // user accepts the explanation dialog.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {

                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // showConfirmDialog wires the same listener to OK and Cancel, so which
                        // tells them apart: positive requests the permission with the stored code,
                        // and any other button clears the pending values.
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the field rather than the code parameter, so the request
                                // code is whatever is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Audio289682.this, permissions, pendingPermissionCode);
                            } break;
                            default: {

                                pendingPermissionCode = -1;
                                pendingSoundType = -1;
                            } break;
                        }
                    }
                };
                // Back press or tapping outside the dialog also abandons the request.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showConfirmDialog(message, ok, cancel);
            } else {

                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, code);
            }
        } else {

            // Maps the context-menu group to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Any other code sets nothing, but the pending values are still cleared.
            switch (code) {

                case 1: {

                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {

                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {

                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingPermissionCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * First step of the set-as-sound chain when the app may not modify system settings. After the
     * user confirms, it opens the system's write-settings screen for this package with request
     * code 50; onActivityResult then checks canWriteSettings again and continues with
     * requestStoragePermission, using the stored code and position.
     */
    private void requestWriteSettingsPermission(final int code, final int type) {

        pendingPermissionCode = code;
        pendingSoundType = type;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // toggle.
                        i.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(i, 50);
                    } break;
                    default: {

                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                    } break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingPermissionCode = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(message, ok, cancel);
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, passing maxAge in
     * milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * the receiver expand the playlist from resources instead. Callers pass 0 or 86400000 (24
     * hours).
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.action.LOAD", null,
                this, Audio289682_PlaylistManager.class);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289682_playlist.json");
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Blink effect for a paused track: each tick flips the current-time view between visible and
     * invisible. It is started when the player reports Paused and stopped, with the view forced
     * visible, on other states.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {

                if (titleVisible) {

                    currentTimeView.setVisibility(View.VISIBLE);
                } else {

                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after being applied and is not reset when the blinker stops, so a
                // restarted blink continues from the last phase.
                titleVisible = !titleVisible;
            }
        }
    });

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private boolean titleVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity; task callbacks post dialog work through
     * it so dialogs are changed from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured at creation time.
     */
    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * True while track-info dialog 2 is meant to be on screen; saved across configuration changes
     * and cleared by that dialog's OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description inside the track-info dialog, saved in onSaveInstanceState
     * and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 displays; showTrackInfo or TrackFileCallbacks fill
     * them before showDialog(2), and onPrepareDialog hides each section whose string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog can start the
     * right task, and saved as a Parcelable so a pending request survives rotation.
     */
    AudioItem gettingTrackInfo;
    /**
     * URI of the last stream whose metadata request failed with code -1 or -3; while it matches,
     * dialog 3 skips the network request. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist must be expanded by the manager service rather than built directly
     * from resource arrays; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next call to refreshPlaylistView or onServiceConnected starts track 0 and
     * clears it again.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared on pause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, valid only while needRefreshAction kept it in the options menu; null
     * otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Connection for AudioService. On connect it grabs the service from the binder and syncs the
     * seek bar and blink state. It then reconciles playlists: if the service already holds a
     * non-empty list equal in content to ours, this screen adopts the service's object. If the
     * service holds nothing, this screen hands its list over. Finally it honours pendingRefresh
     * and redraws the mode indicators from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is this app's ServiceBinder, whose serviceRef reference points back at
            // the running service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Restores the paused blink when the screen comes back while this screen's playlist is
            // paused in the service.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (titleBlinker != null) {

                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {

                    if (playlist.matches(serviceList)) {

                        // Switching to the service's own instance means later index, shuffle and
                        // state changes here act on the list the service is playing.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {

                    // An empty or missing service playlist is replaced by ours with auto-play off,
                    // so binding alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh) {

                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives results of a live-stream metadata request started by dialog 3: loaded metadata goes
     * to showTrackInfo for the target item, while errors are handled as described inside onError.
     */
    final class MetadataCallbacks implements MetadataTask.DownloadListener {

        private AudioItem target;
        public MetadataCallbacks(AudioItem item) { target = item; }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {

            showTrackInfo(target, metadata);
        }

        @Override
        public final void onError(final String html, final int code) {

            // Remember the stream so its metadata is not requested again; the task then delivers
            // TrackMetadata.empty(), which shows the item's own fields.
            if (code == -1 || code == -3)
                lastBadHtml = target.uri;
        }
    }

    /**
     * Receives tag data read from a file or asset for dialog 3. A null result falls back to
     * showTrackInfo with empty metadata, which shows the item's own title and description. A real
     * result is posted to the handler, which dismisses the progress dialog, fills the dialog
     * fields and shows dialog 2.
     */
    final class TrackFileCallbacks implements TrackInfoCallback {

        private AudioItem target;
        public TrackFileCallbacks(AudioItem item) { target = item; }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            if (info == null) {
                failure();
                return;
            }
            // Copied into finals so the posted Runnable can read them after this callback returns.
            final String title = info.title, album = info.album, artist = info.artist, year = info.year;

            // Clearing these before posting means a later cancel of the progress dialog finds no
            // task to cancel.
            trackInfoTask = null;
            gettingTrackInfo = null;
            if (handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        removeDialog(3);
                        // An empty tag title falls back to the playlist item's title, so the
                        // dialog never shows a blank title for a titled item.
                        trackInfoTitle = (title != null && title.length() > 0 ? title : target.title);
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        // File tracks have no stream statistics, so the stream section is emptied
                        // and hidden by onPrepareDialog.
                        trackInfoShoutcast = "";
                        trackInfoDescription = target.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        public final void failure() {

            showTrackInfo(target, TrackMetadata.empty());
        }
    }

    /**
     * True when html is non-null and differs from the last failed stream URI. For example, with
     * lastBadHtml "x", asking about "x" returns false and the dialog shows the item's fields
     * without a new request.
     */
    private boolean isNewBadHtml(String html) {

        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the service holds a playlist equal in content to this screen's. Many UI
     * updates use it so that a playlist started from another screen does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for AudioCacheService; on connect it points the service at this screen's cache
     * file, and on disconnect it clears the bound flag and cacheConnectionState.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects the cache file for this screen, so cache state is tracked per playlist
            // screen.
            audioCacheService.setCurrentCacheFile("Audio289682_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Reacts to AudioService broadcasts only while this screen's playlist is the one the service
     * is playing. State changes update buttons, seek bar, blink and title and then redraw the
     * list. Position changes move the seek bar, text changes replace the title and errors show
     * their message in the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                AudioService.PlaybackState state = null;
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {

                    final String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The extra must name a PlaybackState constant; Enum.valueOf throws for any
                    // other or null name.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {

                        // Stopped: the seek bar may have been nulled in onStop, so it is looked up
                        // again before being reset to 0:00. The play button returns, blinking
                        // stops with the time left visible, and the title is blanked unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {

                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {

                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {

                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
                        break;
                        // Preparing: the title comes from the service and the pause button
                        // appears, so the user can act while the track loads; progress restarts at
                        // 0:00.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {

                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {

                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        break;
                        // Playing: updateSeekBar re-reads duration and position and schedules
                        // progressUpdater, which keeps the bar moving every second.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {

                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;
                        // Paused: only the buttons and the blink change; the seek position stays
                        // where it was.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {

                                titleBlinker.start();
                            }
                        break;
                    }
                    if (state != null) {

                        // Redraws every row so the adapter can show which track is playing, paused
                        // or stopped.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {

                    if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {

                        if (seekBar != null) {

                            // Position arrives in the same units the seek bar max was set from, so
                            // it is applied directly and formatted for the time label.
                            final int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else {

                        if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                            String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                            // Empty text shows the no_track message. When the service is stopped
                            // and the title shows something other than no_track, the title is
                            // blanked instead of showing the stale text.
                            if (text == null || text.length() == 0) {

                                text = getString(R.string.no_track);
                            } else {

                                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                                        text = "";
                                    }
                                }
                            }
                            setTrackTitle(text);
                        } else {

                            if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {

                                // Track changes need no handling here
                            } else {

                                if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {

                                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                                    if (message != null) {

                                        setTrackTitle(message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
     * ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // No action is taken for this broadcast
            } else {

                if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {

                    // No action is taken for this broadcast
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionState;
    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the playlist, carry over
     * the saved modes, hand it to the service, redraw and update the indicators; LOADED also saves
     * it back. NOT_LOADED starts an expansion from resources. EXPANDED and ERROR_EXPANDING hide
     * the refresh spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // true when the service has no playlist or holds one matching the old list; it can
                // only become true while audioService is non-null, which keeps the setPlaylist
                // call below from running on null.
                boolean currentPlaylist = false;
                if (audioService != null) {

                    Playlist currentService = audioService.getPlaylist();
                    currentPlaylist = (currentService == null || currentService.matches(playlist));
                }
                // Modes are read from preferences before the list is replaced, because the loaded
                // list carries its own values and the user's saved choice must win.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static slot, so the list is read
                // here rather than from the broadcast.
                Playlist loaded = Audio289682_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading hands the manager the list with the current modes
                    // applied.
                    savePlaylist();
                    if (currentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // When the reloaded list is the paused one, the paused blink is restored.
                    if (audioService != null && (isPlayingCurrentPlaylist()) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (titleBlinker != null) {

                            titleBlinker.start();
                        }
                    }
                }
            } else {

                if ("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                    // No usable saved list, so the playlist is rebuilt from the resource arrays.
                    expandPlaylist();
                } else {

                    if ("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                        boolean currentPlaylist = false;
                        if (audioService != null) {

                            Playlist currentService = audioService.getPlaylist();
                            currentPlaylist = (currentService == null || currentService.matches(playlist));
                        }
                        RepeatMode repeatMode = getRepeatMode();
                        ShuffleMode shuffleMode = getShuffleMode();
                        Playlist expanded = Audio289682_PlaylistManager.getCurrentPlaylist();
                        if (expanded != null) {

                            playlist = expanded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyPlaylistToService(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (currentPlaylist) {

                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // Ends the spinner that expandPlaylist showed, whether or not a list came
                        // back.
                        hideRefreshAction();
                    } else {

                        if ("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {

                            if ("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.ERROR".equals(action)) {

                                String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                                if (statusName != null) {

                                    // The status extra must name a PlaylistStatus constant; only
                                    // ERROR_EXPANDING has an effect, hiding the spinner.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {

                                        case ERROR_EXPANDING: {

                                            hideRefreshAction();
                                        } break;
                                        default: break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void applyPlaylistToService(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist currentService = audioService.getPlaylist();
            if (currentService != null) {

                Playlist.reset();
                // When the service already holds the playlist field itself, index and state need
                // no remapping; only the playback state is copied below.
                if (!currentService.equals(playlist)) {

                    if (!currentService.matches(newPlaylist)) {

                        return;
                    }
                    // The service list's index is trusted only if its item is the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // identity, then by URI. For example, if the service's index 2 holds X but Y
                    // is playing, and Y sits at 5 in the new list, the current index becomes 5.
                    int currentIndex = currentService.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentService.getItem(currentIndex), audioService.getCurrentItem())) {

                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {

                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {

                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {

                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved in instance state
     * and can be shown once the view exists.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            trackTitleView.setText(title);
        }
    }

    /**
     * Draws the repeat button for a mode: OFF shows the plain repeat icon in the inactive colour,
     * ONE_TRACK the repeat-one icon in the active colour, ALL_TRACKS the plain icon in the active
     * colour; any other value is drawn like OFF.
     */
    private void updateRepeatIndicator(RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            switch (mode) {

                case OFF: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Shuffle button: SHUFFLE only recolours to the active colour and keeps the current drawable,
     * while SEQUENTIAL and any other value reset the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            switch (mode) {

                case SHUFFLE: {

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SEQUENTIAL: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and this screen's
     * playlist is the service's; otherwise play.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        final boolean active = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (active) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (active) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-syncs the seek bar with the service. It is enabled only for this screen's playlist: max
     * becomes the duration, a position of -1 is shown as 0:00, and while playing progressUpdater
     * is scheduled one second later. A listener is attached that seeks only on user drags, and the
     * play/pause buttons are updated from the service.
     */
    private void updateSeekBar() {

        // Looked up on every call because onStop nulls the cached seek bar and the controls may be
        // re-inflated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean active = (audioService != null && isPlayingCurrentPlaylist());
            if (active) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the title view has not been looked up yet,
                    // which is the state after playTrack or onStop clear it.
                    if (trackTitleView == null) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Ignoring non-user changes keeps the updater's setProgress calls from
                        // feeding back into seekTo; drags on a playlist the service is not playing
                        // only move the label.
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                boolean playing = (audioService.isPlaying());
                updatePlayPauseButtons(playing);
            } else {

                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(final String text) {

        // Lazy lookup; the result is cached until onStop clears it.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {

            totalTimeView.setText(text);
        }
    }

    /**
     * Final step of the set-as-sound chain. It needs mounted external storage, a playlist, a valid
     * position and an item that is not a live stream; a ringtone also needs telephony. It then
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each failed condition shows its own long toast.
     */
    private void setAsSound(final int position, final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(Audio289682.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {

                        // Short-circuit: notification and alarm sounds skip the telephony check,
                        // so they can be set on devices without a phone radio.
                        boolean hasPhoneService = (type != RingtoneManager.TYPE_RINGTONE || hasPhoneService());
                        if (hasPhoneService) {

                            Intent intent = new Intent(Audio289682.this, SetRingtoneService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {

                            Toast.makeText(Audio289682.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {

                    Toast.makeText(Audio289682.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Audio289682.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(Audio289682.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the seek bar and time label moving: each run reads the service position and reposts
     * itself after 1000 ms while the service is still playing. The loop ends when playback stops,
     * the service is gone or onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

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
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies a shuffle mode to this screen's list and to the service's list. Choosing SHUFFLE
     * reshuffles our list, and the service's list is shuffled too unless it already has the same
     * order as ours. The mode is stored as PLAYLIST_MODE and the indicator redrawn, with a toast
     * when text is given.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService == null ? null : audioService.getPlaylist());
        if (serviceList != null) {

            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {

                boolean match = (playlist == null ? false : serviceList.hasSameOrder(playlist));
                if (!match) {

                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards reads the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Empty or null messages are dropped; otherwise the one cached Toast gets the new text and is
     * shown again.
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
     * Pushes a repeat mode to the service, this screen's list and the indicator, and stores it as
     * REPEAT_MODE so getRepeatMode and the options menu reflect it.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {

        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) {

            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Preferences are the source of truth, with OFF when nothing is stored. valueOf either returns
     * a constant or throws on an unknown stored name, so the fallbacks to the playlist, the
     * service and OFF apply only when getSharedPreferences gives null.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (settings != null) {

            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;
            } else {

                if (audioService != null) {

                    mode = audioService.getRepeatMode();
                } else {

                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the stored
     * default and final fallback.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (settings != null) {

            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {

            if (playlist != null) {

                mode = playlist.shuffleMode;
            } else {

                if (audioService != null) {

                    mode = audioService.getShuffleMode();
                } else {

                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Shows a message with OK and Cancel, where both buttons call onOk and callers tell them apart
     * by the which argument; back or outside taps call onCancel. With null listeners, as for the
     * no-information message, the buttons just close the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOk, final DialogInterface.OnCancelListener onCancel) {

        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel);
        Dialog alert = b.create();
        alert.show();
    }

    /**
     * Starts the track at position through the service. It marks the row current in our list,
     * reads the item from the adapter and, only with a connected service, hands over the list and
     * sends the play action with TRACK_INDEX. Without a service only the current index moves.
     */
    private void playTrack(int position) {

        if (playlist != null) playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
                startService(intent);
                // Forgetting the title view makes the next updateSeekBar reload the title from the
                // service's now-playing text.
                trackTitleView = null;
                // Binding again is needed only when not bound; otherwise the seek bar is refreshed
                // at once.
                if (!serviceBound) {

                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {

                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Fills dialog 2 for a stream or for a failed file read and shows it. Work is posted to the
     * handler: the progress dialog is removed and, for real metadata, the song title is appended
     * under the item title. The stream block lists online status, current and unique listeners,
     * peak and maximum listeners and bitrate, joined by line separators. Artist, album and year
     * are blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {

        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(3);
                    // Null metadata, or the object returned by TrackMetadata.empty(), shows just
                    // the item title and hides the stream section.
                    if (meta == null || meta == TrackMetadata.empty()) {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        String lineEndings = System.getProperty("line.separator");
                        String trackTitle = meta.getSongTitle();
                        // With a song title, the dialog title becomes item title, two line breaks,
                        // song title; for example "Radio" and "Song" give "Radio\n\nSong" on a
                        // system whose separator is "\n".
                        if (trackTitle.length() > 0) trackInfoTitle = item.title + lineEndings + lineEndings + trackTitle;
                        else trackInfoTitle = item.title;
                        trackInfoShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEndings + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineEndings + getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineEndings + getString(R.string.metadata_max_listeners, meta.maxListeners) + lineEndings + getString(R.string.metadata_bitrate, meta.bitrate);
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
     * Binds the playlist to the list. The adapter is created on first use with this activity as
     * context, row-click listener and context-menu listener, and later calls swap its playlist.
     * The scroll position saved as listIndex is restored, and pendingRefresh is honoured once.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289682);
                recyclerView.setAdapter(adapter);
            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {

                int firstVisibleTrack = savedState.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleTrack);
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; a playing service, or a paused one on this playlist, is
            // left alone.
            if (pendingRefresh && playlist != null && audioService != null) {

                boolean playingSamePlaylist = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isStopped()) {

                    playTrack(0);
                } else {

                    if (audioService.isPaused()) {

                        if (!playingSamePlaylist) {

                            playTrack(0);
                        }
                    }
                }
                pendingRefresh = false;
            }
        }
    }

    private boolean hasPhoneService() {

        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        boolean hasPhoneService = (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    /**
     * Shows the refresh spinner by expanding the action view; before the menu exists, the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any remembered request, so a later menu creation does not
     * show it again.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to write the playlist JSON file; the list is passed through the manager's
     * static slot before the service starts, so the service finds it when handling SAVE.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.action.SAVE", null,
                this, Audio289682_PlaylistManager.class);
        saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289682_playlist.json");
        Audio289682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private String getSoundTypeName(int type) {

        String name;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            // Only the three RingtoneManager types used here have names; any other value throws,
            // and the toasts in setAsSound rely on callers passing one of them.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Id 3 is an
     * indeterminate progress dialog shown while info loads. Its content is filled, and its task
     * started, in onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both clear showingTrackInfo, so a later
                                // configuration change does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog proxy = new ProgressDialog(this);
                dialog = proxy;
                proxy.setMessage(getString(R.string.getting_track_info));
                proxy.setIndeterminate(true);
                proxy.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog stops the running info task and removes
                        // the dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2, each field section (heading,
     * divider, text) is shown only when its string is non-empty: an empty artist hides the artist
     * block. For id 3, the info fetch for gettingTrackInfo starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {

                        // An empty title still shows the track_has_no_title text rather than a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null) {

                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {

                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {

                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (artistHeading != null) {

                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {

                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {

                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) {

                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {

                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {

                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (albumHeading != null) {

                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {

                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {

                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {

                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {

                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {

                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (yearHeading != null) {

                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {

                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {

                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeading != null) {

                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {

                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {

                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (shoutcastHeading != null) {

                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {

                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {

                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) {

                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {

                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {

                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // Scrolling is posted so it runs after the dialog lays out its
                                // text; an immediate scrollTo on unmeasured content could not
                                // reach the saved offset.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {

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
                        if (descriptionView != null) {

                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Live streams fetch stream metadata unless their URI is the remembered failure.
                // Assets are read through an AssetFileDescriptor, and other items through
                // FileInfoTask with the URI. Each path reports back through the callbacks, which
                // replace this progress dialog with dialog 2.
                AudioItem item = gettingTrackInfo;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {

                            gettingTrackInfo = item;
                            MetadataCallbacks callbacks = new MetadataCallbacks(item);
                            MetadataTask task = new MetadataTask(callbacks);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {

                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {

                        gettingTrackInfo = item;
                        TrackFileCallbacks callbacks = new TrackFileCallbacks(item);
                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            trackInfoTask = task;
                            try {

                                String assetPath = item.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder "music" and URI "a.mp3" give "music/a.mp3".
                                if (folderPath != null && !"".equals(folderPath)) {

                                    assetPath = folderPath + "/" + assetPath;
                                }
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {

                                // An asset that cannot be opened clears the pending request and
                                // shows the no-information message instead of dialog 2.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {

                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {

                                            showConfirmDialog(getString(R.string.no_information_available), null, null);
                                        }
                                    });
                                }
                            }
                        } else {

                            FileInfoTask task = new FileInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {

                    // Dialog 3 shown with no pending item, for example after a failed restore,
                    // reports that no information is available.
                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public final void run() {

                                showConfirmDialog(getString(R.string.no_information_available), null, null);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays via the manager service. A skeleton built by
     * PlaylistExpander carries the path, the current modes and the class name, and is handed over
     * through the static slot. The intent names the file, title, description and type arrays, the
     * JSON file name and a save-after flag. The reply is PLAYLIST_EXPANDED or ERROR, and the
     * spinner is shown until then.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289682_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio289682.this);
        expander.path = "Audio289682/playlist_772900_703316_289682";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio289682_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289682_track_files);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289682_track_titles);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289682_track_descriptions);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289682_track_types);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289682_playlist.json");
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and current index in this
     * activity's own preferences; refreshPlaylistView reads listIndex back. When no row is fully
     * visible, -1 becomes 0.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == -1) firstVisibleTrack = 0;
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {

                SharedPreferences.Editor stateEditor = savedState.edit();
                if (stateEditor != null) {

                    stateEditor.putInt("listIndex", firstVisibleTrack);
                    if (playlist != null) {

                        stateEditor.putString("playerState", playlist.playbackState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saving on pause ensures the list position survives even if the process is killed while
        // the screen is in the background.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Writes the dialog and status fields under the same keys onCreate reads back. The description
     * scroll offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        if (gettingTrackInfo != null) {

            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Before Android M apps may write system settings without asking, so only M and later call
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission: if access
     * is now granted and both pending values are set, the chain continues to the storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:
                if (canWriteSettings()) {

                    if (pendingPermissionCode != -1 && pendingSoundType != -1) requestStoragePermission(pendingPermissionCode, pendingSoundType);
                } else {

                    pendingPermissionCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    /**
     * After returning from another screen, an expandable playlist is refreshed from the manager's
     * last status. EXPANDED re-expands from resources, SAVED reloads the JSON with a 24-hour
     * maximum age, and any other status leaves the list as is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {

            AdHelper.refresh();
            PlaylistStatus status = Audio289682_PlaylistManager.readStatus(Audio289682.this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else {

                if (status == PlaylistStatus.SAVED) {

                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio289682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    /**
     * Dispatches context-menu choices: the group id selects the action and the item id carries the
     * track position, with -1 left to the superclass. Groups 1 to 3 set a sound and 4 shares.
     * Group 6 shows track info, and 11 and 12 start a download. Group 13 cancels one, 14 and 15
     * play, 16 pauses, 17 stops, 18 resets saved progress and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {

            int menuId = item.getGroupId();
            switch (menuId) {

                case 1:

                    if (ringtoneMenuEnabled) {

                        // A device that still needs write-settings access goes through the system
                        // settings screen first; otherwise the chain starts at the storage
                        // permission.
                        if (canWriteSettings()) {

                            requestStoragePermission(menuId, position);
                        } else {

                            requestWriteSettingsPermission(menuId, position);
                        }
                    }
                    break;
                case 2:

                    if (notificationMenuEnabled) {

                        if (canWriteSettings()) {

                            requestStoragePermission(menuId, position);
                        } else {

                            requestWriteSettingsPermission(menuId, position);
                        }
                    }
                    break;
                case 3:

                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {

                            requestStoragePermission(menuId, position);
                        } else {

                            requestWriteSettingsPermission(menuId, position);
                        }
                    }
                    break;
                case 4:

                    if (shareMenuEnabled) {

                        Intent i = null;
                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {

                                String text = describeItem(selectedItem);
                                // The formatted listening_to text is checked for emptiness here,
                                // and an empty one is replaced with the same template around the
                                // app name.
                                if (text.length() == 0) {

                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(Audio289682.this, appNameResId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {

                                Toast.makeText(Audio289682.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(Audio289682.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {

                            startActivity(i);
                        }
                    }
                    break;
                case 6: {

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            // Records the item and shows the progress dialog; onPrepareDialog(3)
                            // then starts the task that fills dialog 2.
                            gettingTrackInfo = selectedItem;
                            showDialog(3);
                        }
                    }
                } break;
                case 11:

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            // Downloads are offered only for downloadable items that are not live
                            // streams.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                                // Cases 11 and 12 differ only in the last download argument and in
                                // the AUTOPLAY extra of the fallback intent, true here and false
                                // in case 12. When the cache service is not bound, the request
                                // goes through startService instead.
                                if (audioCacheService != null) {

                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {

                                    Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                                if (audioCacheService != null) {

                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {

                                    Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: {

                    if (playlist != null && audioCacheService != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                } break;
                case 14: {

                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                } break;
                case 15: {

                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                } break;
                case 16: {

                    if (audioService != null && playlist != null) {

                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        boolean doPause = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (doPause) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio289682.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;
                case 17: {

                    if (audioService != null && playlist != null) {

                        boolean doStop = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (doStop) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio289682.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;
                case 18: {

                    if (audioService != null && playlist != null) {

                        boolean doRemove = false;
                        boolean serviceListModified = false;
                        // For the playing track the service also seeks to 0 so playback restarts
                        // from the start; for any other row only the cache's saved progress is
                        // reset, and only while the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist())) {

                            if (playlist.isCurrentIndex(position)) doRemove = true;
                        }
                        if (doRemove) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            serviceListModified = true;
                        } else {

                            if (audioCacheService != null) {

                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                serviceListModified = true;
                            }
                        }

                        // The list is redrawn so the reset progress shows in the row.
                        if (serviceListModified) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                case 19: {

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            if (audioCacheService != null) {

                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {

                                Intent removeIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                } break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {

            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: it inflates the controls stub, wires the buttons, sets up the
     * RecyclerView and restores dialog and status fields from saved state. It then chooses the
     * playlist source: nothing new while the manager is busy, a JSON load for an expandable
     * playlist, otherwise a list built directly from resource arrays. Volume, ads, rotation and
     * theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);
        setToolbarTitle(R.string.Audio289682_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) controlsStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) appNameResId = AppNameHelper.getAppNameResId(Audio289682.this);
        boolean trackInfoPending;
        if (state != null) {

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) state.getParcelable("GettingTrackInfo");
            // A restored pending fetch or an open dialog both count; for example, a rotation while
            // the progress dialog was up restores gettingTrackInfo, so trackInfoPending is true.
            trackInfoPending = (gettingTrackInfo != null ? true : showingTrackInfo);
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {

                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {

            trackInfoPending = false;
        }
        pendingRefresh = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        boolean managerBusy = Audio289682_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289682_track_types, R.array.Audio289682_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                long maxAge;
                // With a track-info dialog pending the load asks for a maximum age of 0, otherwise
                // 86400000 ms (24 hours).
                if (showingTrackInfo || trackInfoPending) {

                    maxAge = 0L;
                } else {

                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio289682.this);
                expander.path = "Audio289682/playlist_772900_703316_289682";
                Playlist.PlaylistExpander loaded = expander.withResources(Audio289682.this, R.array.Audio289682_track_files, R.array.Audio289682_track_titles, R.array.Audio289682_track_descriptions, R.array.Audio289682_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {

            // On a fresh start the expandable flag is computed here; after a restore the saved
            // value is kept. The spinner is shown only if an expansion is actually running.
            if (state == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289682_track_types, R.array.Audio289682_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio289682_PlaylistManager.isExpanding(this);
            if (expanding) {

                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's context menu with the group ids that onContextItemSelected dispatches on and
     * the row index as item id. Track info is offered only for a real item. Ringtone needs both
     * its flag and phone service, and the other entries follow their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks the radio entries matching the stored modes each time the menu opens: off or on for
     * shuffle, and off, single or all for repeat, with unknown repeat values showing off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {

            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {

            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                RepeatMode mode = getRepeatMode();
                int itemID;
                switch (mode) {

                    case OFF: itemID = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemID = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemID = R.id.repeat_mode_all; break;
                    default: itemID = R.id.repeat_mode_off; break;
                }
                MenuItem checkedItem = subMenu.findItem(itemID);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, forces the share item onto the action bar when sharing is enabled
     * and removes it otherwise. The refresh item is kept only when the playlist can be refreshed,
     * and a spinner request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {

            MenuItem proxy = menu.findItem(R.id.share);
            if (proxy != null) {

                proxy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (proxy != null) {

                    proxy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    proxy.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {

            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle items change the mode but leave handled false, so the
     * superclass also sees them. Repeat items act only with a playlist, refresh saves the list
     * position and re-expands, share builds text, and stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(Audio289682.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
                    handled = true;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {

                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;
            case R.id.refresh: {

                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.share: {

                // Share text comes from the service's now-playing text when it has a track and the
                // text is not no_track, with a remote item's URI appended. Otherwise it uses
                // describeItem for our current row, and an empty result becomes listening_to with
                // the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {

                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {

                    text = getString(R.string.listening_to, AppNameHelper.getAppName(Audio289682.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Colours the controls. With color -1, the active colour is the toolbar theme's text colour;
     * any other value is used as given. The inactive colour is derived from the active one through
     * the theme, and both keep their previous values when the theme attribute is missing.
     * Transport icons and time/title text take the active colour, and shuffle and repeat the
     * inactive one.
     */
    private void applyThemeColors(final int color) {

        if (color == -1) {
            int rid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            activeColor = (rid == 0 ? activeColor : ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rid)));
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int rid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        inactiveColor = (rid == 0 ? inactiveColor : ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, rid), activeColor));
        ImageView viewIcon = (ImageView) findViewById(R.id.play);
        if (viewIcon != null) {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        viewIcon = (ImageView) findViewById(R.id.pause);
        if (viewIcon != null) {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView viewText = (TextView) findViewById(R.id.track_title);
        if (viewText != null) {
            viewText.setTextColor(activeColor);
        }
        viewText = (TextView) findViewById(R.id.time_current);
        if (viewText != null) {
            viewText.setTextColor(activeColor);
        }
        viewIcon = (ImageView) findViewById(R.id.prev);
        if (viewIcon != null) {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        viewIcon = (ImageView) findViewById(R.id.next);
        if (viewIcon != null) {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        viewIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (viewIcon != null) {
            viewIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        viewIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewIcon != null) {
            viewIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        viewText = (TextView) findViewById(R.id.time_total);
        if (viewText != null) {
            viewText.setTextColor(activeColor);
        }
    }

    /**
     * Paints the controls bar with the toolbar background when one was found (bgColor not -1) and
     * uses the ripple colour as the active control colour; a ripple of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int rippleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(rippleColor);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Binds both services and registers the three receivers for this visible period. Receivers are
     * registered only while their field is null, and onStop nulls them, so each start registers
     * once. updateSeekBar runs here too, though the service may not be connected yet;
     * onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(Audio289682.this);
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard, matching the unconditional unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {

            final IntentFilter pif = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            pif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            pif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            pif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            pif.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, pif);
        }
        if (setRingtoneReceiver == null) {

            final IntentFilter srif = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            srif.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            srif.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, srif);
        }
        if (playlistManagerReceiver == null) {

            final IntentFilter mif = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mif.addAction("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mif.addAction("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mif.addAction("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mif.addAction("com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager.broadcast.ERROR");
            mif.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, mif);
        }
        updateSeekBar();
    }

    /**
     * Completes the storage-permission step: a grant for code 1, 2 or 3 sets the stored position
     * as ringtone, notification or alarm sound. A denial does nothing, and the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services and unregisters the receivers. Cached title and
     * seek-bar views are dropped so the next updates look them up again, and the spinner is
     * hidden.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (playlistExpandable) {

            final boolean saving = Audio289682_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {

                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {

            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the blink, cancels any running info task and drops the service reference, so late
     * callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play sends this playlist and its current index, or 0 without a
     * list, to the service. Prev and next go to the service only when it is playing this screen's
     * list; otherwise they just move our own selection and redraw. Shuffle toggles, and repeat
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio289682.this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {

                    if (audioService != null) {

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio289682.this, audioService.getClass());
                        startService(intent);
                    }
                } else {

                    if (id == R.id.stop) {

                        if (audioService != null) {

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio289682.this, audioService.getClass());
                            startService(intent);
                        }
                    } else {

                        if (id == R.id.prev) {

                            if (isPlayingCurrentPlaylist()) {

                                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio289682.this, audioService.getClass());
                                startService(intent);
                            } else {

                                if (playlist != null) {

                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {

                                        adapter.notifyDataSetChanged();
                                    }
                                } else {

                                    Toast.makeText(Audio289682.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {

                            if (id == R.id.next) {

                                if (isPlayingCurrentPlaylist()) {

                                    Intent intent = new Intent(audioService.getNextAction(), null, Audio289682.this, audioService.getClass());
                                    startService(intent);
                                } else {

                                    if (playlist != null) {

                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {

                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {

                                        Toast.makeText(Audio289682.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {

                                if (id == R.id.indicator_shuffle) {

                                    ShuffleMode mode = getShuffleMode();
                                    if (mode == ShuffleMode.SEQUENTIAL) {

                                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {

                                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {

                                    if (id == R.id.indicator_repeat) {

                                        RepeatMode mode = getRepeatMode();
                                        switch (mode) {

                                            case OFF: {

                                                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            } break;
                                            case ONE_TRACK: {

                                                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            } break;
                                            case ALL_TRACKS: {

                                                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            } break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {

        if (position >= 0) {

            Audio289682.this.playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

}
