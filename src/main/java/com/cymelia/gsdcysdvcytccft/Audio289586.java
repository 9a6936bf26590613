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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements three listener interfaces so the control buttons (onClick), row taps (onItemClick)
 * and row long-press menus (onCreateItemContextMenu) all land in this activity;
 * refreshPlaylistView passes this activity as the first three constructor arguments of the
 * adapter.
 */
public class Audio289586 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog ids for showDialog and removeDialog: the getting-info id shows an
     * indeterminate progress dialog while a lookup runs, and its result replaces it with the track
     * info dialog. Other ids fall through to the superclass in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The menu request codes serve three roles: the group id of context menu entries (the item id
     * carries the row index), the request code passed to ActivityCompat.requestPermissions, and
     * the value held in pendingRequestCode. onRequestPermissionsResult maps codes 1 to 3 back to
     * RingtoneManager types, so these values must stay distinct from each other and from 50, the
     * request code of the write-settings screen.
     */
    private static final int MENU_REQUEST_CODE_RINGTONE = 1;
    private static final int MENU_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int MENU_REQUEST_CODE_ALARM_SOUND = 3;
    private static final int MENU_REQUEST_CODE_SHARE_TRACK = 4;
    private static final int MENU_REQUEST_CODE_TRACK_INFO = 6;
    /**
     * Codes 11 to 19 select download, cache and playback actions in onContextItemSelected; like
     * the others they are compared against the menu item's group id.
     */
    private static final int MENU_REQUEST_CODE_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_REQUEST_CODE_DOWNLOAD_TRACK = 12;
    private static final int MENU_REQUEST_CODE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_REQUEST_CODE_PLAY_TRACK = 14;
    private static final int MENU_REQUEST_CODE_PLAY_CACHED_TRACK = 15;
    private static final int MENU_REQUEST_CODE_PAUSE_TRACK = 16;
    private static final int MENU_REQUEST_CODE_STOP_TRACK = 17;
    private static final int MENU_REQUEST_CODE_RESTART_TRACK = 18;
    private static final int MENU_REQUEST_CODE_DELETE_TRACK = 19;

    private static boolean enabled = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share actions use it to
     * build a fallback text when no track text is available.
     */
    int appNameResId = -1;
    private int swatchColor;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays describe a playlist that needs expanding by the playlist
     * manager service. It decides whether onCreate loads asynchronously, whether onRestart reloads
     * and whether onStop saves, and it is kept in the saved instance state so a recreated activity
     * need not recompute it while the manager is still busy.
     */
    private boolean playlistExpandable;
    /**
     * The activity's working playlist. It may be replaced by the service's own instance when both
     * match (onServiceConnected) or by the list the manager delivers; after such a swap the
     * adapter has to be pointed at the new object, as those paths do.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceStarting
     * is set once bindService has been issued but before a connection is reported; onStart skips
     * binding while either flag is set and onStop unbinds when either is set, so each bind is
     * paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Carry an in-flight ringtone request across the settings screen, permission dialogs and their
     * results: the menu request code and the playlist row index. -1 means nothing pending, and
     * each end path (grant, denial, cancel) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTitle, kept even when the title view is absent; it is saved in the
     * instance state and compared with the no_track string by the service receiver to decide
     * whether to clear the title.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays showRefreshAction when it is set.
     */
    private boolean progressWhenReady;
    private View trackInfoView;
    /**
     * Scroll offset and text of the track info dialog. showTrackInfo or the TrackInfoCallback fill
     * these fields, onPrepareDialog copies them into the dialog view, and onSaveInstanceState and
     * onCreate carry them across recreation so the dialog can be rebuilt without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the menu choice until a result, failure or
     * cancel clears it. It is saved as a Parcelable, so after recreation the restored progress
     * dialog's onPrepareDialog starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background lookup currently running, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it; the result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; cleared by its OK button or a cancel, saved across
     * recreation, and checked before onPrepareDialog fills the view.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose metadata fetch failed with code -1 or -3. isNewHtml compares
     * against it so the same stream is not fetched again and empty info is shown instead. The
     * field is volatile, so a write from one thread is visible to reads on another, and it is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Reloaded from the stored default play mode at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls and active mode indicators, and the tint for inactive indicators;
     * applyThemeColors overwrites both from the toolbar theme in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * When set, the next refreshPlaylistView or service connection starts playing row 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a non-configuration instance, which happens when it is
     * destroyed for a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it so its onPostExecute skips touching
     * the list.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * These flags gate both adding an entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected, so turning one off removes the action in both places.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable, and
     * saved across recreation so the menu is rebuilt the same way.
     */
    private boolean needRefreshAction;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the share item is forced
     * into the toolbar with its icon.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility the next blink tick gives the current-time view; each tick applies it and then
     * flips it, so the view alternates from tick to tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread, so runnables posted from lookup callbacks run on the UI thread where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService; its callbacks attach the activity to the service and reconcile
     * the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced, so the service
            // object is called directly rather than through the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar is updated before the playlists are reconciled below, using whatever
            // playlist the service already holds.
            updateSeekBar();
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // When the service holds this playlist and is paused, the elapsed time starts
            // blinking, as it does after a Paused broadcast.
            if (isPlaylistPlaying() && playbackState == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // The reconciliation below needs both the activity's playlist and the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no tracks, so it is given this playlist without
                // auto play; the service holds a matching list, so the activity adopts the
                // service's instance, letting both share one current index and state, and the
                // adapter is repointed; otherwise the service keeps its other playlist and nothing
                // is handed over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A refresh requested before the service was bound is carried out now by starting
                // row 0.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, which keeps download and playback state per track uri for
     * the row icons and the context actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the cache file that holds this screen's track records, so this playlist
            // screen uses its own file.
            cacheService.setCurrentCacheFile("Audio289586_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session is dropped together with the binding flag when the connection is
            // lost.
            cacheSession = null;
        }
    };

    /**
     * Blinks the elapsed-time view while playback is paused. Each tick sets the view visible or
     * invisible from blinkVisible and flips it; the Stopped, Preparing and Playing branches and
     * onStop force the view back to visible after stopping the timer, so it is not left hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Moves the seek bar and elapsed time once a second. It reposts itself only while the service
     * reports playing, so the chain ends by itself after pause or stop and is restarted by
     * updateSeekBar. A position of -1 means no position: the bar gets -1, which ProgressBar clamps
     * to its minimum, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row under listIndex, with the playback state name and current
     * track index of the playlist, in this activity's private preferences. When no row is fully
     * visible the index -1 becomes 0. refreshPlaylistView reads listIndex to scroll back, and
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    final private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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
     * True whenever the service exists and holds a playlist that matches this one, whether it is
     * playing, paused or stopped. The control, receiver and seek paths use it to decide whether
     * service state belongs to this screen.
     */
    final private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the share text for one item. With a title, artist, album and year are appended in
     * parentheses, separated by commas and skipping empty parts; remote items also get their uri
     * after a space. Without a title the uri is used alone. For example title Song, artist Ann, no
     * album, year 2001 gives Song (Ann, 2001), and album Live with no artist or year gives Song
     * (Live). The result is wrapped in the listening_to format string even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int artistLength = (artist != null ? artist.length() : 0);
                int albumLength = (album != null ? album.length() : 0);
                int yearLength = (year != null ? year.length() : 0);
                if (artistLength > 0 || albumLength > 0 || yearLength > 0) {
                    nowPlaying = nowPlaying + " (";
                    if (artistLength > 0) {
                        nowPlaying = nowPlaying + artist;
                        if (albumLength > 0) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (yearLength > 0) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (albumLength > 0) {
                        nowPlaying = nowPlaying + album;
                        if (yearLength > 0) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (yearLength > 0) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the material key to the shared helper, which answers whether the parent screen
        // can be navigated to.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Reads the repeat mode name from the preferences file shared with the mode setters,
     * defaulting to OFF. Enum valueOf throws IllegalArgumentException for an unknown stored name
     * and never returns null, so the fallback chain below runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL; the fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Returns audio_event, the analytics event key built from the activity type word.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view, which serves as the progress indicator while the
     * manager expands the playlist. Before the menu is created the request is stored in
     * progressWhenReady and replayed by onCreateOptionsMenu.
     */
    final private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the menu exists and in every case drops a pending replay, so a
     * finished expansion does not restart the spinner later.
     */
    final private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * SHUFFLE only recolors with the active tint and keeps the current drawable; the other
     * branches also reset the drawable and use the inactive tint. A layout without the indicator
     * view is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's. The activity list is
     * shuffled first; the service's list is shuffled only when hasSameOrder reports its order
     * differs from the activity list, or when the activity has no playlist. The mode is then
     * stored for getShuffleMode, and a message is shown only when one is given, so menu choices
     * pass null to stay silent.
     */
    final private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        shouldShuffle = true;
                    }
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
     * with the active tint, ALL_TRACKS the plain drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first so the running playback follows it, then to the
     * activity's playlist, the icon and the stored preference read by getRepeatMode.
     */
    final private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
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
     * Asks the playlist manager service to load the saved JSON playlist for this screen, passing a
     * maximum age in milliseconds. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.LOAD", null, this,
                Audio289586_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289586_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A skeleton
     * playlist carrying the path, source, current modes and class name is put into the manager's
     * static slot before startService, and the intent carries the resource array ids plus a
     * request to save after expanding. PlaylistManagerReceiver reads the result from the same slot
     * on PLAYLIST_EXPANDED; the spinner shown here is hidden on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio289586_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.path = "Audio289586/playlist_772900_703316_289586";
        pl.source = Playlist.PlaylistSource.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.className = getClass().getName();
        Audio289586_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289586_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289586_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289586_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289586_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289586_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it has to
     * be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.SAVE", null, this,
                Audio289586_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289586_playlist.json");
        Audio289586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row stored by savePlaylistState. A pending refresh starts row 0 when the service is stopped,
     * or paused on a different track list; a paused service on the same tracks is left alone.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio289586);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * A single Toast is reused, so quick repeated messages replace the text on screen instead of
     * queueing one toast each. Empty or null messages show nothing.
     */
    final private void showToast(String message) {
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
     * Looks the seek bar up again on every call because onStop drops it. The bar is enabled only
     * when the service holds this playlist; with a track, its maximum is the duration and the
     * elapsed and total times are filled, with 0:00 for the value -1. The title is taken from the
     * service only while titleView is null, which playTrack and onStop arrange; later title
     * changes arrive by broadcast.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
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
                    // Restarts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only when the service holds this
                // playlist; programmatic setProgress calls pass fromUser false and are ignored, so
                // the updater does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Buttons are synced last, after the service state was read above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when asked for and when the
     * service holds this playlist. The views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlaylistPlaying();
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

    /**
     * Lazily caches the total-time view; setText is skipped when the layout has none.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Lazily caches the elapsed-time view, the same view the blink timer toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved instance state and the
     * receiver's no_track comparisons see the latest text.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A color of -1 means take the text color of the toolbar theme; otherwise the given color
     * becomes the active tint. The inactive tint is derived from the active one through ThemeUtils
     * when a toolbar theme is set, else equals it. When -1 is passed and no toolbar theme
     * attribute resolves, activeColor keeps its earlier value. Play, pause, previous, next and the
     * time and title texts get the active tint; shuffle and repeat get the inactive tint until
     * their update methods recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = primaryColorId;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int secondaryColorId = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
            inactiveColor = secondaryColorId;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Marks the row current, then reads the item from the adapter; nothing is played when the
     * adapter, the item or the service is absent. The service receives this playlist and a play
     * intent carrying the row index. titleView is dropped so the next updateSeekBar takes the new
     * title from the service, and the service is bound when no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException. setAsRingtone passes only the three supported types.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Reports telephony unless the telephony manager says PHONE_TYPE_NONE; when no manager is
     * returned the device counts as having phone service. It hides the ringtone entry and blocks
     * setting a ringtone on devices without a phone radio.
     */
    final private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Before API 23 the permission to change system settings is granted at install, so true is
     * returned; from 23 on, Settings.System.canWrite tells whether the user allowed it.
     */
    final private boolean canWriteSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                canWriteSettings = true;
            }
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Shows an OK and Cancel dialog; backing out of it calls cancelListener.
     */
    final private void showConfirmDialog(String message,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog =
                builder.setMessage(message).
                        setPositiveButton(android.R.string.ok, positiveListener).
                        setNegativeButton(android.R.string.cancel, positiveListener).
                        setOnCancelListener(cancelListener).
                        create();
        dialog.show();
    }

    /**
     * Remembers the request and asks the user to allow system settings changes. OK opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the request through handleRingtoneRequest if the permission was granted; the other button or
     * a cancel clears the pending request.
     */
    private void handleSettingsPermission(int dialogId, int index) {
        pendingRequestCode = dialogId;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list equals the activity's current playlist, only the
                // playback state is copied below. Otherwise a service list that does not match the
                // new one is left untouched and the method returns before setPlaylist, so
                // unrelated playback continues.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is actually playing; otherwise the playing item is located in the
                    // new list by item and then by uri, giving -1 when it is not found or nothing
                    // plays.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 keeps the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the paused, playing or stopped state so the new list shows the same state
                // as the playback it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without any playlist skips the reconciliation and receives the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs external storage write permission before setting a sound. Without it, a rationale
     * dialog leads to the system request, or the request is made directly; in both cases the
     * request code is the menu code, and onRequestPermissionsResult completes the job using the
     * stored row index. With permission, the sound is set at once and the pending values are
     * cleared.
     */
    private void handleRingtoneRequest(final int dialogId, final int index) {
        pendingRequestCode = dialogId;
        pendingRingtoneType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289586.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, dialogId);
            }
        } else {
            // Any other code sets nothing but still clears the pending values below.
            switch (dialogId) {
                case MENU_REQUEST_CODE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_REQUEST_CODE_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams and, on devices
     * without telephony, ringtones are refused with a toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    final private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An index that isValidIndex rejects leaves item null and produces the
                // could-not-get toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio289586.this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (type == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
                        Toast.makeText(Audio289586.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio289586.this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio289586.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio289586.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio289586.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the dialog fields for a live stream and shows the track info dialog. The pending item
     * and task are cleared at once, while the UI work is posted to the handler because the caller
     * may be a task callback. Empty metadata gives the item title alone and no statistics; artist,
     * album and year are set empty so onPrepareDialog hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The value from TrackMetadata.empty() is compared with ==, so only that exact
                    // instance counts as empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        // getSongTitle() must not return null here, because length() is called
                        // on it. The description is appended below the title after a blank line.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds a five-line statistics block: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        String status = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        StringBuilder sb = new StringBuilder(status);
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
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
     * True only for a non-null uri that differs from the last failed one; a null uri or a repeat
     * of a failure goes straight to empty track info.
     */
    private boolean isNewHtml(String s1) {
        return s1 != null && !s1.equals(lastBadHtml);
    }

    /**
     * Type label reported to analytics; getEventKey builds its lowercase event key from the same
     * word.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Tells the base activity not to apply a custom window color, that this is a list rather than
     * a detail screen, and that a toolbar is used.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the class names listed in the activity_000_classes array to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Routes control taps. Play, pause and stop go to the service as intents and do nothing
     * without a service. Previous and next go to the service when it holds this playlist;
     * otherwise they only move the activity's current row and redraw the list, without playback,
     * and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            switch (viewId) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before the play intent, so play
                        // targets this screen's tracks, starting from the playlist's current row,
                        // or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        final String eventKey = getEventKey();
                        final String label = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Without the service owning this list, previous and next only move the
                        // playlist's current row; how the index moves at either end is up to
                        // Playlist.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio289586.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio289586.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and
                    // announces the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example
                    // two taps starting from OFF end on ALL_TRACKS.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            final String eventKey = getEventKey();
            final String label = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action code as group id and the row index as item id, which
     * onContextItemSelected reads back. Track info is offered only when the row has an item, the
     * ringtone entry only on devices with telephony, and each sound and share entry only while its
     * flag is on. An invalid row gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_REQUEST_CODE_TRACK_INFO, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_REQUEST_CODE_RINGTONE, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_REQUEST_CODE_NOTIFICATION_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_REQUEST_CODE_ALARM_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_REQUEST_CODE_SHARE_TRACK, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action. An id of -1 and unknown
     * groups go to the superclass; every known group reports handled, even when its checks skip
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_REQUEST_CODE_RINGTONE:
                    // Setting a sound first needs permission to change system settings, then
                    // storage permission: with the first granted the request goes straight to
                    // handleRingtoneRequest, otherwise through the settings screen and
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(MENU_REQUEST_CODE_RINGTONE, itemIndex);
                        } else {
                            handleSettingsPermission(MENU_REQUEST_CODE_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case MENU_REQUEST_CODE_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(MENU_REQUEST_CODE_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            handleSettingsPermission(MENU_REQUEST_CODE_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case MENU_REQUEST_CODE_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(MENU_REQUEST_CODE_ALARM_SOUND, itemIndex);
                        } else {
                            handleSettingsPermission(MENU_REQUEST_CODE_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;

                // Shares a plain-text description of the row through ACTION_SEND, falling back to
                // a listening_to text with the app name when the built text is empty.
                case MENU_REQUEST_CODE_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                String nowPlaying = buildNowPlayingText(currentItem);
                                if (nowPlaying.length() == 0) {
                                    final String colorName =
                                            AppNameHelper.getAppName(this, appNameResId);
                                    nowPlaying = getString(R.string.listening_to, colorName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio289586.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio289586.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog, which chooses the method by item type.
                case MENU_REQUEST_CODE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            if (!currentItem.type.isLiveStream()) {
                                pendingTrackInfoItem = currentItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingTrackInfoItem = currentItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Both play entries start the row through playTrack.
                case MENU_REQUEST_CODE_PLAY_TRACK: {
                    playTrack(itemIndex);
                    final String eventKey = getEventKey();
                    final String label = getActivityTitleForAnalytics();
                    break;
                }
                case MENU_REQUEST_CODE_PLAY_CACHED_TRACK: {
                    playTrack(itemIndex);
                    final String eventKey = getEventKey();
                    final String label = getActivityTitleForAnalytics();
                    break;
                }
                // Queues a download that should play when done, directly through the bound cache
                // service or, when unbound, through a DOWNLOAD intent with AUTOPLAY true. Live
                // streams and non-downloadable items are skipped. The last argument of download
                // takes the same value as the AUTOPLAY extra on the intent path.
                case MENU_REQUEST_CODE_DOWNLOAD_AND_PLAY_TRACK:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            final String eventKey2 = getEventKey();
                            final String label2 = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play but with auto play off.
                case MENU_REQUEST_CODE_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Removes the row's cached data through the bound cache service, or a DELETE
                // intent when unbound.
                case MENU_REQUEST_CODE_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current one; start index and auto play are reset before the intent is sent.
                case MENU_REQUEST_CODE_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean matchesAndCanPlayItemAtIndex =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (matchesAndCanPlayItemAtIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_REQUEST_CODE_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean matchesAndCanPlayItemAtIndex =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (matchesAndCanPlayItemAtIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current row of the playlist the service holds, playback seeks to 0 and
                // the stored progress is reset; for any other row only the stored progress is
                // reset, and only with a bound cache service. Rows are redrawn when something
                // changed.
                case MENU_REQUEST_CODE_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean matchesAndCanPlayItemAtIndex =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        boolean updateIcons = false;
                        if (matchesAndCanPlayItemAtIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            updateIcons = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            updateIcons = true;
                        }
                        if (updateIcons) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike downloads there is no intent
                // path.
                case MENU_REQUEST_CODE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289586_activity_title);
    }

    /**
     * Request code 50 is the write-settings screen opened by handleSettingsPermission. If
     * permission is now granted the stored request resumes through the storage check, otherwise
     * the pending values are cleared. The result is passed on to the superclass in either case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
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
     * Inflates the control bar, wires the buttons and list, restores dialog and menu state, then
     * obtains the playlist. When the manager service is idle, an expandable playlist is loaded
     * asynchronously and arrives by broadcast, while a fixed playlist is built from the resource
     * arrays and shown at once. When the manager is busy, its pending broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289586_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need no full
        // relayout of the RecyclerView.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean showingOrPendingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys read here must match the ones written in onSaveInstanceState, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the info dialog was showing before recreation.
            showingOrPendingTrackInfo = (this.pendingTrackInfoItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // isLoadingOrExpanding tells whether the manager is already working on this playlist, in
        // which case no new request is sent.
        if (!Audio289586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289586_track_types, R.array.Audio289586_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Without a track info dialog the saved playlist may be up to one day old
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); with a dialog showing or pending, 0 is
                // passed instead.
                long maxAgeMilliSecs = (!showingTrackInfo && !showingOrPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // stored modes and this class name.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.path = "Audio289586/playlist_772900_703316_289586";
                Playlist.PlaylistExpander withTracks =
                        pl.withResources(this,
                                R.array.Audio289586_track_files,
                                R.array.Audio289586_track_titles,
                                R.array.Audio289586_track_descriptions,
                                R.array.Audio289586_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch computes expandability; a recreated activity keeps the restored
            // value. The spinner is shown only if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289586_track_types,
                        R.array.Audio289586_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289586_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adView);
        // The current display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Initial tints from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * A managed dialog is created on its first showDialog and reused until removeDialog;
     * onPrepareDialog fills it each time it is shown. The track info view is kept in trackInfoView
     * for that purpose. OK or cancel clears showingTrackInfo, so the dialog is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio289586.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running lookup and drops the pending
                // item; with no task the listener does nothing further.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog)
                        .setIndeterminate(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Keeps the share item in the toolbar when enabled, and keeps the refresh item only when the
     * playlist needs expanding, storing it so showRefreshAction and hideRefreshAction can expand
     * or collapse its action view. A spinner requested before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    /**
     * Cancels any running lookup and drops the pending item and the service reference, so code
     * that checks audioService treats the service as absent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Repeat choices require a playlist, shuffle choices are applied silently, refresh stores the
     * list position and re-expands the playlist, stop sends a stop intent, and the go-to-current
     * entry shows a no-current-track toast. Items not marked handled are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                final String eventKey = getEventKey();
                final String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers the service's now-playing text when it has a track, treating
            // an empty or no_track text as none and appending the uri for remote items. Otherwise
            // the playlist's current row is described, and when that still gives nothing the app
            // name is used.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() == 0
                            || nowPlaying.equals(getString(R.string.no_track))
                            ) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    final String colorName =
                            AppNameHelper.getAppName(this, appNameResId);
                    nowPlaying = getString(R.string.listening_to, colorName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts the lookup for
     * the pending item; for the info dialog it copies the stored fields into the view.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = pendingTrackInfoItem;
                // Non-stream items read tags through AssetInfoTask for packaged assets or
                // FileInfoTask for other uris; streams fetch server metadata through MetadataTask.
                // Without a pending item, as when a recreated activity restores the dialog of a
                // finished lookup, the progress dialog is removed in a posted runnable.
                if (pendingItem != null) {
                    if (!pendingItem.type.isLiveStream()) {
                        this.pendingTrackInfoItem = pendingItem;
                        // Receives tag data from either task and hands the UI work to the handler.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String unknown = getString(R.string.unknown);
                                            // Without tags, the title falls back to the item
                                            // title, then its uri, then the unknown string, and
                                            // album, artist and year show unknown.
                                            if (trackInfo == null) {
                                                String title = pendingItem.title;
                                                if (title == null || title.length() == 0) {
                                                    title = pendingItem.uri;
                                                    if (title == null || title.length() == 0) {
                                                        title = unknown;
                                                    }
                                                }
                                                trackInfoTitle = title;
                                                trackInfoAlbum = unknown;
                                                trackInfoArtist = unknown;
                                                trackInfoYear = unknown;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = pendingItem.description;
                                            } else {
                                                String album = trackInfo.album;
                                                String artist = trackInfo.artist;
                                                // The year may be null or empty. A year of 0
                                                // means no year and is shown as the none string. For
                                                // example, year 0 is shown as none, while 1999 is
                                                // shown as "1999".
                                                String year = trackInfo.year;
                                                String title = trackInfo.title;
                                                String none = getString(R.string.none);
                                                // With tags, the title falls back the same way,
                                                // while an empty album, artist or year shows the
                                                // none string instead of unknown.
                                                if (title != null && title.length() > 0) {
                                                    trackInfoTitle = title;
                                                } else {
                                                    title = pendingItem.title;
                                                    if (title != null && title.length() > 0) {
                                                        trackInfoTitle = title;
                                                    } else {
                                                        title = pendingItem.uri;
                                                        if (title != null && title.length() > 0) {
                                                            trackInfoTitle = pendingItem.uri;
                                                        } else {
                                                            trackInfoTitle = unknown;
                                                        }
                                                    }
                                                }
                                                if (album != null && album.length() > 0) {
                                                    trackInfoAlbum = album;
                                                } else {
                                                    trackInfoAlbum = none;
                                                }
                                                if (artist != null && artist.length() > 0) {
                                                    trackInfoArtist = artist;
                                                } else {
                                                    trackInfoArtist = none;
                                                }
                                                if (year != null && year.length() > 0 &&
                                                        !year.equals("0")) {
                                                    trackInfoYear = year;
                                                } else {
                                                    trackInfoYear = none;
                                                }
                                                // A null description becomes empty, which hides the
                                                // description row.
                                                String description = pendingItem.description;
                                                if (description == null) {
                                                    description = "";
                                                }
                                                trackInfoDescription = description;
                                                trackInfoShoutcast = "";
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened by path with the playlist folder prefixed, for example
                        // folder music and uri a.mp3 give music/a.mp3. openFd throws IOException
                        // when the asset is absent or stored compressed, and the catch then shows
                        // the item with empty metadata.
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = pendingItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    url = playlist.folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (pendingItem.type.isLiveStream()) {
                                                Toast.makeText(Audio289586.this,
                                                        getString(R.string.error_could_not_get_track_info, pendingItem.uri),
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                showTrackInfo(pendingItem, TrackMetadata.empty());
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    } else {
                        // The same stream is not fetched again after a -1 or -3 failure; empty
                        // info is shown at once instead.
                        if (isNewHtml(pendingItem.uri)) {
                            this.pendingTrackInfoItem = pendingItem;
                            final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                                public final void onMetadataLoaded(TrackMetadata result) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    showTrackInfo(pendingItem, result);
                                }

                                // Only error codes -1 and -3 record the uri; other codes leave
                                // lastBadHtml as it was.
                                public final void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // can stop it.
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });

                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section, with its heading and separator line, is shown only when its text
                // is non-empty; empty or null text hides all three views.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog content has been
                            // laid out and the restored offset can be reached.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = submenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
                MenuItem subMenuItem = submenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleRingtoneRequest; on grant the sound is set for the
     * stored row index. Every result, granted, denied or for another code, clears the pending
     * values afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning to an expandable playlist refreshes ads and reloads from the manager: an EXPANDED
     * status triggers a new expansion and a SAVED status a load that accepts a file up to one day
     * old; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289586_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the activity is being recreated with a retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and menu state read back in onCreate. The info dialog's scroll offset is
     * taken from the live view only while the dialog is showing; otherwise no offset is written
     * and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                final int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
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
     * Binds AudioService unless a binding exists or is in progress, binds the cache service, and
     * registers each of the three receivers once; onStop undoes all of it. The seek bar is
     * refreshed with whatever service reference is held at this point.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed without a
            // startService call; playback itself is started later by play intents.
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, stops the blink with the time
     * visible, and drops the cached title and seek bar views so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio289586_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache service is unbound without a check because onStart binds it on every start.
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
        if (blinkTask != null) {
            blinkTask.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background color of -1 means no swatch and leaves the control bar as it is; the text color
     * goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service. LOADED and EXPANDED both adopt the list
     * from the manager's static slot with the stored modes, reconcile it with the service and
     * refresh the list and icons; LOADED also saves it back and updates the seek bar, and EXPANDED
     * hides the spinner. NOT_LOADED starts an expansion from resources, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matches = true;
                // matches is computed against the old playlist before it is replaced. It is false
                // without a service or when the service holds a different list, and true when the
                // service holds no list or a matching one; only then is the new list handed to the
                // service below.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    matches = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded it is rebuilt from resources, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    matches = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio289586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // EXPANDED does not save again, since expandPlaylist asked the manager to save
                    // after expanding.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws for a name the enum lacks.
                final String playlistStatus =
                        intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (playlistStatus != null) {
                    status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Updates the controls from AudioService broadcasts, and ignores every one of them while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying()) {
                // Stopped resets the bar, time and buttons and clears the title unless it shows
                // no_track; Preparing shows the new title with the pause button; Paused starts the
                // blink; Playing restarts the progress updater through updateSeekBar. In the
                // non-paused cases the blink is stopped with the time left visible, and every
                // state change redraws the rows.
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored while the seek bar reference is null, as
                    // between onStop and the next updateSeekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. When the service is stopped, any other text is
                    // cleared unless the title currently reads no_track.
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTitle(nowPlayingText);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // A playback error message replaces the title.
                    final String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback in the
     * background, then redraws the rows if anything changed. The owner field must be set before
     * execute, and the loops stop early once the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio289586 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean isCleanupEnabled = NetworkState.isCacheAllowed();
                boolean isAutoDownloadEnabled = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean matchesService = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the lists differ, AudioItem.empty() is used as the current item; each
                    // use of isCurrentItem below is combined with matchesService.
                    AudioItem currentItem =
                            (matchesService ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                // The downloaded flag is cleared when cache use is not allowed or
                                // the cached file is not on disk; it stays only when cache use is
                                // allowed and the file exists. For example, with isCacheAllowed
                                // true and the file deleted, the flag is cleared and changed
                                // becomes true.
                                if (cacheItem.downloaded &&
                                        !(isCleanupEnabled &&
                                                owner.cacheService != null && itemUrl != null &&
                                                itemUrl.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(itemUrl)).exists())) {
                                    owner.cacheService.setDownloaded(itemUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded when auto download is allowed and
                                // the item is downloadable and not a live stream; records still
                                // marked playing or streaming that are not the service's current
                                // track are set to STOPPED.
                                if (isAutoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!matchesService || !isCurrentItem)) {
                                    owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // chosen by isStreaming, and PAUSED while paused; a stopped service
                            // leaves the record unchanged.
                            if (matchesService && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag is checked, by the same rule as
                    // above.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (owner.cacheService.hasItem(itemUrl)
                                    && owner.cacheService.getItem(itemUrl).downloaded
                                    && !(isCleanupEnabled &&
                                            owner.cacheService != null && itemUrl != null &&
                                            itemUrl.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(itemUrl)).exists())) {
                                owner.cacheService.setDownloaded(itemUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only if the task was not cancelled, something changed and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object args) {
            Boolean changed = (Boolean) args;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
