/*
 * Shows a playlist of audio tracks with transport controls (play, pause, previous, next, shuffle,
 * repeat and a seek bar), and passes playback to a bound AudioService and downloaded-file
 * bookkeeping to a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded and expanded by the Audio289598_PlaylistManager
 * service, whose results come back as broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop undoes all of that, so service fields and
 * cached views are only live between the two. Shuffle and repeat modes are stored in shared
 * preferences and read back on every query. Row context menus fetch track info into dialogs, set a
 * track as ringtone, notification or alarm sound after permission checks, or share it.
 */
package com.cymelia.gsdcysdvcytccft;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control bar and item clicks and context-menu requests from
 * PlaylistAdapter. Most state is shared between lifecycle callbacks, service connections,
 * broadcast receivers and dialog callbacks, all of which run on the main thread in the code shown
 * here.
 */
public class Audio289598 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate, so the
     * track-info dialog, the status line and the refresh-action flags survive recreation.
     */
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    protected static final String LAST_BAD_7_HTML = "LastBad7Html";
    protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String STATUS_TEXT = "StatusText";
    protected static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * GETTING_TRACK_INFO is also a Bundle key. PLAYLIST_MODE and REPEAT_MODE are instead keys in
     * the shared preferences file that getShuffleMode and getRepeatMode read.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * activity re-shows managed dialogs after recreation, which runs onPrepareDialog again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. onCreateItemContextMenu puts the row position in the item id, so
     * onContextItemSelected reads the action from the group and the row from the id. The first
     * three values are also used as permission request codes, so onRequestPermissionsResult can
     * tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TOGGLE_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CLEAR_DOWNLOADED = 19;
    private static boolean firstLaunch = true;
    /**
     * Static helper used only by isParentReachable in the code shown here.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Text for the track-info dialog. showTrackInfo fills it, onPrepareDialog shows one row per
     * non-empty field, and all of it is saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a Parcelable, so a recreated activity can start the fetch again when the dialog is
     * restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Value reported by the metadata task's onError for codes -1 and -3. isNewHtml compares stream
     * uris against it to skip a second fetch. It is volatile, so a write from the listener's
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheListener;
    /**
     * True when the track list must be loaded or expanded through the playlist manager rather than
     * built directly from resources. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean expandPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Permission requests run across dialogs and activity results. These fields hold the
     * context-menu group id and, despite its name, the row position of the track waiting for it.
     * -1 in either means nothing is pending. Every exit path (deny, cancel, result) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private Playlist playlist;
    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that is reused, so quick taps on shuffle or repeat replace the shown text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf, used until applyTheme derives the real colours. iconColor marks
     * active controls and tintColor marks inactive ones such as shuffle when it is off.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is set when the player connection arrives; serviceBindRequested is set when
     * bindService is called. Together they stop onStart and playTrack from binding twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so posted runnables touch views
     * and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * The refresh action, kept only when the options menu was built with needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Builds a share line: the title, then the non-empty parts of artist, album and year in
     * parentheses, then the uri for remote items. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". With no title, only the uri is used. The result always
     * goes through the listening_to format string, even when nothing was appended.
     */
    private String buildTrackLabel(AudioItem item) {
        StringBuilder builder = new StringBuilder();

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                builder.append(itemTitle);

                // The parentheses are added only when at least one of the three tags is present,
                // and commas only go between tags that exist. So album "B" alone yields "(B)" and
                // not "(, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(" (");

                    if (hasArtist) {
                        builder.append(artist);

                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                }

                // A space separates the uri from the label. The length check keeps the uri from
                // starting with a space, though the title branch has always appended something by
                // this point.
                if (item.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Starts the storage-permission step for setting a sound. sourceItemId is the context-menu
     * group and ringtoneType carries the row position. Both go into the pending fields first,
     * because the permission answer comes back later in onRequestPermissionsResult, which uses the
     * request code (the group) to pick the sound type and pendingRequestType as the row.
     */
    private void checkPermissionAndSetRingtone(int sourceItemId, int ringtoneType) {
        pendingRequestCode = sourceItemId;
        pendingRequestType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an OK/Cancel dialog asks first. Only OK
            // goes on to request the permission; Cancel, Back or any other button clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored context-menu group, so
                                        // the result callback can map it to the ringtone,
                                        // notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio289598.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio289598.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sourceItemId);
            }
        } else {
            // The permission is already held, so setAsSound runs right away with the stored row. A
            // group other than the three sound groups does nothing here.
            switch (sourceItemId) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete, so the pending fields are cleared to keep a later
            // permission result from reusing this row.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxPlaylistAge is in
     * milliseconds, for example 24*60*60*1000 = 86,400,000 for one day. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.LOAD",
                null, Audio289598.this, Audio289598_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289598_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position >= 0) {
            playTrack(position);
            String event = analyticsEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    /**
     * Shows fetched info. The work is posted to the main-thread handler because the info tasks
     * call this from their callbacks. The posted runnable closes the progress dialog, fills the
     * trackInfo fields and then calls showDialog, whose onPrepareDialog renders those fields. Both
     * task fields are cleared first so a later cancel or onDestroy does not act on a finished
     * task.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
        infoLoadTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            Runnable task = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No usable stream metadata (null, or the same object as
                    // TrackMetadata.empty()) leaves only the playlist title and an empty stream
                    // section, which onPrepareDialog then hides.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");

                        // When the stream reports a current song, it is placed under the playlist
                        // title after a blank line, for example "Radio One", an empty line, then
                        // "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status block with one fact per line: online or offline, current
                        // and unique listeners, peak, maximum and bitrate, separated by the
                        // platform line separator.
                        StringBuilder builder = new StringBuilder();
                        builder.append(metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        builder.append(lineEnding);
                        builder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(lineEnding);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(lineEnding);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(lineEnding);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }

                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top. Only a restored dialog keeps a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while that flag is true.
                    showDialog(DIALOG_TRACK_INFO);

                }
            };

            handler.post(task);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows text when it is non-empty. The activity list is shuffled
     * first. The service list is reshuffled only when hasSameOrder reports a different order from
     * that newly shuffled list, or when the activity has no list.
     */
    private void setPlaylistMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                    !(playlist != null ? newPlaylist.hasSameOrder(playlist) : false)) {
                newPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit() writes synchronously, so getShuffleMode, which reads preferences on every call,
        // sees the new mode straight away.
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * Shuffle on is drawn in the active iconColor. Off, and any other mode, reloads the plain icon
     * in the inactive tintColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, redraws the indicator and
     * saves the mode, which getRepeatMode reads back.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * OFF is drawn inactive. ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the
     * normal repeat icon, both in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause is shown in place of Play only when playing is true and the service holds this
     * activity's playlist. Otherwise Play shows, so another screen's playback never shows a Pause
     * button here. The buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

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

    // Whether the given uri has a cached file on disk.
    private static boolean isCachedOnDisk(Audio289598 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that makes cache records agree with the disk and with the player. Downloaded
     * flags for missing files are cleared, queued items are downloaded when allowed, and playing,
     * streaming or paused status is set from the service. It returns whether rows changed so
     * onPostExecute can redraw. activity must be set before execute(), because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio289598 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean uiNeedsUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is playing another list, currentItem is only a placeholder.
                    // Both checks that use isCurrentTrack also require isCurrentPlaylist, so no
                    // row is treated as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    AudioItem item;
                    boolean isCurrentTrack;
                    String uri;
                    CacheItem cacheItem;

                    // The loop checks isCancelled on every item, so cancelling in onStop stops the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);

                            // A record marked downloaded is reset when caching is now disallowed
                            // or its file is gone from the cache path, so the row no longer offers
                            // offline playback.
                            if (cacheItem.downloaded &&
                                    !(cacheEnabled && Audio289598.isCachedOnDisk(activity, uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                uiNeedsUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only when auto-download is allowed
                            // and the item can be downloaded and is not a live stream. A playing
                            // or streaming record that is no longer the service's current track is
                            // set to STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    uiNeedsUpdate = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED when paused. A stopped service leaves the status set above.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    uiNeedsUpdate = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    uiNeedsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                uiNeedsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player connection only the disk check runs, because playback state
                    // cannot be known.
                    final int count = activity.playlist.size();
                    AudioItem item;
                    String uri;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded &&
                                    !(cacheEnabled && Audio289598.isCachedOnDisk(activity, uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                uiNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return uiNeedsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean uiNeedsUpdate) {
            // A cancelled task does not touch the adapter, which may belong to a stopped activity.
            if (isCancelled()) {
                return;
            }

            if (uiNeedsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(String shoutcastUri) {
        return shoutcastUri != null && !shoutcastUri.equals(Audio289598.this.lastBadHtml);
    }

    /**
     * The same listener gets both buttons and tells them apart by the which argument. Dismissing
     * with Back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks whether it is possible to write the system settings
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Asks the user to allow writing system settings. On OK it opens the system screen for this
     * package. The answer comes back in onActivityResult, which continues with the stored group
     * and row. Cancel, dismissal or any other button clears the pending request.
     */
    private void requestSettingsPermission(int sourceItemId, int ringtoneType) {
        pendingRequestCode = sourceItemId;
        pendingRequestType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // display the settings for allowing the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    // Carries the service's current track and playback state over to the new playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds this activity's old playlist (equals), its index is kept.
        // Otherwise the service list must match the new one, or the method returns and leaves the
        // service's playlist alone.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if the item at that index is still the one
                    // playing. If not, the playing item is looked up in the new list, first as the
                    // same item and then by uri. Example: the track moved from index 3 to 5 after
                    // expansion, so indexOf finds 5. An index not found (-1) leaves the new list's
                    // index unchanged.
                    int listIndex = currentPlaylist.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(listIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            listIndex = newPlaylist.indexOf(item);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Playback state is copied even when the index was not mapped, so the new list
                // reports the same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Only the three sound groups are handled here. An empty grantResults (an interrupted
        // request) or a denial does nothing. Any other code goes to the superclass. The pending
        // fields are cleared afterwards in every case.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Picks the control colours. A swatch of -1 means none was supplied, so the toolbar theme's
     * text colour is used when the theme defines one, and the current iconColor stays otherwise.
     * tintColor is the theme's inactive variant of iconColor, or iconColor itself when there is no
     * toolbar theme. The colours are then applied to every control found in the layout.
     */
    private void applyTheme(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context baseColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                iconColor = ThemeUtils.getTextColor(baseColor);
            }
        } else {
            this.iconColor = toolbarSwatchColor;
        }
        this.tintColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context baseColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.tintColor = ThemeUtils.getInactiveColor(baseColor, this.iconColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(iconColor);
        }
    }

    /**
     * Starts SetRingtoneService for the row at viewPosition with kind as the RingtoneManager type.
     * It requires mounted external storage and a valid row. Live streams are refused for every
     * kind, and ringtones are refused on devices without a phone radio. Each refusal shows a long
     * toast naming the sound type.
     */
    private void setAsSound(int viewPosition, int kind) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(viewPosition)
                        ? playlist.getItem(viewPosition) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(kind)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularNetwork() && kind == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(kind)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current, gives the activity's playlist to the service and sends the play
     * intent with that index. trackTitleView is dropped so the next updateSeekBar rewrites the
     * title from the service. If the player is not bound yet, binding with the same intent lets
     * onServiceConnected do that update. recyclerView must already exist, as onCreate guarantees.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio289598.this,
                        audioService.getClass());
                playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Always yields "audio_event", the lower-cased prefix followed by "_event".
     */
    @SuppressLint("DefaultLocale")
    private static String analyticsEventName() {
        final StringBuilder builder = new StringBuilder();

        final String prefix = "Audio";
        builder.append(prefix != null ? prefix.toLowerCase() : prefix);
        builder.append("_event");

        return builder.toString();
    }

    /**
     * Builds a row's menu. The row position becomes each item's id, so onContextItemSelected gets
     * it back from getItemId. Track info needs a non-null item. Ringtone also requires the allow
     * flag and a phone radio, and the other sound and share entries depend only on their flags. An
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasCellularNetwork()) {
                        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int kind) {
        String name;
        switch (kind) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues the stored request if the permission
        // is now granted and both pending values are set. A refusal clears them.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingRequestType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with
     * no_track by the receivers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A shell playlist
     * with the folder path, source, current modes and this class name is handed over through the
     * static setLoadedPlaylist before EXPAND is sent. The manager is told to save after expanding,
     * and PLAYLIST_EXPANDED later brings the result back. The refresh action shows progress until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289598_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289598/playlist_772900_703316_289598";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist expandedPlaylist = builder.build();

        Audio289598_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289598_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289598_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289598_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289598_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289598_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play gives the activity's playlist to the service and starts its current track, or
            // track 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio289598.this,
                            audioService.getClass());
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    String event = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio289598.this,
                            audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio289598.this,
                            audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and Next go to the service when it holds this playlist. Otherwise only
                // the activity's playlist cursor moves and the rows are redrawn to show the new
                // current track, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio289598.this,
                            audioService.getClass());

                    startService(prevIntent);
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
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio289598.this,
                            audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast with the new
                // state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that matches this activity's. Whether
     * audio is actually playing is not checked.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The saved preference wins, with OFF as the default. The fallback chain below is reached only
     * when preferences cannot be opened, because valueOf never returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(
                    preferences.getString(REPEAT_MODE, RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = ShuffleMode.valueOf(
                    preferences.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.shuffleMode;
            } else if (audioService != null) {
                repeatMode = audioService.getShuffleMode();
            } else {
                repeatMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return repeatMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, since NO_POSITION is -1) in
     * this activity's private preferences. refreshList scrolls back to it. Playback state and
     * current index are saved too when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Creates the adapter on the first call and only swaps its playlist after that, then scrolls
     * to the saved row. A pending expansion plays track 0 when the service is stopped, or paused
     * on some other list, so playback already running on this list is not cut off.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio289598));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (expandPending && playlist != null && audioService != null) {
                boolean expandedCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !expandedCurrentPlaylist)) {
                    playTrack(0);
                }

                expandPending = false;
            }
        }
    }

    /**
     * Tests whether the device has a telephony radio (GSM or CDMA).
     *
     * @return true if the phone type is not NONE or the telephony service is unavailable.
     */
    private boolean hasCellularNetwork() {
        boolean hasCellularNetwork = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularNetwork = true;
            }
        } else {
            hasCellularNetwork = true;
        }

        return hasCellularNetwork;
    }

    /**
     * Expands the refresh item's action view at once if the menu exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu does it once the item is available.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stopping the blink also forces the time visible again, so it cannot stay hidden in the off
     * phase.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Refresh saves the scroll position before expanding, because refreshList scrolls back to
        // the saved row when the new list arrives.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                String event = analyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The share text is built from the best source available: the service's now-playing
            // text plus the uri for a remote track, else the activity's current track label, else
            // the app name in the listening_to format.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            // The shuffle entries report not handled after applying the mode, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat entries are applied only when a playlist exists. Otherwise they go on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio289598.this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Looks the seek bar up again on every call because onStop drops the cached view. It is
     * enabled only while the service holds this playlist. A reported position or duration of -1
     * shows as 0:00. progressRunnable is scheduled one second ahead while playing and keeps itself
     * going from there. The listener is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when the view has not been cached yet, which is
                    // what playTrack clearing trackTitleView relies on.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only on this playlist. Otherwise
                        // just the time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Checks the submenu entries that match the current saved shuffle and repeat modes each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the current playlist over through the static setter and asks the manager to write it
     * to the JSON file. The PLAYLIST_SAVED reply leads to no action in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.SAVE",
                null, Audio289598.this, Audio289598_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289598_playlist.json");

        Audio289598_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list and the restored state, and then obtains the playlist. An
        // expandable list is loaded asynchronously through the manager. A plain list is built from
        // resources and shown at once. When the manager is already loading, for example after a
        // rotation, it only sets flags and shows progress.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289598_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // INVALID_POSITION is -1, the same value as View.NO_ID, so the inflated controls keep
            // the id from their own layout.
            stub.setInflatedId(AdapterView.INVALID_POSITION);

            View view = stub.inflate();
            if (view == null) {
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
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's own size does not depend on its contents, so adapter changes need no layout
        // pass of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean startGettingTrackInfo = false;

        // All track-info and refresh flags are restored before the playlist decision below, which
        // reads showingTrackInfo and the pending fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            startGettingTrackInfo = gettingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        expandPending = false;

        if (!Audio289598_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio289598_track_types,
                            R.array.Audio289598_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day (86,400,000 ms) normally. When a track-info dialog is open or being
                // fetched, 0 is passed instead.
                long maxPlaylistAge = !showingTrackInfo && !startGettingTrackInfo ?
                        24 * 60 * 60 * 1000L : 0L;

                loadPlaylist(maxPlaylistAge);
            } else {
                PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio289598/playlist_772900_703316_289598";
                builder = builder.withResources(this,
                        R.array.Audio289598_track_files,
                        R.array.Audio289598_track_titles,
                        R.array.Audio289598_track_descriptions,
                        R.array.Audio289598_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is still busy the expandable flags are computed
            // here. After recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio289598_track_types,
                                R.array.Audio289598_track_files);
            }
            if (Audio289598_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.attach(this, layout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyTheme take the toolbar theme's colours until onToolbarSwatchReady supplies
        // a swatch.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // An indeterminate progress dialog. Cancelling it cancels the fetch, clears both task
            // fields and removes the dialog, so the next showDialog builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel the task when the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            gettingTrackInfo = null;
                            Audio289598.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            // The info dialog wraps the inflated layout that onPrepareDialog fills. OK or Back
            // clears showingTrackInfo, so the next onSaveInstanceState records the dialog as
            // closed.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream status, description) has a heading, a
        // divider line and a text view. All three are shown when the field is non-empty and set
        // GONE otherwise, so empty tags leave no blank rows. A missing title shows the
        // track_has_no_title text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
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

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text. Before layout the ScrollView has no height to scroll within,
                            // and a restored offset would be lost.
                            scrollView.post(new Runnable() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch, so a dialog restored after
            // recreation restarts it from the restored gettingTrackInfo. Live streams use
            // MetadataTask, unless their uri matches the last failure and the dialog opens with
            // empty metadata. Assets and files use AssetInfoTask or FileInfoTask and go to the tag
            // path.
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;

                        final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata == null) {
                                    metadata = TrackMetadata.empty();
                                }

                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 are remembered. isNewHtml compares the next
                                // request's stream uri against this value.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoLoadTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    this.gettingTrackInfo = item;

                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoLoadTask = assetInfoTask;

                        try {
                            String item_uri = item.uri;

                            // Asset uris are relative to the playlist folder when it is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                item_uri = folder + "/" + item_uri;
                            }

                            // If openFd throws, both task fields are cleared and a posted runnable
                            // closes the progress dialog and shows a toast naming the track.
                            assetInfoTask.execute(getAssets().openFd(item_uri));
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoLoadTask = null;
                            this.gettingTrackInfo = null;

                            if (handler != null) {
                                Runnable task = new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio289598.this,
                                                getString(R.string.unable_to_get_track_info, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                };

                                handler.post(task);
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoLoadTask = fileInfoTask;

                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed by a posted runnable,
                // which runs after this prepare call has returned.
                if (handler != null) {
                    Runnable task = new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    };

                    handler.post(task);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share entry is always shown as an action with the share
        // icon. Otherwise it is removed.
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
        // The refresh item is kept and remembered only for expandable playlists. A progress
        // request made before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that onCreateItemContextMenu stored. -1 is passed to the
        // superclass.
        final int position = item.getItemId();
        AudioItem audioItem;

        boolean handled;

        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                // Setting a sound needs two grants in order. First the system write-settings
                // permission (requested through the settings screen when missing), then storage
                // permission. The group and row travel in the pending fields across both steps.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_MENU_ALARM, position);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_ALARM, position);
                        }
                    }
                    break;
                // Track info opens the progress dialog. Its onPrepareDialog starts the fetch for
                // gettingTrackInfo, so the field must be set before showDialog.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        String apiLabel = null;

                        String shareMessage = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                apiLabel = buildTrackLabel(audioItem);
                                if (apiLabel.length() == 0) {
                                    apiLabel = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareMessage = apiLabel;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareMessage != null) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when the service is not bound.
                case CONTEXT_MENU_CLEAR_DOWNLOADED:
                    if (playlist != null) {
                        final AudioItem item2;
                        item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the stored progress is
                // reset. For any other row only the stored progress is reset, which needs the
                // cache service. The rows are redrawn only when something changed.
                case CONTEXT_MENU_RESTART:
                    boolean doTriggerList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            doTriggerList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                doTriggerList = true;
                            }
                        }
                    }
                    if (doTriggerList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing. Other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio289598.this,
                                    audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio289598.this,
                                    audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;
                // Download and Play both start a cache download and differ only in the autoplay
                // flag (false and true). Live streams and items that cannot be downloaded are
                // skipped.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem item2;
                        item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    if (playlist != null) {
                        final AudioItem item2;
                        item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                String event = analyticsEventName();
                                String label = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item2;
                        item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_TOGGLE_PLAY: {
                    playTrack(position);

                    String event = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_TRACK: {
                    playTrack(position);

                    String event = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause so a list rebuilt later can scroll back to
        // it.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable list is refreshed from the manager's last
        // outcome. EXPANDED triggers another expansion, SAVED reloads the file allowing one day of
        // age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio289598_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When the info dialog is open, its current scroll offset is captured here from the live
        // ScrollView, because trackInfoScrollY is only updated at this point.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 leaves the control bar colour unchanged. The title colour always goes
        // through applyTheme, where -1 also means the toolbar theme's colour is used.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289598_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStart() {
        // Binds the player only when no bind is in place or pending. The cache service is bound on
        // every start, matching the unconditional unbind in onStop. The three receivers are
        // registered only if none is registered, and the seek bar is refreshed, which
        // onServiceConnected repeats once the player connects.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null,
                    Audio289598.this, AudioService.class);
            playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is busy. Then the cache task is
        // cancelled, both services are unbound and the receivers are unregistered. Clearing
        // seekBar ends the progressRunnable chain, which reschedules itself only while seekBar is
        // non-null.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio289598_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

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
    protected void onDestroy() {
        // Stops the blink timer and cancels any running info fetch, so its callback cannot show a
        // dialog for a destroyed activity.
        super.onDestroy();
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the manager's replies. LOADED and EXPANDED adopt the new list with the saved modes,
     * sync it into the service and redraw. LOADED also saves the list again and restarts the
     * paused blink. NOT_LOADED falls back to expanding from resources. EXPANDED and
     * ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Playlist expandedPlaylist;
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist. True when the service had no list or was playing this one.
                final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio289598_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries over the service's current track and playback
                    // state. When samePlaylist is true, the list is then also handed to the
                    // service again.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                expandedPlaylist = Audio289598_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef gives the service instance. The cache file name is set
            // straight away so later cache calls act on this playlist's cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCacheFile("Audio289598_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the controls are refreshed and blinking starts if this playlist is
            // paused. The service then gets this playlist when it has none or an empty one. If the
            // service's list matches, the activity adopts that same object, so both share one
            // current index. Finally the mode indicators are redrawn.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(serviceCurrentPlaylist)) {
                        playlist = serviceCurrentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }

                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Broadcasts about some other playlist are
     * ignored, so another screen's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");


                // valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and blinks the current time. Stopped resets the seek bar
                    // and time, stops blinking and blanks the title unless it already shows
                    // no_track.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows Pause and the new title, with the time reset, before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-row status matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only apply once updateSeekBar has cached the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Each tick alternates the current-time label between visible and invisible while paused.
     * blinkOn holds the phase for the next tick, and nothing changes while the view is not cached.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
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
     * Moves the seek bar and time label to the service position once a second, and schedules
     * itself again only while the service plays and seekBar is non-null. A position of -1 is
     * passed to the SeekBar, which clamps progress to its range and so shows 0, and the label
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
}
