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
 * Registered as the click listener of the transport buttons, and passed three times to the
 * PlaylistAdapter in refreshPlaylistView so it also receives row clicks and builds each row's
 * context menu.
 */
public class Audio289608 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // track info dialog
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    // progress dialog shown while the track info is fetched
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static boolean enableMessages = true;
    /**
     * Static, so one helper is shared by every instance; in the code shown it is only queried by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate looks the id up once, and both share paths fall back to
     * the app name through this id when they have no track text.
     */
    int appNameResId = -1;

    /**
     * Holds the sound requestor id (1 ringtone, 2 notification, 3 alarm, the same values as the
     * context-menu group ids) while a permission prompt is open; -1 means nothing is pending.
     * Every deny, cancel and permission result resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting on a permission, not a sound type; -1 when
     * nothing is pending. It is always set and cleared together with permissionRequestCode.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from the default play mode preference each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new mode message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the transport icons and time labels; applyThemeColors replaces it in onCreate and
     * again whenever onToolbarSwatchReady reports colours.
     */
    private int primaryColor = -536870913;
    /**
     * Dimmer tint for shuffle and repeat when they are off; applyThemeColors derives it from
     * primaryColor through the toolbar theme.
     */
    private int accentColor = -536870913;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Almost every action checks
     * it for null because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    /**
     * True from the moment bindService is called until onStop unbinds, so onStart and playTrackAt
     * do not issue a second bind while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set only by the connection callbacks; onStop clears it together with serviceBindRequested
     * when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Bound cache service; the download and delete menu actions fall back to sending intents to
     * AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheBinding;

    /**
     * Cancelled and dropped in onStop so a cache pass does not outlive the visible activity.
     */
    private PlaylistCacheTask cacheCleanupTask;

    // show/hide the "Save to ringtones", "Save to notification sounds"
    // and "Save to alarm sounds" menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Controls only the Share entry of the row context menu; the toolbar share action is governed
     * separately by shareActionEnabled.
     */
    private boolean shareMenuEnabled = true;
    // show/hide the Share action
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blinker tick; the value before the flip decides whether that tick shows or
     * hides the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the thread that may show and remove dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;  // tracks rotation changes

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean retainingInstance;
    /**
     * playlistExpandable means the list comes from the playlist manager service rather than being
     * built directly from resources; pendingRefresh, when true, makes the next service connection
     * or view refresh start playback at track 0. onCreate clears pendingRefresh.
     */
    private boolean playlistExpandable, pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction; // need a refresh action
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu expands
     * the refresh item once it has found it.
     */
    private boolean progressWhenReady;
    /**
     * The toolbar refresh item whose expanded action view serves as the progress indicator; null
     * while the menu is not built or when no refresh action is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's own copy of the list. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and swapped for the service's instance in onServiceConnected when
     * the two match.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * dialog's child views.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it. Saved across
     * recreation so the dialog state survives a rotation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched while the progress dialog is up. A non-null value
     * restored after recreation means the fetch starts again when onPrepareDialog runs for the
     * progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo strings are exactly what the info dialog shows; they are filled before
     * showDialog and saved in onSaveInstanceState, so a recreated dialog shows the same text
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and restored
     * through a post to the scroll view in onPrepareDialog; 0 for every freshly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * The running metadata or tag task; the progress dialog's cancel listener and onDestroy cancel
     * it, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the html value reported by a metadata fetch that failed with code -1 or -3;
     * canFetchMetadata compares a stream URI against it. Volatile so a write from the fetch
     * callback is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * The seek bar and time views are looked up lazily; onStop nulls seekBar and trackTitleView so
     * they are looked up again after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulling this (in playTrackAt and onStop) also makes the next setupSeekBar call pull a fresh
     * now-playing title from the service, because setupSeekBar only sets the title while this is
     * null.
     */
    private TextView trackTitleView;
    /**
     * Swatch colour painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to AudioService; its connect callback is where the activity's list and the
     * service's list are reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which is read back and cast to
            // AudioService, so the service must return a ServiceBinder from its bind.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // setupSeekBar needs audioService, so it can only do its work now that the field is
            // set.
            setupSeekBar();
            // Resumes the blinking time label when the service is already paused on this
            // activity's list, for example after returning to the screen.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service list that matches is adopted so both sides share one instance
            // and its current index; a non-empty list that does not match is left alone so another
            // list keeps playing; an empty or missing service list receives this activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index 0 and autoplay off accompany every list handed to or adopted
                        // from the service here.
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
                // A refresh that arrived before the bind completed plays the first track now that
                // the service is available.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The icons are taken from the stored preferences, not from the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache data file name.
            cacheService.setCurrentCacheFile("Audio289608_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared here, so a stale reference may remain after a
            // disconnect.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on every timer tick: shows the label when blinkVisible is true and hides it
        // otherwise, then flips the flag, so the label alternates. Does nothing until
        // currentTimeView has been looked up.
        @Override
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
     * Polls the service once per second while it plays. It only reschedules itself while isPlaying
     * is true, so it stops on its own after a pause or stop, and setupSeekBar restarts it when
     * playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; -1 is still passed to the seek
                    // bar, which clamps it to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * Builds the share line from an item: the title, then whichever of album, artist and year are
     * non-empty inside parentheses joined by ", ", then the URI after a space for remote items.
     * For example title Song, artist Band, year 1999 and no album give "Song (Band, 1999)". With
     * an empty title only the URI is used, with no remote check, and a null item gives an empty
     * name; the result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are only added when at least one of the three extra fields is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    title += title.length() > 0 ? " " : "";
                    title += item.uri;
                }
            }
            else {
                // No title: fall back to the URI, or to an empty string if that is missing too.
                String uri = item.uri;
                title = uri != null && uri.length() > 0
                        ? item.uri
                        : "";
            }
        }
        else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second gate before setting a sound: it records the request, then checks
     * WRITE_EXTERNAL_STORAGE. With the permission it calls setRingtone at once; without it the
     * system is asked, after a rationale dialog when one is due, and the answer arrives in
     * onRequestPermissionsResult with requestorType as the request code.
     */
    private void handleStoragePermission(int requestorType, int position) {

        // Stored before any prompt so the dialog callbacks and onRequestPermissionsResult can
        // still find the request after the asynchronous round trip.
        this.permissionRequestCode = requestorType;
        this.pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(
                        prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both dialog buttons, so the which
                                // argument decides whether to ask the system or drop the request.
                                switch (which) {
                                    case (DialogInterface.BUTTON_NEGATIVE): {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                    break;
                                    case (DialogInterface.BUTTON_POSITIVE): {
                                        // Uses the stored code, so the result is routed to the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio289608.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                    break;
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestorType);
            }
        }
        else {
            // Requestor ids 1, 2 and 3 map to sound types 1, 2 and 4; for example an alarm request
            // arrives as 3 and setRingtone receives 4, the value getSoundTypeLabel accepts for
            // alarms.
            switch (requestorType) {
                case 1: {
                    setRingtone(position, 1);
                }
                break;
                case 2: {
                    setRingtone(position, 2);
                }
                break;
                case 3: {
                    setRingtone(position, 4);
                }
                break;
                default:
                    break;
            }
            // The granted path finishes synchronously, so the pending request is cleared straight
            // away.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge is in
     * milliseconds, and the callers pass 86400000 (24 hours) or 0. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.LOAD",
                null, this,
                Audio289608_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289608_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title becomes the item
     * title, a blank line, then the song title (or the item title alone when the song title is
     * empty), and the stream section lists online status, current and unique listeners, peak and
     * maximum listeners and bitrate, one per line. With null or empty metadata only the item title
     * remains and the stream section is empty; artist, album and year are always cleared and the
     * description always comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator is used, so each stream statistic lands on its own line
            // of the dialog text.
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's listener. It clears the task and the pending item at once,
     * then posts to the handler so the progress dialog is removed and the info dialog shown on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, metadata);
                    // Every newly opened dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    canFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unexpected mode draw the shuffle icon in the accent colour; SHUFFLE keeps
     * the current drawable and tints it with the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, reshuffling for SHUFFLE,
     * then updates the icon, stores the mode name under PLAYLIST_MODE and optionally shows a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeName) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
            // The service list is only reshuffled when there is no activity list or when
            // hasSameOrder reports its order differs from the freshly shuffled activity list; when
            // the two fields refer to one shared instance it has already been shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcList.hasSameOrder(playlist) : true)) {
                svcList.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // loadShuffleMode reads the same file and key, so the stored value is what later icons,
        // menus and newly built lists use.
        SharedPreferences prefs =
                getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; the toolbar buttons pass a message.
        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon in the primary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and OFF or anything else the repeat icon in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF:
                default: {
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode call rather than by
     * changing its list; the mode is also stored under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by the which argument;
     * cancelListener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * list; in every other case play is shown, including while the service plays a different list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisList = false;
        if (playing) {
            thisList = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) Audio289608.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio289608.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the cache service maps the URI to; the cache task uses it to decide whether a
     * downloaded flag still holds.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URI or for one equal to the stored lastBadHtml value, which stops a repeat
     * fetch after that failure.
     */
    private boolean canFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First gate for setting a sound on systems that require write-settings access: records the
     * request and asks the user. OK opens the system screen for this package with request code 50,
     * and onActivityResult continues from there; Cancel, back or any other button drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestorType, int position) {
        this.permissionRequestCode = requestorType;
        this.pendingRingtoneType = position;
        String prompt = getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(
                prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case (DialogInterface.BUTTON_NEGATIVE): {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                            case (DialogInterface.BUTTON_POSITIVE): {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its place. A service with
     * no list simply receives the new one. Otherwise, when the service's list does not equal the
     * activity's playlist, a service list that does not match the new one is left untouched; a
     * matching one passes its current index on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // When the index is -1 or no longer points at the playing item, the playing
                    // item is looked up in the new list by item and then by URI; for example the
                    // service plays an item that was at 3 and now sits at 5, so 5 is used. A
                    // result of -1 leaves the new list's own index unchanged.
                    if (index == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            index = newPlaylist.indexOf(lastItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(lastItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service already had a list, so play,
                // pause or stop carries over to the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, which is how menu-driven mode changes stay silent.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio289608.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means use the toolbar theme's text colour, and any other value is used as is.
     * The accent colour is then derived from that primary colour through the toolbar theme, or
     * equals it when the theme attribute is 0. Shuffle and repeat are tinted with the accent here;
     * updateShuffleIcon and updateRepeatIcon recolour them by mode later.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context dynamicColor = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getInactiveColor(dynamicColor, primaryColor);
        }
        View view;
        view = Audio289608.this.findViewById(R.id.play);
        if (view != null) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = Audio289608.this.findViewById(R.id.pause);
        if (view != null) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = Audio289608.this.findViewById(R.id.track_title);
        if (view != null) {
            TextView label = (TextView) view;
            label.setTextColor(primaryColor);
        }
        view = Audio289608.this.findViewById(R.id.time_current);
        if (view != null) {
            TextView label = (TextView) view;
            label.setTextColor(primaryColor);
        }
        view = Audio289608.this.findViewById(R.id.prev);
        if (view != null) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = Audio289608.this.findViewById(R.id.next);
        if (view != null) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = Audio289608.this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = Audio289608.this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = Audio289608.this.findViewById(R.id.time_total);
        if (view != null) {
            TextView label = (TextView) view;
            label.setTextColor(primaryColor);
        }
    }

    /**
     * type is the sound type value 1, 2 or 4. The checks run in order: external storage mounted, a
     * playlist present, a valid position with an item, the item not a live stream, and for
     * ringtones a phone radio; each failure shows a long toast. On success the item, the playlist
     * folder and the type go to SetRingtoneService, whose reply broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String error = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type));
                        Toast.makeText(Audio289608.this,
                                error,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(Audio289608.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // pass the item to the SetRingtoneService
                        Intent intent = new Intent(Audio289608.this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio289608.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio289608.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(Audio289608.this,
                    error,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio289608.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's list, hands the list to the service and sends the play
     * action with TRACK_INDEX. The adapter's item only confirms the index exists; without an
     * adapter, item or service nothing is sent, although the list's index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes setupSeekBar read the new track's now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent doubles as the bind intent when no connection exists yet; once
                // bound, setupSeekBar runs immediately instead.
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio289608.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels. The values are 1, 2 and 4 rather than 1, 2 and
     * 3, and anything else throws IllegalArgumentException, so callers must translate the alarm
     * requestor id 3 to 4 first.
     */
    private String getSoundTypeLabel(int type) {
        String label;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Audio289608.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from resources inside the playlist manager service. A bare expander with
     * path, modes and class name is registered as the manager's current playlist, then the intent
     * passes the ids of the four track resource arrays and asks for the result to be saved to the
     * JSON file. The refresh indicator stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289608_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289608/playlist_772900_703316_289608";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // Registered before startService, as savePlaylist does with the list it saves.
        Audio289608_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289608_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289608_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289608_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289608_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289608_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the list into it, then
     * scrolls to the row savePlaybackState stored under listIndex, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289608));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: track 0 starts if the service is stopped, or if it is
                // paused on a list that does not match; pendingRefresh is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default and converts it with valueOf, so the stored text
     * must be an exact constant name, which setRepeatMode guarantees by writing name(). The
     * fallback to the list, the service and finally OFF only applies when mode is still null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and as the
     * last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row, using 0 when none is fully visible because the layout
     * manager returns -1, plus the list's playback state name and current index. Nothing is saved
     * while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Only checks that the service holds a list matching this activity's list; it says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted with the app, so this returns true there
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
        return canWrite;
    }

    /**
     * Also forces the label visible, so stopping during a hidden tick does not leave the time
     * blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even without a menu item, so a later menu build does not show
     * the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up if needed, then zeroes it and the current-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) Audio289608.this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. It is enabled only while the service holds this list;
     * then the max comes from the duration, progress and labels from the service, the one-second
     * updater starts if playing, and a user drag seeks the service. Otherwise the bar is disabled.
     * Called on bind, in onStart, on Playing broadcasts and after a list loads.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) Audio289608.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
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
                    // The service holds this list but no track yet: the bar is enabled but stays
                    // at 0 and the time labels are left unchanged.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUserAction) {
                        // setProgress calls from the updater also reach this callback with
                        // fromUserAction false, so only drags by the user seek the service.
                        if (fromUserAction && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers the current list with the manager and asks it to write the list to the JSON file
     * that loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.SAVE",
                null, this,
                Audio289608_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289608_playlist.json");
        Audio289608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both icons follow the stored preferences rather than the current list.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one entry per enabled action, using the group id as the action code (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id as the row position;
     * onContextItemSelected decodes both. The ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289608_activity_title);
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
        return
                getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached for the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. That
     * screen returns no grant result, so access is checked again directly; when granted and a
     * request is still pending, the flow continues to the storage gate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays its current index, or 0 with no list; pause and
     * stop only send their actions. Prev and next go to the service only while it holds this list;
     * otherwise they just move the activity's list index and redraw the rows. Shuffle and repeat
     * are decided from the stored preference rather than the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Unlike playTrackAt, autoplay is not changed on this path.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Without this list in the service there is nothing to skip in the player, so only
                // the highlighted row changes.
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio289608.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio289608.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and the toast confirms the new state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position, where -1 means the item is not a row action, and the
     * group id carries the action. Groups 1 to 3 pass through the write-settings gate and then the
     * storage gate, 4 shares, 6 starts the info fetch, 11 to 19 act on downloads and playback of
     * that row, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int pos = menuItem.getItemId();
        if (pos == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            // Each sound action first needs write-settings access and then storage access; the
            // position and requestor id travel through both prompts in the two pending fields.
            int type = menuItem.getGroupId();
            switch (type) {
                case(1): {
                    if (ringtoneMenuEnabled) {
                        // "Set as ringtone"
                        if (canWriteSettings()) {
                            handleStoragePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                }
                break;
                case(2): {
                    if (notificationMenuEnabled) {
                        // "Set as notification sound"
                        if (canWriteSettings()) {
                            handleStoragePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                }
                break;
                case(3): {
                    if (alarmMenuEnabled) {
                        // "Set as alarm sound"
                        if (canWriteSettings()) {
                            handleStoragePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                }
                break;
                case(4): {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                String msg = formatNowPlaying(item);
                                // Uses the app name when the formatted text comes out empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(Audio289608.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio289608.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case(6): {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            pendingTrackItem = item;
                            // The fetch itself starts in onPrepareDialog, which runs every time
                            // showDialog displays this dialog.
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                }
                break;
                case(11): {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        // Live streams and items that are not downloadable are never sent to the
                        // cache; 11 asks for autoplay after the download, 12 does not.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            }
                            else {
                                // With the cache service unbound the same request goes out as an
                                // intent, which also starts AudioCacheService.
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case(12): {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case(13): {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                case(14): {
                    // Groups 14 and 15 both start the row's track the same way as a row tap.
                    playTrackAt(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case(15): {
                    playTrackAt(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case(16): {
                    if (audioService != null && playlist != null) {
                        // Pause and stop only act when this row is the current track of the list
                        // the service holds.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case(17): {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case(18): {
                    // Rewind: for the current track the player seeks to 0 and the saved progress
                    // is cleared; for other rows only the saved progress is cleared, which needs
                    // the cache service. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            refresh = true;
                        }
                        else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case(19): {
                    // Deleting falls back to an intent to AudioCacheService while the cache
                    // service is unbound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default: {
                    handled = super.onContextItemSelected(menuItem);
                }
            }
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores dialog and refresh
     * state, then obtains the playlist one of three ways. If the manager is idle and the list is
     * expandable, the saved JSON is loaded; if not expandable, the list is built directly from
     * resources; if the manager is already loading, its broadcast is awaited and the indicator is
     * shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289608_activity_title);

        ViewStub stub = (ViewStub) Audio289608.this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set on the inflated layout's root, which onToolbarSwatchReady
            // later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View infView = stub.inflate();
            if (infView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) Audio289608.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio289608.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) Audio289608.this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) Audio289608.this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) Audio289608.this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) Audio289608.this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) Audio289608.this.findViewById(R.id.recycler);
        // use this setting improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean handlingInfoDialog = false;
        // retrieve the data we were using
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes, character for character.
            this.lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            this.pendingTrackItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // An info dialog is being handled after recreation when either a fetch was in progress
            // or the info dialog was open.
            handlingInfoDialog = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString(
                    "StatusText");
            // The restored title is applied before the service reconnects, so the previous text
            // stays visible meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        this.pendingRefresh = false;
        if (!Audio289608_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289608_track_types,
                    R.array.Audio289608_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached list up to 24 hours old is accepted on a normal start; 0 is passed
                // while an info dialog is being restored.
                long maxAge = !this.showingTrackInfo && !handlingInfoDialog
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289608/playlist_772900_703316_289608";

                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio289608_track_files,
                        R.array.Audio289608_track_titles,
                        R.array.Audio289608_track_descriptions,
                        R.array.Audio289608_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.className = this.getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy the flags are recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289608_track_types,
                        R.array.Audio289608_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289608_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // let the volume keys change the music volume
        Audio289608.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(Audio289608.this,
                (LinearLayout) Audio289608.this.findViewById(R.id.contentAdLayout));

        // The current rotation is recorded at creation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies real
        // colours.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, and onPrepareDialog
     * refreshes the content each time one is shown. The info dialog's OK and cancel clear
     * showingTrackInfo; cancelling the progress dialog cancels a running fetch and removes the
     * dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, the share item is forced into the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and it is remembered
     * for showRefreshAction and hideRefreshAction, replaying a request that came before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAsAction);
                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any info fetch and drops the service reference once the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Repeat items need a list before they are handled; share, stop and goto_current_track are
     * handled directly, and anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item always just reports that there is no current track.
            case (R.id.goto_current_track):
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case (R.id.refresh): {
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case (R.id.repeat_mode_all):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_off):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_single):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case (R.id.share): {
                String msg = "";
                // The share text prefers the service's now-playing text, skipping the no-track
                // placeholder, and adds the URI for remote items; without a track it falls back to
                // the list's current item, and finally to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        msg += msg.length() > 0 ? " " : "";
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
            }
            break;
            case (R.id.shuffle_mode_off):
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case (R.id.shuffle_mode_on):
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case (R.id.stop):
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause so the list position and playback state are stored before the
        // activity may be stopped.
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, each section's heading, rule and text are shown or hidden together
     * depending on whether its value is empty, and the title falls back to a no-title string. For
     * the progress dialog it starts the fetch for pendingTrackItem, or removes the dialog when
     * there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the restored text has been laid
                            // out.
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
        } else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Streams use MetadataTask unless canFetchMetadata rejects the URI, in which case
                // the item's own details are shown with empty metadata.
                if (item.type.isLiveStream()) {
                    if (canFetchMetadata(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataTask.DownloadListener metadataListener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 are recorded, storing html in lastBadHtml
                                // for canFetchMetadata to compare against later URIs.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }
                        };
                        MetadataTask task = new MetadataTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // File tags take precedence; a null tags object falls back to the item's own
                    // title, album, artist and year, and the stream section stays empty for files.
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        trackInfoTitle = tags != null ? tags.title : item.title;
                                        trackInfoAlbum = tags != null ? tags.album : item.album;
                                        trackInfoArtist = tags != null ? tags.artist : item.artist;
                                        trackInfoYear = tags != null ? tags.year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri, or just uri when the playlist has no
                            // folder or an empty one; for example folder music and uri a.mp3 give
                            // music/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                // show what is known about the track without file tags
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        applyTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read by
                        // FileInfoTask from its URI.
                        FileInfoTask task = new FileInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Nothing to fetch, so the progress dialog is removed again straight away.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries matching the stored shuffle and repeat modes each time the menu is
     * shown, so they follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean sequential = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(
                        sequential
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the requestor ids from handleStoragePermission; a grant calls
     * setRingtone with the stored position and sound type 1, 2 or 4. An empty result array means
     * the prompt was cancelled. The pending request is cleared whatever the outcome, including for
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back to an expandable list repeats what the manager last did: expand again when its
     * status is EXPANDED, or reload the save with a 24-hour maximum age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289608_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; every other value
     * is written even when null or false so onCreate reads back a complete state.
     */
    @Override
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with a START intent unless already bound or pending, binds to the
     * cache service every time, and registers the three receivers if they are not registered.
     * setupSeekBar then leaves the bar disabled until onServiceConnected calls it again with the
     * service set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
                    null, this,
                    AudioService.class)
                    .putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, matched by the unbind onStop always makes.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, theFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, theFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, theFilter);
            }
        }

        setupSeekBar();
    }

    /**
     * Saves the list unless the manager is already saving, cancels the cache task, unbinds both
     * services and unregisters the receivers, then drops the cached views and hides the indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio289608_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }
        // The unbind also covers a bind that was requested but had not connected yet.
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the views are looked up again after restart, and so setupSeekBar refreshes
        // the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none, and the controls background only changes for a real swatch; the
     * theme colours are always reapplied from dominantColor, where -1 again means the toolbar
     * theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int dominantColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout l =
                    (LinearLayout) Audio289608.this.findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dominantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService result broadcasts; both actions are matched but show
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no feedback is shown
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
                // no feedback is shown
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored modes, sync it into the service, redraw and refresh the icons;
     * LOADED also saves the list and refreshes the seek bar and blink, while EXPANDED hides the
     * indicator. NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING
     * hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isSame is worked out before playlist is replaced, so it compares the service
                // with the old list; it is also true when the service has no list yet.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio289608_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // The service is given the new instance as well, so it does not keep playing
                    // the old instance that matched the old list.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // the saved list could not be opened
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio289608_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be an exact PlaylistStatus name, as valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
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
     * Ignores every broadcast unless the service holds this activity's list. STATE_CHANGED updates
     * the title, buttons, blink and progress for each state and redraws the rows; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra must be a PlaybackState name; valueOf throws on a missing or
                    // unknown value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows the no-track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Playing: {
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string; text arriving while the service is
                    // stopped blanks the title unless it already shows the no-track text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records for each list item in line with the files and
     * the player. It clears downloaded flags when auto cleanup is off or the file is gone, starts
     * queued downloads when downloading is allowed, sets PLAYING or STREAMING records that are not
     * the service's current track to STOPPED, and marks the current track from the service. It
     * returns whether anything changed; owner must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio289608 owner;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean result;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean autoCleanup = NetworkState.isCacheAllowed();
                boolean autoQueuing = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // AudioItem.empty() is compared instead when the service plays another list,
                    // so no row is treated as the current track.
                    AudioItem audioItem = isSamePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = owner.playlist.size();
                    result = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isSameTrack = item.isSameAs(audioItem);
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                // A record is cleared unless auto cleanup is on and the file
                                // exists; for example with auto cleanup off every downloaded
                                // record is cleared, and with it on only those whose file is
                                // missing.
                                if (cacheItem.downloaded && !(autoCleanup && owner.hasCachedFile(itemUri))) {
                                    owner.cacheService.setDownloaded(itemUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoQueuing && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // queued but not downloading, so start the download
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isSameTrack)) {
                                    owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record is set to STREAMING or PLAYING while the
                            // service plays, and to PAUSED while it is paused; a stopped player
                            // leaves it unchanged.
                            if (isSamePlaylist && isSameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int size = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.hasItem(itemUri)
                                    && owner.cacheService.getItem(itemUri).downloaded
                                    && !(autoCleanup && owner.hasCachedFile(itemUri))) {
                                owner.cacheService.setDownloaded(itemUri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg0) {
            Boolean result = (Boolean) arg0;
            // Redraws the rows only when the pass was not cancelled and changed at least one
            // record.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
