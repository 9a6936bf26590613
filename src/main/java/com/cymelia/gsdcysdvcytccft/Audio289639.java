/*
 * Runs an Android screen that lists audio tracks and drives their playback through a bound
 * AudioService, while a bound AudioCacheService keeps records of downloaded copies. The playlist
 * is either built straight from resource arrays or, when it needs expanding, obtained from a
 * playlist manager service that loads, expands or saves a JSON file and answers by broadcast. Each
 * path stores the list in the playlist field, hands it to the audio service and refreshes the list
 * adapter. Playback broadcasts flow back into the seek bar, time labels, title and play/pause
 * buttons. Services and receivers are attached in onStart and released in onStop, so
 * service-dependent code first checks for null.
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
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that initPlaylist passes to each PlaylistAdapter it creates.
 */
public class Audio289639 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static helper shared by every instance of this screen; only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last toolbar swatch color received in onToolbarSwatchReady. It becomes the background of the
     * music controls bar, and it keeps its default when the swatch arrives as -1.
     */
    private int accentColor;
    /**
     * Text last put into the track title label. It is kept apart from the view so that
     * onSaveInstanceState can store it and onCreate can restore it. The receivers also use it to
     * tell whether the label currently shows the no_track string.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set back to null only in onDestroy.
     * onServiceDisconnected leaves it in place, so methods test this field for null rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache binding connects. The download, delete and progress actions fall back
     * to sending intents to AudioCacheService when it is missing.
     */
    private AudioCacheService cacheService;
    /**
     * Each of the three receivers is created and registered in onStart only when its field is
     * null, and is unregistered and nulled in onStop. A started activity therefore holds at most
     * one registration of each.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass over the cache records; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Root view of the track information dialog, inflated when dialog 2 is first created.
     * onPrepareDialog fills its fields, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved with the instance state, set to 0 for
     * every newly fetched track, and applied in onPrepareDialog after the description text is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text shown in the info dialog. fillTrackInfo writes them,
     * onPrepareDialog renders them, and the instance state carries them across recreation, so a
     * rotated dialog reappears without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated activity can restart the fetch, and it is cleared once results
     * arrive or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the info dialog, kept so that the progress dialog's cancel and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value reported by the metadata task's onError for codes -1 and -3. A live stream whose uri
     * equals it skips the metadata fetch and gets a dialog with empty stream data. It is volatile,
     * so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist has entries that the playlist manager must expand. It
     * selects between loading through the manager and building the list in place in onCreate, and
     * it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and the service exist (onServiceConnected or
     * initPlaylist) starts playback from index 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set when the framework retains state for a configuration change, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists, and also when the
     * menu drops its refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. Its OK button and cancel clear it, and it is
     * saved so onCreate knows the dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Activity's current playlist. onServiceConnected may replace it with the service's playlist
     * when the two match. After that both refer to the same object, so changes made through either
     * are shared.
     */
    private Playlist playlist;
    private CacheLoader cacheHelper;
    /**
     * Views cached lazily through findViewById. onStop drops trackTitleView and seekBar so they
     * are looked up again. playIndex drops trackTitleView so that the next seek bar update
     * rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. Together these fields remember which sound was requested (1
     * ringtone, 2 notification, 3 alarm) and for which playlist index, across both the permission
     * dialog and the system settings screen. Every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by toast(), so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Active and inactive control colors. setControlColor replaces both from the toolbar theme in
     * onCreate, and again when the swatch is ready.
     */
    private int themeColor = -536870913;
    private int swatchColor = -536870913;
    /**
     * serviceBound becomes true on connection, while serviceBindRequested is set as soon as
     * bindService is called. Together they keep onStart from binding twice while a bind is in
     * flight, and let onStop unbind a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags switch the ringtone, notification, alarm and share entries of the context menu,
     * and shareMenuEnabled switches the toolbar share action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink cycle: the next blinker tick shows the label when this is true and hides
     * it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a looper argument, so it posts to the thread that constructed the activity.
     * The track info code uses it to run dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, which is fetched and cast so
            // its methods can be called directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and play/pause buttons now that the service can be
            // queried.
            updateSeekBar();
            isSeekLoggingEnabled();
            // A paused track from this screen's playlist resumes the blinking time label, as if
            // the Paused broadcast had just arrived.
            if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking(Audio289639.this);
            }
            // Hand the activity's playlist to the service, or adopt the service's copy of it
            if (playlist != null && audioService != null) {
                // A non-empty service playlist is adopted only when it matches the activity's. A
                // service busy with a different list is left untouched, and an empty or missing
                // one receives the activity's list.
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist != null && sPlaylist.size() != 0) {
                    if (playlist.matches(sPlaylist)) {
                        // From here the activity and the service share one Playlist object.
                        // refreshCacheState returns false, so autoplay is turned off.
                        playlist = sPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(refreshCacheState());
                        refreshCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Points the adapter at the adopted object, so row highlighting
                            // follows the service's current index.
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                } else {
                    // Example: a fresh service with an empty list receives this screen's playlist
                    // with start index 0 and autoplay off. Nothing plays until refreshPending or a
                    // user action asks for it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(refreshCacheState());
                }
                refreshCacheState();
                // Deferred request to start from the first track, honoured now that a service
                // exists to play it.
                if (refreshPending) {
                    playFirstTrack(Audio289639.this);
                    clearRefreshPending(Audio289639.this);
                }
            }
            // The shuffle and repeat icons are redrawn from the stored preferences.
            updateModeIndicators(Audio289639.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects this screen's cache file as soon as the service
     * is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is told which cache file holds this screen's records before any state is
            // refreshed.
            cacheService.setCurrentCacheFile("Audio289639_cache.dat");
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache helper, because the service it relied on has gone.
            clearCacheHelper(Audio289639.this);
            refreshCacheState();
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick alternates the label between visible and invisible. stopBlinking forces it
            // back to visible, so stopping never leaves the label hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it reports playing, moving the seek bar and the
     * current time label. It stops rescheduling itself as soon as playback is not running, and
     * updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the label shows 0:00 instead of
                    // a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reschedules one second later only while playing, so pausing ends the
                        // polling loop without an explicit cancel.
                        seekBar.postDelayed(Audio289639.this.seekBarUpdater, 1000L);
                    }
                } else {
                    isSeekLoggingEnabled();
                }
            }
        }
    };

    /**
     * The static helpers that follow let the anonymous and inner classes reach private members.
     * The clearing helpers return the value they stored.
     */
    static void playFirstTrack(Audio289639 audio) {
        audio.playIndex(0);
    }

    static boolean clearRefreshPending(Audio289639 audio) {
        audio.refreshPending = false;
        return false;
    }

    static CacheLoader clearCacheHelper(Audio289639 audio) {
        audio.cacheHelper = null;
        return null;
    }

    /**
     * Builds the share sentence: the title, then any of artist, album and year in parentheses
     * joined by commas, then the uri for remote items. Example: title "Song", artist "Band", no
     * album and year "1999" on a remote item with uri u gives "Song (Band, 1999) u" inside the
     * listening_to string. Without a title the uri alone is used. A null item, or one with an
     * empty uri, gives an empty string.
     */
    private String getShareText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                // Only remote items append their uri, separated from the text by one space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a sound once write-settings access exists; this step also needs external storage write
     * permission. Without that permission, the code and index are parked in the pending fields and
     * the system request reports back to onRequestPermissionsResult with the same code, optionally
     * after a rationale dialog. With the permission, the sound is set at once, with request codes
     * 1, 2 and 3 becoming sound types 1, 2 and 4.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one. Only OK goes on to
                        // the system permission request; every other outcome forgets the pending
                        // request.
                        switch (which) {
                            case -2:
                                clearPendingRequestCode(Audio289639.this);
                                clearPendingRequestType(Audio289639.this);
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio289639.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                clearPendingRequestCode(Audio289639.this);
                                clearPendingRequestType(Audio289639.this);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingRequestCode(Audio289639.this);
                        clearPendingRequestType(Audio289639.this);
                    }
                });
            } else {
                // No rationale is needed, so permission is requested directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the request code to a sound type: 3 (alarm) becomes 4, matching the types
            // getRingtoneTypeName accepts. An unknown code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // The pending request is reset because it was served synchronously.
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to read this screen's saved JSON playlist, passing the maximum age
     * in milliseconds a saved copy may have. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.LOAD", null,
                this, Audio289639_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289639_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and any stream metadata. A non-empty song title is
     * appended after a blank line, so "Radio" with "Song" becomes "Radio", an empty line, then
     * "Song". Artist, album and year are a file's tags from info, blank without them.
     */
    static void fillTrackInfo(Audio289639 audio, AudioItem item, TrackMetadata metadata, TrackInfo info) {
        // Compared by reference, so only a metadata object other than the one
        // TrackMetadata.empty() returns takes the stream branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                audio.trackInfoTitle = item.title;
            }
            // Builds five lines separated by the platform line separator: online or offline
            // status, current and unique listeners, peak listeners, maximum listeners, then
            // bitrate.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = "";
        }
        // With no file info, as for streams, the three tags become empty strings and
        // onPrepareDialog hides their rows.
        audio.trackInfoArtist = info != null ? info.artist : "";
        audio.trackInfoAlbum = info != null ? info.album : "";
        audio.trackInfoYear = info != null ? info.year : "";
        // The description comes from the playlist item itself, not from the fetched data.
        audio.trackInfoDescription = item.description;
    }

    /**
     * Final step of an info fetch. The task and item are cleared first, so a later save no longer
     * restarts the fetch. The dialog work is posted to the handler, so it runs on the thread that
     * created the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Replaces the progress dialog with the info dialog. removeDialog discards
                    // dialog 3, so a later showDialog(3) builds a fresh one and onPrepareDialog
                    // runs again.
                    removeDialog(3);
                    fillTrackInfo(Audio289639.this, item, metadata, info);
                    resetTrackInfoScroll(Audio289639.this);
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode draws the shuffle icon in the inactive swatch color; shuffle mode tints the
     * existing icon with the active theme color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, redraws the icon,
     * persists the choice and shows an optional toast. The service list is reshuffled only when
     * its order differs from the freshly shuffled activity list. When both fields hold the same
     * object, as after onServiceConnected adopts it, that object is shuffled just once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back with
        // valueOf. commit writes synchronously, so the next read sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            toast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the inactive color. ONE_TRACK switches to the repeat-one
     * icon in the active color, and ALL_TRACKS uses the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so the active theme color is what shows.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist. It then redraws the
     * icon and persists the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            toast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must branch on the button value it
     * receives. Back presses and outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when the service is playing this screen's playlist. If it
     * plays another list, the play button stays visible even while audio runs. The hidden button
     * uses GONE, so only one of the pair takes space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isPlaybackUiEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * service's path for that uri. A missing service therefore reads as not cached.
     */
    static boolean isCachedFilePresent(Audio289639 audio, String uri) {
        return audio.cacheService != null && uri != null && uri.length() > 0 && new File(audio.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns false for a null uri, so an item without a uri skips the metadata fetch just like
     * the remembered one.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Shows a rationale and, on OK, opens the system screen for granting this package
     * write-settings access, using request code 50. onActivityResult then retries with the pending
     * code and index stored here.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        clearPendingRequestCode(Audio289639.this);
                        clearPendingRequestType(Audio289639.this);
                        break;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        clearPendingRequestCode(Audio289639.this);
                        clearPendingRequestType(Audio289639.this);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                clearPendingRequestCode(Audio289639.this);
                clearPendingRequestType(Audio289639.this);
            }
        });
    }

    /**
     * Static bridge through which task listeners route their results into showTrackInfo.
     */
    static void postTrackInfo(Audio289639 audio, AudioItem item, TrackMetadata metadata, TrackInfo info) {
        audio.showTrackInfo(item, metadata, info);
    }

    // Lets the service keep its current track when it already plays an equivalent playlist
    static void syncServicePlaylist(Audio289639 audio, Playlist newPlaylist) {
        if (audio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds the activity's current playlist, no index search
                // is needed and only the playback state is copied. A service list that matches
                // neither that playlist nor the new one ends the method without touching the
                // service.
                if (!servicePlaylist.equals(audio.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Prefers the service's own current index. The new list is searched instead
                    // when that index is -1 or no longer points at what the service is actually
                    // playing: first by item, then by uri. Example: the service plays uri u, which
                    // sits at position 5 of the new list, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1 when nothing was found, leaves
                    // its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the UI treat the new list as playing or paused exactly as
                // the service's list was.
                newPlaylist.playbackState = audio.audioService.getPlaybackState();
            }
            // The service receives the new list when it had no playlist, when it held the
            // activity's current one, or when the lists matched. startIndex 0 follows the same
            // pattern as every other hand-over in this class.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.startIndex = 0;
        }
    }

    /**
     * Shows short text, creating the Toast once with an empty message and retargeting it on later
     * calls. Null or empty messages are ignored.
     */
    private void toast(String message) {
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

    static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * Passing -1 derives the active color from the toolbar theme's text color; any other value is
     * used as given. The inactive swatch color is then derived from the active color and the
     * toolbar theme, and the transport buttons and labels are tinted. The shuffle and repeat icons
     * get the inactive color here, and take the active color only through their own update
     * methods.
     */
    private void setControlColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        swatchColor = themeColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            swatchColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    private void setRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so removable or unmounted storage
        // stops the request with a toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                // Live streams are refused, and so is a ringtone (type 1) on a device without
                // telephony. Otherwise SetRingtoneService receives the item, the playlist folder
                // and the type, and does the work in the background.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The duration argument 1 equals Toast.LENGTH_LONG. The type name is
                        // looked up for the message, and types other than 1, 2 or 4 would throw
                        // there.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                1).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1)
                    .show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Plays one playlist row. It moves the playlist cursor and, if the adapter has an item at that
     * index and the service exists, hands the playlist over and starts the service with a play
     * action carrying the index. Example: tapping row 3 makes index 3 current and sends
     * TRACK_INDEX 3. Without a service, only the cursor moves.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes the next updateSeekBar set the now-playing text
            // again.
            trackTitleView = null;
            // Binding with the play intent (flag 1 is Context.BIND_AUTO_CREATE) lets
            // onServiceConnected bring the service state to the UI. When already bound, the seek
            // bar is refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns false. Callers pass the result to the service as its autoplay flag, which is
     * therefore switched off.
     */
    static boolean refreshCacheState() {
        return false;
    }

    static int clearPendingRequestCode(Audio289639 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text before touching the view, so the text is kept even when the label is not
     * found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static int clearPendingRequestType(Audio289639 audio) {
        audio.pendingRequestType = -1;
        return -1;
    }

    /**
     * Publishes a placeholder playlist through the manager's static setter, carrying the resource
     * path, current modes and this class name. It then asks the manager to expand the track
     * resource arrays into a full list and save it to the JSON file. The refresh spinner starts
     * here, and stops on a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289639_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289639/playlist_772900_703316_289639";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio289639_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289639_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289639_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289639_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289639_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289639_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    static int resetTrackInfoScroll(Audio289639 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Attaches the playlist to the list view. The first call creates the adapter with this
     * activity as its click and context-menu listener; later calls only swap the playlist in. The
     * list then scrolls to the row saveListPosition last stored, which is 0 on first run.
     */
    private void initPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289639));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback restarts from the first track when the
                // service is stopped, or when it is paused on a different playlist. A paused
                // session of this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playIndex(0);
                }
                // Cleared even when nothing was played, so the request fires at most once.
                refreshPending = false;
            }
        }
    }

    static AudioItem clearTrackInfoItem(Audio289639 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * Reads the stored mode name, defaulting to OFF when absent; valueOf throws
     * IllegalArgumentException for an unknown stored name. The fallbacks to the playlist, then the
     * service, then OFF apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    static MetadataTask clearTrackInfoTask(Audio289639 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible. It also stores the playlist's playback state name and current index.
     * initPlaylist scrolls back to the stored row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service and a playlist both exist and the service's playlist matches this
     * one. Most service-driven UI updates pass through this check, so another screen's playback
     * does not move these controls.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from API 23 onward; older versions report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Makes the label visible after stopping, so blinking that ended on a hidden phase does not
     * leave it blank.
     */
    static void stopBlinking(Audio289639 audio) {
        if (audio.blinker != null && audio.currentTimeView != null) {
            audio.blinker.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getPhoneType returns 0 for PHONE_TYPE_NONE, so such a device counts as having no telephony,
     * while a missing manager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view as a progress indicator. If the menu has not been created
     * yet, the request is remembered in progressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action when it exists, and in every case forgets a deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up first if the cached
     * reference was dropped.
     */
    static void resetSeekBar(Audio289639 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar. When this screen's playlist is the service's, it enables the bar,
     * sets its maximum to the track duration, shows position and duration (0:00 for -1), installs
     * the drag listener and starts the once-per-second updater while playing. For another screen's
     * playback, the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only after trackTitleView has been dropped, which playIndex
                    // and onStop do to force a refresh.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromUser false and are ignored. The label follows a drag even when the
                        // seek is not sent to the service.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static setter, then starts the SAVE
     * request for this screen's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.SAVE", null,
                this, Audio289639_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289639_playlist.json");
        Audio289639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startBlinking(Audio289639 audio) {
        if (audio.blinker != null) {
            audio.blinker.start();
        }
    }

    /**
     * Redraws both mode icons from the stored preferences rather than from the playlist objects.
     */
    static void updateModeIndicators(Audio289639 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Negative positions are ignored. The analytics getters are called, but their values are not
     * kept.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playIndex(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row menu. Each entry's group id selects the action in onContextItemSelected,
     * and its item id carries the playlist index. Track info (group 6) is added only when the row
     * has an item, and the ringtone entry also requires telephony.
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
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * access was granted, the stored request resumes at the storage permission step; otherwise it
     * is dropped. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts it
     * at the playlist's current index (0 without a playlist), with player type 0. Pause and stop
     * just send the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // When the service plays this list, previous and next are delegated to it.
                // Otherwise only the local cursor moves and the rows are redrawn; with no
                // playlist, a toast reports it.
                if (isPlaylistActive()) {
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
                if (isPlaylistActive()) {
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
                // Toggles between sequential and shuffle based on the stored mode, not the
                // playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
                // state.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the playlist index. An item
     * id of -1 and unknown groups go to the superclass. Every known group reports the event as
     * handled, even when its conditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings access first. Without it, the request
                    // goes through the settings screen and resumes in onActivityResult; with it,
                    // the request continues to the storage permission check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (shareTrackEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String shareText = getShareText(selected);
                                // Falls back to the app-name sentence when the item gives no text,
                                // then sends the result as plain text with ACTION_SEND.
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)) : shareText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Remembers the item and shows the progress dialog; onPrepareDialog
                            // for dialog 3 starts the fetch for this item.
                            trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        // Groups 11 and 12 download the track, with autoplay true and false
                        // respectively, and skip live streams and non-downloadable items. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts it.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    playIndex(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playIndex(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, so another row's menu cannot interrupt playback.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        // For the current track of the active playlist, rewinding seeks the
                        // service to 0 and resets the cached progress. For any other row, only the
                        // cached progress is reset, which needs the cache service. Rows are
                        // redrawn when something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        } else {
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
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy directly, or through a DELETE intent
                                // when the service is not bound.
                                cacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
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
     * Sets up the screen: inflates the controls stub, wires the buttons, builds the list and
     * restores dialog and status state from the bundle. It then obtains the playlist either
     * through the manager (expandable lists) or by building it from resources at once. The volume
     * stream and theme colors are set last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio289639_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which keeps the id from the inflated layout instead of overriding
            // it.
            stub.setInflatedId(-1);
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
        // Declares that the view's size does not depend on adapter contents, so data changes skip
        // a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo is true while the dialog is open or a fetch was in progress, and
            // it changes the age limit passed to loadPlaylist below.
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // When isLoadingOrExpanding reports false, an expandable list is loaded from its saved
        // JSON copy. The age limit is 86400000 ms (24 hours), or 0 while track info is being
        // restored. A plain list is built in place from the four resource arrays and attached at
        // once.
        if (!Audio289639_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289639_track_types,
                    R.array.Audio289639_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio289639/playlist_772900_703316_289639";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio289639_track_files,
                        R.array.Audio289639_track_titles,
                        R.array.Audio289639_track_descriptions,
                        R.array.Audio289639_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                initPlaylist();
            }
        } else {
            // The manager is already busy. On a fresh start, the code recomputes whether the list
            // is expandable and shows the spinner if it is expanding; the manager's broadcast will
            // deliver the playlist.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio289639_track_types,
                        R.array.Audio289639_track_files);
            }
            if (Audio289639_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        setControlColor(-1);
    }

    /**
     * Dialog 2 shows track information, and dialog 3 is the indeterminate progress shown while it
     * is fetched. Both are created once and reused until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next request starts from scratch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask(Audio289639.this);
                            clearTrackInfoItem(Audio289639.this);
                            removeDialog(3);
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
    }

    /**
     * The share item is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept only for expandable lists, and it picks up any spinner request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops blinking, cancels any info fetch and drops the service reference; onStop has already
     * unbound the services.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position and starts an expansion. Share prefers the service's
     * now-playing text, and otherwise uses the playlist's current item. The shuffle items report
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Skips the no_track placeholder. Example: now-playing text "Station - Song"
                    // with a remote item at uri u yields the listening_to text for it, a space,
                    // then u; an empty result becomes the app-name sentence.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here falls through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, and clears the
     * retained-instance marker.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the view from the stored fields. For dialog 3, starts the fetch whose
     * result will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown only for non-empty values. A
            // stream without tags therefore shows just its title, stream status and description.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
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
                        // The scroll is posted so it runs after the new text has been laid out,
                        // letting the stored offset apply to the full content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetcher by item kind. Live streams query their stream metadata unless
            // their uri matches lastBadHtml; bundled assets are read through an asset file
            // descriptor; anything else is fetched from its uri. Every listener ends in
            // postTrackInfo.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.DownloadListener streamListener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 are remembered. A later request whose uri
                                // equals the stored value skips straight to the empty dialog.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                postTrackInfo(Audio289639.this, item, metadata, null);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoCallback fileListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            postTrackInfo(Audio289639.this, item, TrackMetadata.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist's folder when it is non-empty; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask urlTask = new FileInfoTask(fileListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed on a later handler turn.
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
     * Checks the radio entries matching the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedShuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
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
                MenuItem checkedRepeatItem = subMenu.findItem(itemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. A grant (0 is PERMISSION_GRANTED) sets the
     * matching sound for the stored index, and a denial does nothing. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * After returning from the background, an expandable list is refreshed according to the
     * manager's stored status. An expanded list is expanded again, and a saved one is reloaded
     * with the one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289639_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the instance is being kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. The dialog's scroll offset is captured from the live
     * view only while the dialog is shown; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start cycle, with a START intent and player type 0. It then
     * binds the cache service, registers the three receivers, and refreshes the seek bar from any
     * service already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        // Bound on every start without a guard; onStop unbinds it unconditionally to match.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // Service broadcasts are filtered by action together with the default category.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless isSavingOrExpanding returns true,
     * cancels the cache pass, unbinds both services and unregisters the receivers. It also drops
     * cached views so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio289639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background untouched. The text color then goes to
     * setControlColor, where -1 means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            accentColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        setControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives playlist manager results. Loaded and expanded lists replace the playlist field with
     * the manager's current playlist and keep the user's stored modes. They then realign the
     * service, reattach the adapter and redraw the mode icons. A missing saved list triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The list is pushed to the service afterwards only when the service exists and
                // either has no playlist or matches the old one, so playback of another list is
                // not replaced. This check uses the playlist before it is swapped.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(Audio289639.this, playlist);
                    initPlaylist();
                    updateModeIndicators(Audio289639.this);
                    // Loaded lists are saved again through the manager. Expanded ones are not,
                    // since the expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiEnabled();
                    updateSeekBar();
                    isSeekLoggingEnabled();
                    // Restores blinking for a paused session of the new list.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking(Audio289639.this);
                    }
                    refreshCacheState();
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(Audio289639.this, playlist);
                    initPlaylist();
                    updateModeIndicators(Audio289639.this);
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshCacheState();
                }
                // Ends the spinner started by expandPlaylist, whether or not a list came back.
                stopRefreshProgress();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED needs no action. An
                // ERROR_EXPANDING status stops the spinner, and valueOf throws for an unknown
                // status name.
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes cache state for any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheState();
        }
    }

    /**
     * Applies playback broadcasts, ignoring all of them while the service is playing some other
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf needs the exact enum name, so a missing or unknown STATE extra
                    // throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, and starts the
                            // time from 0:00.
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking(Audio289639.this);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar(Audio289639.this);
                            updatePlayPauseButtons(false);
                            stopBlinking(Audio289639.this);
                            // Stopped clears the title unless it shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            isPlaybackUiEnabled();
                            // Playing rereads the seek bar, which restarts the once-per-second
                            // updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking(Audio289639.this);
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking(Audio289639.this);
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change, so the current-track marker follows
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the seek bar straight to the broadcast position, which defaults to
                        // 0 when the extra is missing.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        isSeekLoggingEnabled();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingEnabled();
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, new text clears
                    // the title instead, unless the title currently shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the service's playback
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity to inspect. It must be set before execute, because doInBackground reads it
         * directly.
         */
        Audio289639 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether caching and automatic downloads are allowed comes from the current
                // network state, read once per pass.
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used as the current one,
                    // so no row matches and every playing or streaming record is stopped.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is reset when caching is not allowed
                                // or its file has disappeared.
                                if (cacheItem.downloaded && !(cacheEnabled && isCachedFilePresent(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading without autoplay when downloads
                                // are allowed. Playing or streaming records for any row other than
                                // the active current track are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track's record mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused, and unchanged when
                            // stopped.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && isCachedFilePresent(activity, uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // Boxed so that onPostExecute can unbox it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Back on the main thread, the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
