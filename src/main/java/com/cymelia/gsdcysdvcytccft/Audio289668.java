/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The playlist is either built at once from resource arrays or,
 * when Playlist.isExpandable says so, requested from Audio289668_PlaylistManager, whose broadcasts
 * deliver a new Playlist that is then handed to the service. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * modes persist in shared preferences, and track info is fetched in the background behind dialog 3
 * and then shown in dialog 2.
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
 * Acts as the click listener for the control buttons, and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls with a row position; those positions are used directly as
 * playlist indexes.
 */
public class Audio289668
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * One static helper shared by every instance of this screen; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and
     * onCreate carry them across activity recreation so a reopened dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to choose a fetch task, and showTrackInfo or a cancelled progress
     * dialog clears it. A non-null value is saved as "GettingTrackInfo", and onCreate then treats
     * the screen as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch (metadata, asset or file task). The progress dialog's cancel listener
     * and onDestroy cancel it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The string last reported by MetadataTask through onError with code -1 or -3. isNewBadHtml
     * compares a stream's uri against it, so a stream whose lookup failed is shown with empty
     * metadata instead of being fetched again. Declared volatile so a write made on another thread
     * is visible to the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be on screen: showTrackInfo sets it, the
     * dialog's OK button and cancel clear it. onPrepareDialog fills the dialog only while it is
     * true, and onCreate uses the saved value to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Builds the event key by lower-casing the type name and adding a suffix, so the result is
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. With a title, non-empty album, artist and year are
     * appended in that order inside parentheses, comma-separated; for example title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". A remote item also gets its uri after a
     * space. Without a title the uri alone is used, or "" when there is none. The label is finally
     * formatted into R.string.listening_to.
     */
    private String buildItemLabel(AudioItem audioItem) {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays "Song" rather than "Song ()".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = label + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // Remote items carry their uri so the shared text points at the stream. This
                // happens only in the titled branch; an untitled item already uses the uri as its
                // label.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                // Untitled items fall back to the uri, and a null item or missing uri yields an
                // empty label that is still passed through the format string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Last step before setItemAsSound. The request code and row are stored first, because when
     * permission is missing the answer arrives later in onRequestPermissionsResult, which reads
     * pendingItemIndex. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values
     * getSoundTypeName accepts. The pending pair goes back to -1 once the request ends in any way.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        // A non-zero result from checkSelfPermission means the write-storage permission is not
        // granted, so the request path runs instead of setting the sound.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, the user first sees a confirm
            // dialog, and the system permission request starts only if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog passes this one listener to both buttons, so the
                        // button is told apart by which: -2 is the negative (Cancel) button and -1
                        // the positive (OK) button.
                        switch (which) {
                            case -2:
                                Audio289668.this.pendingRequestCode = -1;
                                Audio289668.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // Uses the stored pendingRequestCode, not the method argument,
                                // because this callback runs after the dialog closes;
                                // onRequestPermissionsResult gets the same code back.
                                ActivityCompat.requestPermissions(Audio289668.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio289668.this.pendingRequestCode);
                                break;
                            default:
                                Audio289668.this.pendingRequestCode = -1;
                                Audio289668.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio289668.this.pendingRequestCode = -1;
                        Audio289668.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system request goes out directly; the grant is
                // handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. Request code 3 becomes
            // sound type 4, matching the alarm branch of getSoundTypeName.
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, 1);
                    break;
                case 2:
                    setItemAsSound(position, 2);
                    break;
                case 3:
                    setItemAsSound(position, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio289668_PlaylistManager to load the saved playlist file
     * "Audio289668_playlist.json", accepting it only within maxAgeMillis. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * NOT_LOADED triggers expandPlaylist. Callers pass 86400000 (24 × 60 × 60 × 1000 ms, one day)
     * or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.action.LOAD", null, this, Audio289668_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289668_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a fetch result from one of the info tasks' callbacks. The task and pending item are
     * dropped first, so a state save after this point does not restart the fetch. The dialog work
     * is posted to handler, which belongs to the thread that built the activity, so dialogs are
     * changed there whichever thread delivered the result.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata, TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String empty = "";
                    // Removes the progress dialog instead of dismissing it, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    Audio289668.this.removeDialog(3);
                    // Without stream statistics the title is the item's own title and the
                    // statistics row stays empty, which onPrepareDialog turns into a hidden row.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio289668.this.trackInfoTitle = audioItem.title;
                        Audio289668.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream reporting a song title gets it below the item title after a
                        // blank line, for example "Radio" + sep + sep + "Current Song".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio289668.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            Audio289668.this.trackInfoTitle = audioItem.title;
                        }
                        // Stream statistics become five lines joined by the platform line
                        // separator: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from a string
                        // resource.
                        Audio289668.this.trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and those rows stay hidden in the dialog. The
                    // description comes from the playlist item.
                    Audio289668.this.trackInfoArtist = info != null ? info.artist : empty;
                    Audio289668.this.trackInfoAlbum = info != null ? info.album : empty;
                    Audio289668.this.trackInfoYear = info != null ? info.year : empty;
                    Audio289668.this.trackInfoDescription = audioItem.description;
                    // A new result opens scrolled to the top; onPrepareDialog scrolls to this
                    // value, and onSaveInstanceState replaces it with the live offset.
                    Audio289668.this.trackInfoScrollY = 0;
                    Audio289668.this.showingTrackInfo = true;
                    Audio289668.this.showDialog(2);
                    Audio289668.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Set by playerConnection once bound and cleared only in onDestroy; most playback actions are
     * skipped while it is null.
     */
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private Playlist playlist;
    /**
     * serviceBound is true between connect and disconnect; serviceBindRequested is true from
     * bindService until onStop. Together they stop onStart and playTrack from binding twice and
     * let onStop unbind a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;
    /**
     * Runs when the player service binds. The seek bar is refreshed and the time label blinks if
     * this playlist is paused. If the service has no playlist or an empty one, it receives the
     * activity's with auto-play off. If the service's playlist matches the activity's, the
     * activity adopts the service's instance so the current index and state it shows are the ones
     * actually playing. The indicators are reloaded from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            Audio289668.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio289668.this.serviceBound = true;
            Audio289668.this.updateSeekBar();
            if (Audio289668.this.isPlayingCurrentPlaylist() && Audio289668.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio289668.this.startBlinking();
            }
            if (Audio289668.this.playlist != null && Audio289668.this.audioService != null) {
                Playlist servicePlaylist = Audio289668.this.audioService.getPlaylist();
                // An empty service is given this playlist without starting playback, so Play works
                // straight away.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio289668.this.audioService.setPlaylist(Audio289668.this.playlist);
                    Audio289668.this.audioService.startIndex = 0;
                    Audio289668.this.audioService.setAutoPlay(false);
                } else if (Audio289668.this.playlist.matches(servicePlaylist)) {
                    Audio289668.this.playlist = servicePlaylist;
                    Audio289668.this.audioService.startIndex = 0;
                    Audio289668.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio289668.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts the first track now that the
                // service can take the play request.
                if (Audio289668.this.pendingRefresh) {
                    Audio289668.this.playTrack(0);
                    Audio289668.this.pendingRefresh = false;
                }
            }
            Audio289668.this.updateShuffleIndicator(Audio289668.this.loadShuffleMode());
            Audio289668.this.updateRepeatIndicator(Audio289668.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio289668.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service and points it at this screen's own cache file,
     * "Audio289668_cache.dat", so its per-track state is kept apart from other screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            Audio289668.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio289668.this.cacheBound = true;
            Audio289668.this.audioCacheService.setCurrentCacheFile("Audio289668_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio289668.this.cacheBound = false;
            Audio289668.this.cacheHandle = null;
        }
    };
    private CacheLoader cacheHandle;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 in both means no pending request. They carry a context-menu "set as sound" request across
     * the write-settings screen (request code 50), the storage permission dialogs and
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both start at the same value and are replaced in applyThemeColors. tintColor colors icons,
     * time labels and the shuffle or repeat indicator when that mode is on; activeTintColor holds
     * ThemeUtils.getInactiveColor of tintColor and colors those indicators when their mode is off.
     */
    private int tintColor = -536870913;
    private int activeTintColor = -536870913;
    /**
     * When true, refreshList or the service connection starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuVisible decides whether the toolbar share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the resource arrays describe a playlist that must be expanded by
     * Audio289668_PlaylistManager; it selects the load, save and expand paths in onCreate,
     * onRestart and onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * an expand request made before the menu existed, so onCreateOptionsMenu can show the progress
     * action later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Visibility the time label takes on the next blink tick; it flips each tick.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;

    /**
     * Passes the same click listener to both buttons, so callers must switch on which (-1 OK, -2
     * Cancel); dismissing the dialog without a button goes to onCancelListener.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False for a null uri and for the value last recorded by the metadata onError callback.
     * Example: after a failure stores "x", a second info request for uri "x" shows empty metadata
     * without refetching, while uri "y" is fetched.
     */
    private boolean isNewBadHtml(String urlHtml) {
        return urlHtml != null && !urlHtml.equals(this.lastBadHtml);
    }

    /**
     * Needed on API 23 and later before a sound can be set. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult then continues with
     * ensureStoragePermission for the stored request; Cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly delivered playlist to the service while keeping playback continuous. When the
     * service's playlist is not the activity's field, it must match the new list or nothing is
     * handed over. The current index is then carried across: taken from the service's playlist
     * when its item is still the service's current item, otherwise found in the new list by item
     * and then by uri. For example, if the service plays row 3 and that row's item is current, the
     * new list is set to row 3.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds the activity's field playlist, the index copy is
                // skipped and only the playback state is updated.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when the item at that index is the one the service
                    // is actually playing; after reordering, the playing item is looked up
                    // instead.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = playlist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                // A lookup by uri catches an item that was rebuilt as a new object
                                // with the same source.
                                playlistIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An item missing from the new list gives -1, which is not valid, so the new
                    // list keeps its own current index.
                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copies Playing, Paused and the other states so the adapter draws the playing row
                // correctly.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private Toast toast = null;

    /**
     * Empty or null text is ignored. One Toast is kept and reused, so a new message replaces the
     * one on screen instead of queueing another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (Android 6.0) there is no write-settings grant to check, so true is
        // returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * -1 until onCreate resolves the app name resource; share text falls back to that name when no
     * track label exists.
     */
    int appNameResId = -1;

    /**
     * Colour -1 means no swatch colour: the text colour of the toolbar theme is used if that
     * attribute resolves. The inactive variant is then derived from the chosen colour. SRC_IN
     * filters recolour the icon shapes; text views get the colour directly. Views that are missing
     * from the layout are skipped.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = color;
        }

        this.activeTintColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * SHUFFLE draws the indicator in full tint, and every other mode draws the shuffle icon in the
     * inactive tint, so the icon shows whether shuffling is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, shuffling when
     * SHUFFLE is chosen. The service's playlist is shuffled again only when hasSameOrder says its
     * order differs from the activity's playlist, or the activity has none. The mode is then saved
     * as "PLAYLIST_MODE" with commit, which writes synchronously, so loadShuffleMode sees it at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service playlist that already has the activity's new order (for example the same
            // object) is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu calls pass null and stay silent; the toolbar button passes a message that
        // is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon in full tint, ALL_TRACKS
     * the repeat icon in full tint; other values fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then on the activity's playlist, redraws the indicator and
     * saves it as "REPEAT_MODE" with commit; loadRepeatMode reads that key for the cycle in
     * onClick and the checked menu item.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Checks are made in this order: external storage mounted, playlist present, valid row, item
     * not a live stream, and telephony present when a ringtone is wanted. The first failure is
     * reported as a long toast and nothing is started. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type. soundType must be 1, 2 or 4, because
     * getSoundTypeName throws for any other value.
     */
    private void setItemAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; if the layout lacks it the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, then checks through the adapter that the row exists before any
     * service call. The playlist goes to the service with auto-play off, and the play intent
     * carries TRACK_INDEX; it is sent with startService so playback continues after the activity
     * unbinds. Clearing trackTitleView makes updateSeekBar fetch the new now-playing text. If the
     * service is not bound yet, the same intent is used to bind, and playerConnection refreshes
     * the screen on connect.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, which callers avoid by passing only these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text last shown in the title view. It is saved across recreation, and the Stopped
     * handling compares it with R.string.no_track to decide whether to clear it.
     */
    private String statusText;

    /**
     * Records the text before touching the view, so it is saved even when the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio289668_PlaylistManager. A
     * descriptor with path, source, modes and class name is set as the manager's current playlist
     * before the EXPAND intent, which sends the ids of the track file, title, description and type
     * arrays and asks the manager to save the result. The refresh action shows progress until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289668_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289668/playlist_772900_703316_289668";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio289668_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289668_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289668_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289668_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289668_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289668_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It scrolls to
     * the row saved as "listIndex" by savePlaylistState, or row 0 on a first run. A pending
     * refresh starts track 0 only when the service is stopped, or paused on a different playlist,
     * so a paused track of this list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio289668));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Example: paused on this same playlist, samePlaylist is true and nothing
                // restarts; paused on another playlist, track 0 of this one starts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. Enum valueOf returns a constant or throws, so the
     * playlist, service and OFF fallbacks below apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL; the fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshList to scroll back to, plus the playlist's
     * playback state name and current index. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, which is stored as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and Playlist.matches says it is the
     * one the service holds. Many UI updates and broadcasts are ignored when it is false, so
     * another screen's playback does not drive this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; phone type 0 (PHONE_TYPE_NONE) means
     * none, as on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the refresh menu item in place its action view is expanded now. Otherwise the flag
     * makes onCreateOptionsMenu do it once the menu is built, and it is saved across recreation.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Clears the deferred request as well, so a menu built later does not show progress for an
     * expand that has finished.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * service's path for that uri exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Created with the activity on that thread's looper; showTrackInfo and the asset error path
     * post their dialog changes here.
     */
    private final Handler handler = new Handler();

    // Toggles the current-time label on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored visibility and flips it, so the label alternates
            // between shown and hidden on successive ticks.
            if (Audio289668.this.currentTimeView != null) {
                if (Audio289668.this.blinkVisible) {
                    Audio289668.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio289668.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio289668.this.blinkVisible = !Audio289668.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself after 1000 ms
     * while the service is playing; once playback stops the loop ends until updateSeekBar starts
     * it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio289668.this.audioService != null) {
                if (Audio289668.this.seekBar != null) {
                    int position = Audio289668.this.audioService.getPosition();
                    if (position != -1) {
                        Audio289668.this.seekBar.setProgress(position);
                        Audio289668.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio289668.this.seekBar.setProgress(position);
                        Audio289668.this.setCurrentTimeText("0:00");
                    }
                    if (Audio289668.this.audioService.isPlaying()) {
                        Audio289668.this.seekBar.postDelayed(Audio289668.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Forces the label visible after stopping, because the timer may stop during a hidden tick.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Re-finds the seek bar and enables it only when the service is playing this playlist,
     * returning early otherwise. With a track loaded, max is the duration, the title is refreshed
     * when trackTitleView was cleared, position and total time are set (-1 shows "0:00"), and the
     * one-second progress loop starts if playing. The listener seeks only on user drags while this
     * playlist is playing. Play/pause buttons are updated last.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                String time = "0:00";
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTimeText(time);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls pass fromUser false, so only drags reach
                    // seekTo; the time label follows the drag even when the service is playing
                    // another list.
                    if (fromUser && Audio289668.this.audioService != null) {
                        if (Audio289668.this.isPlayingCurrentPlaylist()) {
                            Audio289668.this.audioService.seekTo(progress);
                        }
                        Audio289668.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
    }

    /**
     * Shows exactly one of play or pause: pause only when playing is true and the service is
     * playing this playlist, play otherwise. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager takes the playlist object through its static setter, so it must be set before
     * the SAVE intent for "Audio289668_playlist.json" starts.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.action.SAVE", null, this, Audio289668_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289668_playlist.json");
        Audio289668_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the row, which onContextItemSelected reads back as the
     * playlist index. Track info is offered only when the row has an item, and ringtone only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289668_activity_title);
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
        // Class names of the parent screens, read from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If the grant is now
     * present and a request is pending, the flow continues with the storage permission; otherwise
     * the pending request is dropped. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts the current
     * index, or 0 without a playlist. Pause and stop send the service's own action intents.
     * Previous and next go to the service when it is playing this list; otherwise they only move
     * this playlist's index and redraw the rows. The shuffle button toggles, and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved preference.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(previousIntent);
                } else if (this.playlist != null) {
                    // Without the service playing this list, only the highlighted row changes;
                    // nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist, so it works
                // before any playlist has loaded.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row and the group id the action. Sound entries (groups 1 to 3) need the
     * write-settings grant first and then storage permission; share sends the row's label; 6 opens
     * track info; 11 and 12 download with and without auto-play; 13 cancels; 14 and 15 play; 16
     * and 17 pause or stop only the current playing row; 18 rewinds; 19 deletes the cached file.
     * An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Example: a ringtone on API 23 without the grant goes to
                        // requestWriteSettingsPermission(1, row), the settings screen,
                        // onActivityResult(50), ensureStoragePermission(1, row) and finally
                        // setItemAsSound(row, 1).
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String string = buildItemLabel(item);
                                if (string.length() == 0) {
                                    string = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", string);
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
                // Stores the item and opens the progress dialog; onPrepareDialog(3) starts the
                // fetch and showTrackInfo replaces the dialog with the result.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service downloads directly; otherwise a DOWNLOAD intent starts the
                        // service with the uri and the auto-play flag.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the service holds this playlist and the row is its
                    // current index, so pausing some other row does not touch playback.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind: on the playing row the service seeks to 0 and the stored cache
                    // progress is reset; on other rows only the stored progress is reset, which
                    // needs the cache service. The rows are redrawn whenever something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean refreshList;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts it with the uri.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result at once and skip the handled
                    // flag.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the screen. The control bar is inflated into its stub and every control button gets
     * this activity as click listener. Saved state restores the track info fields, title text and
     * refresh flags. Unless the manager is already loading, an expandable playlist is requested
     * with loadPlaylist, while a plain one is built from the resource arrays and shown at once.
     * Volume keys, ads, rotation and theme colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289668_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(-1);
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The RecyclerView is required: later code calls recyclerView.getAdapter without a null
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress, which counts as restoring track
            // info for the load age chosen below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // When the manager is already loading, for example after a rotation during a load, no
        // second request is sent; the result reaches the receiver that onStart registers.
        if (!Audio289668_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289668_track_types, R.array.Audio289668_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old (86400000 ms); when
                // track info is being shown or restored the max age passed is 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289668/playlist_772900_703316_289668";
                Playlist.PlaylistExpander playlistExpander = expander.withResources(this, R.array.Audio289668_track_files, R.array.Audio289668_track_titles, R.array.Audio289668_track_descriptions, R.array.Audio289668_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.className = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation the saved values stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289668_track_types, R.array.Audio289668_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio289668_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds managed dialogs. Dialog 2 shows track info, and OK or cancel clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running task and
     * removes the dialog so the next request starts from a fresh one. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio289668.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio289668.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio289668.this.trackInfoTask != null) {
                            Audio289668.this.trackInfoTask.cancel(true);
                            Audio289668.this.trackInfoTask = null;
                            Audio289668.this.pendingItem = null;
                            Audio289668.this.removeDialog(3);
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
     * Inflates the options menu. When share is enabled it is forced onto the toolbar (2 is
     * SHOW_AS_ACTION_ALWAYS) with the share icon; otherwise it is removed. The refresh item is
     * kept only while needRefreshAction is set, and a deferred progress request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops blinking and the info fetch so their callbacks do not touch a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position and then re-expands the playlist from resources. Share uses
     * the service's now-playing text when it has a track, ignoring the no_track placeholder and
     * adding the uri for remote items; without a track it uses the current playlist item's label;
     * with neither it falls back to the app name. The repeat items act only when a playlist
     * exists.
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
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String string = "";
                // Without a track loaded the text comes from the playlist, so sharing works before
                // anything has played.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        string = buildItemLabel(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        string = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                if (string.length() == 0) {
                    string = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track on each pause, so refreshList can scroll back
        // after a return or recreation.
        savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills each row from the trackInfo fields and hides a row's heading, divider
     * line and text together when its value is empty. The saved scroll offset is applied in a
     * posted runnable, after the dialog has laid out its content. For dialog 3, starts the fetch
     * for pendingItem: stream metadata, asset tags or file tags. With no pending item the progress
     * dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is left as is when no result is pending, for example when the platform
            // re-prepares it after a recreation before any new result.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleView.setText(this.trackInfoTitle);
                }
            }
            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(this.trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                // The scroll is applied only when a description exists; the other branches return
                // before reaching it.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio289668.this.trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A stream that last failed is shown at once with empty metadata; any other stream
                // is fetched with MetadataTask, whose success calls showTrackInfo without file
                // tags.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.DownloadListener metadataListener = new MetadataTask.DownloadListener() {
                            @Override
                            public void onError(String badHtml, int code) {
                                // Only a failure replaces lastBadHtml, so a later good
                                // fetch does not clear an earlier entry.
                                if (code == -1 || code == -3) {
                                    Audio289668.this.lastBadHtml = badHtml;
                                }
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                Audio289668.this.showTrackInfo(item, metadata, null);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio289668.this.showTrackInfo(item, TrackMetadata.empty(), info);
                        }
                    };
                    // Files packed with the app are read through an asset file descriptor;
                    // anything else goes to FileInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a folder; for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3", and a
                            // null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio289668.this.removeDialog(3);
                                        Audio289668.this.showTrackInfo(item, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio289668.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved preferences, so the menu
     * reflects changes made through the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // OFF's item is preselected, so a mode not listed in the switch checks "off".
                int switchId = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case OFF:
                        switchId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        switchId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        switchId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(switchId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from ensureStoragePermission and map to sound types 1, 2 and 4. A
     * denied request or an empty result array does nothing. The pending pair is cleared in every
     * case, so a later settings result cannot replay it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed: EXPANDED
     * status triggers a new expansion, SAVED a reload accepting files up to one day old; other
     * states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289668_PlaylistManager.getStatus(this);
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
        // Marks a configuration change in progress; onPause resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields and refresh flags for onCreate. The live scroll offset is taken
     * from the dialog only while it is showing; otherwise no offset key is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with its START action unless a binding is live or pending; flag 1
     * is BIND_AUTO_CREATE. The cache service is bound as well, and the service, ringtone and
     * playlist-manager receivers are registered once each, since a non-null field skips
     * registration. updateSeekBar runs now so controls reflect the state before the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache reconciliation,
     * unbinds both services and unregisters the receivers registered in onStart. The cached title
     * view and seek bar are dropped so the next onStart looks them up again, and any refresh
     * progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio289668_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Unbinds even when the connection has not arrived yet, since bindService was already
        // called; both flags reset so onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        collapseRefreshAction();
    }

    private int toolbarColor;

    /**
     * A vibrant colour of -1 means none: the control bar keeps its background. The muted colour
     * drives icon and text tint, and -1 there makes applyThemeColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Applies service broadcasts to the controls, ignoring them unless the service is playing this
     * screen's playlist. State changes update the title, play/pause buttons, blinking and seek
     * bar, then redraw the rows so the playing row is marked. Position changes move the seek bar
     * and time, now-playing changes set the title, and errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio289668.this.isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button early so the user can stop a slow
                        // start, and resets the time to 0:00.
                        case Preparing:
                            if (Audio289668.this.audioService != null) {
                                Audio289668.this.setTrackTitle(Audio289668.this.audioService.getNowPlayingText());
                            }
                            Audio289668.this.updatePlayPauseButtons(true);
                            Audio289668.this.stopBlinking();
                            if (Audio289668.this.seekBar != null) {
                                Audio289668.this.seekBar.setProgress(0);
                            }
                            Audio289668.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio289668.this.seekBar == null) {
                                Audio289668.this.seekBar = (SeekBar) Audio289668.this.findViewById(R.id.seekbar);
                            }
                            if (Audio289668.this.seekBar != null) {
                                Audio289668.this.seekBar.setProgress(0);
                            }
                            Audio289668.this.setCurrentTimeText("0:00");
                            Audio289668.this.updatePlayPauseButtons(false);
                            Audio289668.this.stopBlinking();
                            // Clears the title on stop unless it is the no_track placeholder.
                            if (Audio289668.this.statusText != null && !Audio289668.this.statusText.equals(Audio289668.this.getString(R.string.no_track))) {
                                Audio289668.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets max and duration for the new track and restarts
                            // the one-second progress loop.
                            Audio289668.this.updateSeekBar();
                            Audio289668.this.updatePlayPauseButtons(true);
                            Audio289668.this.stopBlinking();
                            break;
                        case Paused:
                            Audio289668.this.updatePlayPauseButtons(false);
                            Audio289668.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio289668.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio289668.this.seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289668.this.seekBar.setProgress(position);
                        Audio289668.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text that arrives
                    // while stopped, when the title is not already the placeholder, is blanked so
                    // a stopped screen shows no stale track.
                    if (text != null && text.length() != 0) {
                        if (Audio289668.this.audioService != null && Audio289668.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio289668.this.statusText != null && !Audio289668.this.statusText.equals(Audio289668.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio289668.this.getString(R.string.no_track);
                    }
                    Audio289668.this.setTrackTitle(text);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action) && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio289668.this.setTrackTitle(message);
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
     * Applies results from Audio289668_PlaylistManager. LOADED and EXPANDED replace the activity's
     * playlist, apply the saved modes, sync it to the service and redraw the list and indicators.
     * LOADED also saves the playlist back through the manager and refreshes the seek bar and
     * blinking; NOT_LOADED starts an expansion from resources; EXPANDED and an ERROR with
     * ERROR_EXPANDING collapse the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or holds one that matches the old playlist. A service
                // playing another screen's list keeps it.
                boolean updateService = !(Audio289668.this.audioService == null || (Audio289668.this.audioService.getPlaylist() != null && !Audio289668.this.audioService.getPlaylist().matches(Audio289668.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio289668.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio289668.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio289668_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio289668.this.playlist = loadedPlaylist;
                    // A loaded file may carry older modes, so the saved preferences override them.
                    Audio289668.this.playlist.repeatMode = repeatMode;
                    Audio289668.this.playlist.shuffleMode = shuffleMode;
                    Audio289668.this.syncServicePlaylist(Audio289668.this.playlist);
                    Audio289668.this.refreshList();
                    Audio289668.this.updateShuffleIndicator(Audio289668.this.loadShuffleMode());
                    Audio289668.this.updateRepeatIndicator(Audio289668.this.loadRepeatMode());
                    Audio289668.this.savePlaylistToService();
                    if (updateService) {
                        Audio289668.this.audioService.setPlaylist(Audio289668.this.playlist);
                        Audio289668.this.audioService.startIndex = 0;
                    }
                    Audio289668.this.updateSeekBar();
                    if (Audio289668.this.audioService != null && Audio289668.this.isPlayingCurrentPlaylist() && Audio289668.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio289668.this.startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing suitable was saved, so the playlist is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                Audio289668.this.expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(Audio289668.this.audioService == null || (Audio289668.this.audioService.getPlaylist() != null && !Audio289668.this.audioService.getPlaylist().matches(Audio289668.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio289668.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio289668.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio289668_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio289668.this.playlist = loadedPlaylist;
                    Audio289668.this.playlist.repeatMode = repeatMode;
                    Audio289668.this.playlist.shuffleMode = shuffleMode;
                    Audio289668.this.syncServicePlaylist(Audio289668.this.playlist);
                    Audio289668.this.refreshList();
                    Audio289668.this.updateShuffleIndicator(Audio289668.this.loadShuffleMode());
                    Audio289668.this.updateRepeatIndicator(Audio289668.this.loadRepeatMode());
                    // The EXPAND request already asked the manager to save after expanding, so no
                    // SAVE is sent here.
                    if (updateService) {
                        Audio289668.this.audioService.setPlaylist(Audio289668.this.playlist);
                        Audio289668.this.audioService.startIndex = 0;
                    }
                }
                Audio289668.this.collapseRefreshAction();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289668.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error needs UI work: collapsing the progress action that
                    // expandPlaylist opened.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio289668.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the current playback state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The owning activity; must be set before execute, since doInBackground reads it without a
         * null check.
         */
        Audio289668 activity;

        /**
         * Walks the playlist until done or cancelled. A cached item whose file is missing, or when
         * caching is not allowed, loses its downloaded flag. Queued items start downloading when
         * downloads are allowed, and PLAYING or STREAMING marks on items that are not the
         * service's current one become STOPPED. The current item is then marked STREAMING, PLAYING
         * or PAUSED. Without a service only the downloaded-flag check runs. The return value says
         * whether any state was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is used so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Example: a cached item with downloaded true and its file deleted
                                // gets downloaded false and sets changed.
                                if (cacheItem.downloaded && !(storageReady && this.activity.hasCachedFile(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is written on each pass while playing or
                            // paused, so changed is true then and the rows are redrawn.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(storageReady && this.activity.hasCachedFile(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled, something changed and the
         * RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
