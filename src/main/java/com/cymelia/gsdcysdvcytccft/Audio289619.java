/*
 * Shows one audio playlist with play, pause, previous, next, shuffle, repeat and seek controls,
 * and drives playback through a bound AudioService and caching through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio289619_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver turns into a new currentPlaylist. Shuffle and repeat modes are stored in
 * the shared preferences named by prefsName, while list scroll position and playback state go to
 * the activity's own preferences. onStart binds both services and registers the receivers; onStop
 * saves, unbinds and unregisters them, so the service and cache fields are only usable between the
 * two. Track info and ringtone setting are multi-step flows driven by dialogs, permission
 * callbacks and pending fields.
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
 * Acts as the click listener for its own control buttons and, by passing itself three times to the
 * PlaylistAdapter constructor in updateList, as the adapter's item-click and context-menu
 * listener.
 */
public class Audio289619 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this screen; it is used here only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean initialized = true;

    /**
     * Last toolbar swatch color other than -1, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
     * recreation and compared with the no_track string by the service receiver.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; saved so a
     * recreated activity can show the dialog again and load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Visibility phase of the current-time view; flipped on each blinkTimer tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Shared by saveListState and updateList to save and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Play and pause buttons are looked up lazily and cached; exactly one of them is visible after
     * updatePlayPauseButtons.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Created and registered in onStart, unregistered and cleared in onStop, so a non-null value
     * means it is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true once playbackConnection connects; serviceStarting is set whenever
     * bindService is called, so onStop unbinds whenever either flag shows a bind was requested,
     * and both are cleared there.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Null until playbackConnection connects and again after onDestroy; every use is guarded by a
     * null check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set from the cache binder; when null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheSession;
    /**
     * Cancelled and cleared in onStop; nothing in this screen keeps a reference to a running task
     * after that.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list; after playbackConnection connects it can be the very same
     * object the service plays, so changing its index or modes then also changes the service's
     * list.
     */
    private Playlist currentPlaylist;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the playlist comes from the playlist manager; controls loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateList or service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean pendingRefresh;

    /**
     * Refresh action item, present only when needRefreshAction was true as the options menu was
     * built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = true;

    /**
     * Set true when a configuration change retains state and reset in onPause.
     */
    private boolean retainingConfig;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Resource id of the app name, resolved once in onCreate when still -1 and used as the share
     * fallback subject.
     */
    int appNameResId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queuing another.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyColors in onCreate before any icon is tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Request code for the system write-settings screen; kept apart from the permission request
     * codes 1 to 3, which are ringtone types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for a
     * permission result; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * These flags decide which context menu entries are added and whether their handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;

    /**
     * Track info texts filled by showTrackInfo, drawn by onPrepareDialog and saved in
     * onSaveInstanceState so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, captured on save and restored after
     * layout.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; non-null from the context menu choice until the result is
     * shown or the fetch is cancelled or fails.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be written from outside the main thread; hasNewHtml compares a
     * stream address with it.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item as "title (album, artist, year)" with only the parts
     * present, plus the address for remote items; for example title "Song", no album, artist "A",
     * year "1999" gives "Song (A, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                s = s + title;
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                // Remote items also carry their address, separated by a space when text already
                // exists.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
            } else {
                // An item without a title is described by its address alone.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = s + item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string, so it is never empty, even for
        // a null item where the argument is "".
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Second step of ringtone setting: needs storage write permission; if missing, asks (with an
     * explanation dialog when the platform suggests one) using the type code as the request code,
     * so onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Stored first so the dialog listeners and the permission callback can use them after this
        // method returns.
        pendingRingtoneType = type;
        pendingItemIndex = index;

        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explanation dialog: OK continues to the system request, while Cancel or
                // dismissal clears the pending values so a later result does nothing.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is used as the request code, matching the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio289619.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the type code is turned into the RingtoneManager type
            // right away.
            switch (type) {
                case 1:     setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2:     setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:     setRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default:    break;
            }
            // Cleared after an immediate attempt, whatever its outcome, so an old request is never
            // replayed.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of ringtone setting when the app cannot write system settings: asks for
     * confirmation, then opens the system screen; onActivityResult picks the flow back up with
     * REQUEST_WRITE_SETTINGS and the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }


    /**
     * True when the address is non-null and differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether to fetch live stream metadata.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillisecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.LOAD", null, this, Audio289619_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289619_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives the result of an info fetch and builds the texts for the info dialog; the UI work
     * is posted to the handler so it runs on the main thread even when the caller is not.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {

        // Cleared first so the progress dialog's cancel listener has no task left to cancel once
        // the result is in.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final AudioItem item = audioItem;
                    // Removing the progress dialog before showing the info dialog keeps only one
                    // of the two on screen.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    String lineSep = System.getProperty("line.separator");
                    // Null or the shared empty metadata means only the item title is shown and the
                    // statistics section stays hidden because its text is empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // The current song is appended after a blank line; for item "Radio X"
                            // and song "Tune" the title becomes "Radio X", an empty line, then
                            // "Tune".
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String metaOnline = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String metaListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String metaPeak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String metaMax = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String metaBitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Five statistics lines joined with the platform line separator: status,
                        // current and unique listeners, peak, max and bitrate.
                        trackInfoShoutcast = metaOnline + lineSep + metaListeners + lineSep + metaPeak + lineSep + metaMax + lineSep + metaBitrate;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the description at its top rather than a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle drawable with the inactive tint;
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the shown playlist and the service's playlist, updates the
     * icon, stores the mode, and shows message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only when switching to SHUFFLE; going back to SEQUENTIAL
                // leaves the current order to Playlist.
                currentPlaylist.shuffle();
            }
        }

        // Read once into a local so the checks and calls below use the same service reference.
        final AudioService srv = audioService;

        Playlist currentList = null;
        if (srv != null)
            currentList = srv.getPlaylist();

        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;

            // The service list is reshuffled only when it lacks currentPlaylist's order, so when
            // both names point at one shared object, as playbackConnection can arrange, it is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (currentPlaylist == null || !currentList.hasSameOrder(currentPlaylist))
                    currentList.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the getShuffleMode calls that follow, which read
        // preferences before the playlist, see the new value.
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the inactive tint, ALL_TRACKS the
     * plain drawable with the active tint, and ONE_TRACK the repeat-one drawable with the active
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (mode) {
                case OFF: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter with activeColor is the one left on the view.
                    int baseColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatBtn.setColorFilter(baseColor);
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the shown playlist, updates the icon, stores the
     * mode for getRepeatMode, and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Created with the activity, so posted runnables run on the thread that built it, the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * covers back press and outside touches.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * The pause button shows only when playing and the service is playing this screen's playlist;
     * otherwise play shows, so playback of another list never shows pause here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            //noinspection ResourceType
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
            //noinspection ResourceType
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

    /**
     * Moves the seek bar and time text once, then posts itself again after 1000 ms while the
     * service is playing; once playback stops it is no longer reposted, ending the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService srv = audioService;
            if (srv != null) {
                if (seekBar != null) {
                    int pos = srv.getPosition();
                    // -1 means the service has no position; the text then reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (srv.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores null or empty messages; otherwise reuses the single toast so repeated toggles
     * replace the shown text at once.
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
     * Picks the active color (the toolbar theme's text color when baseColor is -1, else
     * baseColor), derives the inactive color from it through the theme, and tints the controls:
     * transport buttons and times active, shuffle and repeat inactive until their icon updates
     * re-tint them.
     */
    private void applyColors(int baseColor) {
        if (baseColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = baseColor;
        }

        // If the toolbar theme cannot be resolved, inactive stays equal to active.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        //noinspection ResourceType
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks storage, then the playlist and index, then item rules, and only then starts
     * SetRingtoneService with the item, its folder and the type; each failed check shows its own
     * long toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            Playlist list = currentPlaylist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(itemIndex)) {
                    item = list.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isNonVoicePhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for types other than the three RingtoneManager ones, so
            // callers must pass one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up once and caches it; onStop does not clear this cache.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            //noinspection ResourceType
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the track at index: marks it current, hands the playlist to the service with autoplay
     * off and sends the play action with the index; the item is read from the adapter, so index is
     * an adapter position.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // Set before the service takes the playlist, so the service sees the chosen index.
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            final AudioService srv = audioService;
            if (srv != null) {
                srv.setPlaylist(currentPlaylist);
                srv.startIndex = 0;
                srv.setAutoPlay(false);

                Intent intent = new Intent(srv.getPlayAction(), null, this, srv.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next updateSeekBar sees a null view and refreshes the title from
                // the service's now-playing text.
                trackTitleView = null;

                // When not yet bound, the same play intent is also used to bind; the connection
                // callback then updates the seek bar, so only the bound case calls it here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            //noinspection ResourceType
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:         typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:     typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:            typeName = getString(R.string.alarm_sound); break;
            default:            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            //noinspection ResourceType
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from its resource arrays through the playlist manager: records a base
     * playlist with the current modes, sends EXPAND with the array ids and asks for the result to
     * be saved, then shows refresh progress until PLAYLIST_EXPANDED or an expansion error hides
     * it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289619_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289619/playlist_772900_703316_289619";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The built playlist becomes the manager's current playlist; the receiver later reads the
        // expanded result back through getCurrentPlaylist.
        Audio289619_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289619_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289619_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289619_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289619_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289619_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row and, if a refresh was pending, may start
     * track 0.
     */
    private void updateList() {
        final Playlist list = currentPlaylist;
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, list, R.layout.audio_list_row_audio289619));
            } else {
                PlaylistAdapter plAdapter = ((PlaylistAdapter) adapter);
                if (plAdapter != null) {
                    plAdapter.setPlaylist(list);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // Row index saved by saveListState; 0 on first run.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && list != null && audioService != null) {
                boolean playListsMatch = list.matches(audioService.getPlaylist());
                // && binds tighter than ||: track 0 starts when the service is stopped, or when it
                // is paused on a different list; a paused service on this list keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !playListsMatch) {
                    playTrack(0);
                }
                // Cleared only in the branch that checked it, so it waits until both a list and a
                // service exist.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Stored preference first, defaulting to OFF; the playlist, then the service, are asked only
     * when no preferences object is returned. valueOf throws on a stored string that is not a mode
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        if (settings != null) {
            String repeatStr = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference defaulting to SEQUENTIAL, then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(prefsName, 0);
        if (settings != null) {
            String sequence = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sequence);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state and current index, so updateList can scroll back later.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist matches the shown one; most controls
     * use it to decide between commanding the service and only moving the list selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonVoicePhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu shows it once the menu is built.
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
     * Also clears the deferred request so a later menu build does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, then enables and fills it only when the service plays this list: sets
     * max to the duration, the progress and both time texts, starts the updater while playing, and
     * installs a seek listener; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        //noinspection ResourceType
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final AudioService audioService = this.audioService;

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is refreshed only when no view is cached, which playTrack and
                    // onStop arrange by clearing the cache.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration is read again for the total-time text; -1 shows "0:00".
                    max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTime(TimeFormatter.format(max));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second updater; it stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call; only user drags seek, and only while this list is the
                // one playing, though the time text follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (Audio289619.this.audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    Audio289619.this.audioService.seekTo(position);
                                }
                                Audio289619.this.setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Leaves the buttons consistent with the service each time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands currentPlaylist to the manager and asks it to write the JSON file; the manager replies
     * with PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.SAVE", null, this, Audio289619_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289619_playlist.json");
        Audio289619_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updateShuffleAndRepeatIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected when the lists match
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this very playlist object, its index is left as
                // it is.
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies playback state so the new list reports the state the service is in.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row's menu with the action as group id and the row position as item id, which
     * onContextItemSelected reads back; each entry is added only when its allow flag is set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist list = currentPlaylist;
        if (list != null && list.isValidIndex(position)) {
            AudioItem item = list.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also depends on isNonVoicePhone, the same check setRingtone
            // applies to the ringtone type.
            if (allowRingtone && isNonVoicePhone()) {
                menu.add(MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(MENU_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(MENU_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289619_activity_title);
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
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the pending ringtone request
     * moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks by view id: play, pause and stop go to the service; previous and
     * next go to the service only when it plays this list, otherwise they just move the list's
     * selection; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();

            if (id == R.id.play) {
                AudioService srv = null;

                srv = audioService;

                if (srv != null) {
                    // The service gets this playlist before play, so play always applies to the
                    // shown list, starting at its current index or 0 when there is no list.
                    srv.setPlaylist(currentPlaylist);
                    srv.startIndex = 0;

                    Intent intent = new Intent(srv.getPlayAction(), null, this, srv.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                AudioService srv = audioService;
                if (srv != null) {
                    Intent intent = new Intent(srv.getPauseAction(), null, this, srv.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                AudioService srv = audioService;
                if (srv != null) {
                    Intent intent = new Intent(srv.getStopAction(), null, this, srv.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without this list playing, previous only moves the selection and redraws the
                    // rows; nothing is played.
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast confirming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keys in the prefsName preferences (modes) and in the activity preferences (player state,
     * current track).
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Context menu group ids; groups 1 to 3 equal the ringtone type codes passed to
     * setRingtoneWithPermission and used as permission request codes.
     */
    private static final int MENU_TRACK_INFO_ID = 6;
    private static final int MENU_RINGTONE_ID = 1;
    private static final int MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int MENU_ALARM_SOUND_ID = 3;
    private static final int MENU_SHARE_ID = 4;
    private static final int MENU_PLAY_ID = 14;
    private static final int MENU_RESUME_ID = 15;
    private static final int MENU_PAUSE_ID = 16;
    private static final int MENU_STOP_ID = 17;
    private static final int MENU_REWIND_ID = 18;
    private static final int MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int MENU_DOWNLOAD_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int MENU_DELETE_FROM_CACHE_ID = 19;

    /**
     * Reads the row position from the item id and the action from the group id; each known group
     * reports the item as handled even when its preconditions stop the action, and anything else
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int pos = item.getItemId();

        if (pos != -1) {

            int groupId = item.getGroupId();

            switch (groupId) {
                case MENU_PLAY_ID: {
                    playTrack(pos);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_RESUME_ID: {
                    playTrack(pos);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_PAUSE_ID: {
                    AudioService service = audioService;
                    if (service != null) {
                        Playlist list = currentPlaylist;
                        if (list != null) {
                            // Pause and stop act only when the service plays this list and the row
                            // is its current track; a tap on another row changes nothing.
                            if (list.matches(service.getPlaylist()) && list.isCurrentIndex(pos)) {
                                service.startIndex = 0;
                                service.setAutoPlay(false);
                                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_STOP_ID: {
                    AudioService service = audioService;
                    if (service != null) {
                        Playlist list = currentPlaylist;
                        if (list != null) {
                            if (list.matches(service.getPlaylist()) && list.isCurrentIndex(pos)) {
                                service.startIndex = 0;
                                service.setAutoPlay(false);
                                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Rewinding the current track seeks the service to 0 and clears its cached
                // progress; for any other row only the cached progress is cleared, and only when
                // the cache service is bound.
                case MENU_REWIND_ID: {
                    AudioService service = audioService;
                    if (service != null) {
                        Playlist list = currentPlaylist;
                        if (list != null) {
                            boolean changed = false;
                            if (list.matches(service.getPlaylist()) && list.isCurrentIndex(pos)) {
                                service.startIndex = 0;
                                service.setAutoPlay(false);
                                service.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(list.getUri(pos), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(list.getUri(pos), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Downloads and plays the item later: through the bound cache service, or, when
                // not bound, by starting AudioCacheService with AUTOPLAY true. Live streams and
                // items that are not downloadable are skipped.
                case MENU_DOWNLOAD_AND_PLAY_ID: {
                    Playlist list = currentPlaylist;
                    if (list != null) {
                        AudioItem item2 = list.getItem(pos);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Same as download-and-play, but with autoplay off in both paths.
                case MENU_DOWNLOAD_ID: {
                    Playlist list = currentPlaylist;
                    if (list != null) {
                        AudioItem item1 = list.getItem(pos);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_CANCEL_DOWNLOAD_ID: {
                    Playlist list = currentPlaylist;
                    if (list != null && cacheService != null) {
                        AudioItem item3 = list.getItem(pos);
                        if (item3 != null) {
                            cacheService.cancelDownload(item3.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_DELETE_FROM_CACHE_ID: {
                    Playlist list = currentPlaylist;
                    if (list != null) {
                        AudioItem audioItem = list.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case MENU_TRACK_INFO_ID: {
                    Playlist list = currentPlaylist;
                    if (list != null) {
                        AudioItem audioItem = list.getItem(pos);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                }

                // Ringtone setting first needs system write settings, then storage permission;
                // each step saves the type and row so it can resume after the system screen or
                // dialog.
                case MENU_RINGTONE_ID: {
                    if (allowRingtone) {
                        boolean canWriteSettings = canWriteSettings();
                        if (!canWriteSettings) {
                            requestWriteSettingsPermission(1, pos);
                        } else {
                            setRingtoneWithPermission(1, pos);
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_NOTIFICATION_SOUND_ID: {
                    if (allowNotification) {
                        boolean canWriteSettings = canWriteSettings();
                        if (!canWriteSettings) {
                            requestWriteSettingsPermission(2, pos);
                        } else {
                            setRingtoneWithPermission(2, pos);
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_ALARM_SOUND_ID: {
                    if (allowAlarm) {
                        boolean canWriteSettings = canWriteSettings();
                        if (!canWriteSettings) {
                            requestWriteSettingsPermission(3, pos);
                        } else {
                            setRingtoneWithPermission(3, pos);
                        }
                    }
                    handled = true;
                    break;
                }

                // Shares the row's now-playing text as plain text through the system chooser;
                // missing list or item shows an error toast instead.
                case MENU_SHARE_ID: {
                    if (allowShare) {
                        String shareText = null;
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem2 = currentPlaylist.getItem(pos);
                            if (audioItem2 != null) {
                                String title = getNowPlayingText(audioItem2);
                                if (title.length() == 0) {
                                    String subject = AppNameHelper.getAppName(this, appNameResId);
                                    title = getString(R.string.listening_to, subject);
                                }
                                shareText = title;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    handled = true;
                    break;
                }
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Dialog ids for showDialog and onCreateDialog; they live in a different number space from the
     * menu group ids.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;


    /**
     * Inflates the control bar, wires the buttons and list, restores saved dialog and refresh
     * state, and then gets a playlist: loaded or expanded through the manager when expandable,
     * otherwise built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289619_activity_title);

        //noinspection ResourceType
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the id the inflated layout already has.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            //noinspection ResourceType
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            //noinspection ResourceType
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        //noinspection ResourceType
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        //noinspection ResourceType
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        //noinspection ResourceType
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        //noinspection ResourceType
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean readdLastMissing = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when an info fetch or info dialog was in progress at save time; it makes the
            // playlist load accept a saved file of any age check with max age 0.
            readdLastMissing = pendingItem != null || showingTrackInfo;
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

        pendingRefresh = false;
        // When the manager is not already loading or expanding, this screen starts the work;
        // otherwise it waits for the manager's broadcast.
        if (!Audio289619_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289619_track_types, R.array.Audio289619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a saved playlist older than that is not accepted, and 0
                // is used while restoring the info dialog.
                loadPlaylist((!showingTrackInfo && !readdLastMissing) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289619/playlist_772900_703316_289619";
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown right away.
                Playlist.PlaylistExpander expander2 = expander.withResources(this, R.array.Audio289619_track_files, R.array.Audio289619_track_titles, R.array.Audio289619_track_descriptions, R.array.Audio289619_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.className = getClass().getName();
                currentPlaylist = expander2.build();
                updateList();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio289619_track_types, R.array.Audio289619_track_files);
            }
            // While an expansion is running, progress is shown so the user sees the pending
            // refresh.
            if (Audio289619_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        this.setVolumeControlStream(3);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take colors from the toolbar theme; onToolbarSwatchReady may apply
        // other colors later.
        applyColors(-1);
    }

    /**
     * Creates the track info dialog around an inflated view kept in trackInfoView, or the progress
     * dialog whose cancel stops a running fetch; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so a recreated activity does
                                // not show the dialog again.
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
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running; once showTrackInfo has
                        // cleared the task, the dialog is already being replaced.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an action when enabled, and keeps the refresh item
     * only when needRefreshAction is set, showing deferred refresh progress now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any info fetch and drops the service reference so later
     * callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; the shuffle items leave handled false, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Shows a fixed "no current track" toast whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // List position is saved before expanding so updateList can restore it once the
                // new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items act only when a playlist exists; otherwise the superclass handles
                // the item.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                AudioService srv = audioService;
                if (srv != null) {
                    Intent intent = new Intent(srv.getStopAction(), null, this, srv.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Share text prefers the service's now-playing text unless it is the no_track text,
            // then the list's current item, and falls back to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // Remote items add their address, as in getNowPlayingText.
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)) : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen is left, so it survives even if the activity
     * is destroyed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog from the stored texts, or, for the progress dialog, starts the
     * fetch for pendingItem by item kind: stream metadata, asset info or file info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its text is
                // non-empty; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling right away would use the old content height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams fetch metadata only when the address is not the one recorded in
                // lastBadHtml; otherwise the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        AudioItemListener listener7 = new AudioItemListener(this, audioItem);
                        MetadataTask task7 = new MetadataTask(listener7);
                        trackInfoTask = task7;
                        task7.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    AudioItemInfoCallback callback = new AudioItemInfoCallback(this, audioItem);
                    // Assets are opened from the app's assets by file descriptor; other items are
                    // passed to FileInfoTask by address.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // A non-empty playlist folder is prefixed; folder "music" and address
                            // "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemRefreshTask(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no pending item, as after a recreation where none was saved, an error toast
                // is posted.
                if (handler != null) {
                    handler.post(new Audio289619InfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes in preferences; an
     * unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used in setRingtoneWithPermission; a grant
     * continues with the saved row, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending values are cleared whatever the result, so a later result cannot reuse them.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED expands again and SAVED reloads the
     * saved file (at most 24 hours old); other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289619_PlaylistManager.getStatus(this);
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
     * Marks that state is being kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, dialog flags and texts, refresh flags and title; the description
     * scroll is read from the live view only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewGeneric = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewGeneric != null) {
                trackInfoScrollY = scrollViewGeneric.getScrollY();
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
     * Starts each visible period: reads the play mode, binds the playback service unless a bind is
     * already active or pending, binds the cache service, registers the three receivers once and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, keeping the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            // The receivers listen only for this app's own broadcast actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the service connects, so it usually just disables the bar;
        // playbackConnection calls it again once connected.
        updateSeekBar();
    }

    /**
     * Ends each visible period in reverse: saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the sync task, unbinds both services, unregisters the
     * receivers and drops cached views so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio289619_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when a bind was requested, as tracked by the two flags.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 colors the control bar; the text color is always passed on to
     * applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Preference file for shuffle and repeat modes; the list position and player state use
     * getPreferences instead, which is private to this activity.
     */
    private final String prefsName = "com.cymelia.gsdcysdvcytccft.AudioActivity";

    /**
     * On connect: takes the service from the binder, refreshes the seek bar, starts blinking if
     * this list is paused, then either adopts the service's matching non-empty playlist object or
     * gives the service this one, and starts a pending refresh.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // Adopting the service's own instance makes the list and the service share
                        // one Playlist, so index and mode changes apply to both.
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289619_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reconciles cache records with the playlist in the background: clears downloaded flags whose
     * files are missing or when caching is off, starts queued downloads when allowed, and sets the
     * playing, streaming, paused or stopped state of each row from the service. The activity field
     * must be set before execute, since the task reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio289619 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean prefetchEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing with the empty item matches
                    // no row as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    boolean changed = false;
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isValid = true;
                                    // With caching disallowed, every downloaded record is marked
                                    // not downloaded; with it allowed, only records whose file is
                                    // missing are.
                                    if (cacheEnabled) {
                                        boolean hasFile = activity.cacheService != null
                                                && key != null && key.length() > 0
                                                && new File(activity.cacheService.getFilePath(key)).exists();
                                        if (!hasFile) {
                                            isValid = false;
                                        }
                                    } else {
                                        isValid = false;
                                    }
                                    if (!isValid) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean isActiveTrack = isActive && isCurrent;
                                    if (!isActiveTrack) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    result = changed;
                } else {
                    result = false;
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isValid = true;
                                    if (cacheEnabled) {
                                        boolean hasFile = activity.cacheService != null
                                                && key != null && key.length() > 0
                                                && new File(activity.cacheService.getFilePath(key)).exists();
                                        if (!hasFile) {
                                            isValid = false;
                                        }
                                    } else {
                                        isValid = false;
                                    }
                                    if (!isValid) {
                                        activity.cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                result = false;
            }
            // The boolean is boxed because the raw AsyncTask returns an Object.
            return new Boolean(result);
        }


        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and changed at least one
            // record.
            boolean changed = ((Boolean) result).booleanValue();
            RecyclerView.Adapter adapter;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's list; broadcasts
     * about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Stopped resets the bar and time, shows play, stops blinking with the
                        // time visible, and blanks the title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                //noinspection ResourceType
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                boolean hasNoTrack = statusText.equals(getString(R.string.no_track));
                                if (!hasNoTrack) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }

                        // Playing refreshes the whole seek bar, which also restarts the
                        // once-per-second updater.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        // Preparing shows the new track's title and the pause button before
                        // playback starts, and resets position to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so each row shows its current
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while stopped, a real text is blanked unless
                    // the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state2 = audioService.getPlaybackState();
                        if (state2 == AudioService.PlaybackState.Stopped) {
                            boolean clearText = statusText != null && !statusText.equals(getString(R.string.no_track));
                            if (clearText) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title.
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    /**
     * Applies the playlist manager's results: a loaded or expanded list becomes currentPlaylist
     * with the stored modes, is synced to the service and shown; a failed load starts an
     * expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list only if it
                // had no list or was on the old shown one.
                boolean playAfterRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A list loaded from the file is saved again through the manager.
                    savePlaylist();
                    if (playAfterRefresh) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking restarts when the service is paused on the newly loaded list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        boolean isPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist expandedPlaylist = Audio289619_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode2;
                    currentPlaylist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The expanded list is not saved here because expandPlaylist already asked the
                    // manager to save after expanding.
                    if (playAfterRefresh) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
