/*
 * Shows a list of audio tracks, controls playback through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. The playlist is built in one of two ways. It is
 * built at once from resource arrays, or, when it is expandable, the screen sends load, expand and
 * save intents to Audio289601_PlaylistManager and receives the result as PlaylistManagerReceiver
 * broadcasts. Playback commands go to the service as intents passed to startService. State,
 * position, title and error updates come back as broadcasts, and AudioServiceReceiver uses them to
 * refresh the seek bar, the play and pause buttons and the list. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so the service fields are only usable
 * after the connections report in. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the local playlist and the service's playlist.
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

import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the PlaylistAdapter
 * row-click and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio289601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean autoplayEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates its check to this one
     * helper.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the name resource has not been resolved yet. onCreate fills it from AppNameHelper,
     * and both share paths use it to build the fallback listening-to text that names the app.
     */
    int appNameResId = -1;

    /**
     * Context-menu group of a set-as-sound request that is waiting on the write-settings screen or
     * the storage permission prompt: 1 ringtone, 2 notification, 3 alarm, or -1 when nothing is
     * pending. The same value becomes the request code for requestPermissions, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track chosen in the context menu, not a RingtoneManager
     * constant; onRequestPermissionsResult passes it to setAsSound as the item id. It is reset to
     * -1 together with pendingRequestCode each time a request finishes or is refused.
     */
    private int pendingRingtoneType = -1;

    // Playlist
    private Playlist playlist;
    /**
     * Cleared together with cacheBound when the cache service connection is lost.
     */
    private CacheLoader pendingLoader;
    /**
     * Looked up again by syncSeekBar each time and set to null in onStop. Every receiver and
     * runnable therefore null-checks it before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and after playTrack. syncSeekBar then sees null and reloads the title
     * text from the service rather than keeping a stale one.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one spot in the controls bar; updatePlayPauseButtons shows exactly one
     * of the two at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so that showToast replaces the text on screen instead of queueing a new
     * toast for each tap.
     */
    private Toast toast = null;
    /**
     * Starting tints only. applyThemeColors overwrites both colors, either from the toolbar theme
     * or from the swatch color given to onToolbarSwatchReady.
     */
    private int normalIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * True once playerConnection reports a connection. serviceStarting is set before each
     * bindService call so that onStart and playTrack do not bind twice while a connection is
     * pending, and onStop unbinds whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Enable flags for the set-as-ringtone, notification, alarm and share entries. They decide
     * both whether onCreateItemContextMenu adds an entry and whether onContextItemSelected acts on
     * it.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it there.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped on every blinker tick. The tick shows the elapsed-time text when this is true and
     * hides it when false, so two ticks make one visible and one hidden phase.
     */
    private boolean blinkOn = false;

    // General UI
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display was available.
     */
    private int lastRotation = -1;
    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music controls bar.
     */
    private int toolbarColor;

    // UI strings
    private String statusText;

    // Service connection objects
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Reconciles the activity's playlist with the service's. If the service has no playlist or
        // an empty one, it takes ours without autoplay. If it holds a matching one, ours is
        // replaced by the service's object so both share its index and state. If it holds a
        // different one, that playlist is left as it is. A play requested before the connection
        // then starts, and the indicators are repainted.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder, and its serviceRef yields the running
            // AudioService instance that every later command goes through.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs only after audioService is assigned, because syncSeekBar reads duration,
            // position and playing state from it.
            syncSeekBar();
            // A track of this playlist that is already paused when the screen connects starts the
            // blinking elapsed time, as the Paused broadcast would have done.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by ours. Setting startIndex 0
                // and autoplay off stops the service from starting playback by itself merely
                // because it received a playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service holds a playlist that does not match, nothing is changed
                    // here, so playback started from elsewhere keeps running untouched.
                    if (playlist.matches(servicePlaylist))
                    {
                        // Same playlist: keep the one the service already has.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's object so that row state follows
                        // the track the service is actually on, not a stale local copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A play requested before the service connected starts from the first track. The
                // flag is cleared afterwards so a later reconnect does not start it again.
                if (playOnConnect)
                {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Both indicators are repainted from the stored modes, because the connection may
            // arrive after the layout was tinted with defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Marks the player as unbound so that the next onStart binds again. audioService itself
        // keeps its last value, and callers guard on audioService rather than on this flag.
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Set when cacheConnection connects and cleared in onStop right after unbinding.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service and names this activity's cache file before any download,
        // delete or progress call can reach it.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289601_cache.dat");
        }

        // Clears the bound flag and the pending loader. cacheService keeps its last reference, so
        // later calls still pass their null checks.
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Run by the BlinkTimer on each tick while playback is paused; each call flips visibility
        // and then the flag, so the text alternates between visible and hidden.
        public final void run()
        {
            // The time view is looked up lazily by setCurrentTime, so it can still be null if no
            // time was shown yet.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service while a track plays. It sets the seek bar and the elapsed-time text, then
     * reposts itself only while the service still reports playing, so the loop stops by itself on
     * pause or stop; syncSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known. The bar then receives -1,
                    // which SeekBar clamps to its minimum of 0, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // A delay of 1000 ms gives one update per second; a track at 65000 ms
                        // moves its bar by 1000 units per tick.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Assigned when playerConnection connects and set to null in onDestroy. Every use checks it
     * for null, because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Assigned when cacheConnection connects. While it is null, downloads and deletes fall back to
     * intents sent to AudioCacheService, and cancel and progress resets are skipped.
     */
    private AudioCacheService cacheService;

    // Service receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers are created and registered in onStart only when null, then unregistered and
     * set to null in onStop, so each one is registered at most once at a time.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and set to null in onStop so that no list redraw arrives after the screen has
     * stopped.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state and
     * reapplied once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Row texts for the track info dialog, set by showTrackInfo and saved across recreation; a
     * null or empty value hides the matching heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated activity restarts the fetch for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata, asset or file info task that is running. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Response body from the last metadata error with code -1 or -3; volatile, so a write from any
     * thread is visible to the next read. isNewHtml compares a stream URI with it before a fetch
     * starts.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service are ready; onCreate sets
     * it to false.
     */
    private boolean playOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track list. refreshList gives it a PlaylistAdapter on its first call and later only swaps
     * the adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the progress indicator. It is null while
     * the menu is not built or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is meant to be up; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates the check to the shared static helper, passing this activity and a fixed key
     * string.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio289601_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no swatch color was produced, so the controls bar keeps its layout background. The
     * window color goes to applyThemeColors in every case, where -1 falls back to the toolbar
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int windowColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(windowColor);
    }

    /**
     * Overridden with an empty body and no call to the superclass, so the base class's own
     * handling of this hint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio screen layout as this activity's content.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. If writing is now allowed, the pending set-as-sound request moves on
     * to the storage permission step; if it is still refused, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // The base class sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop act only once the
     * service is bound. Prev and next send commands to the service when it plays this playlist;
     * otherwise they move only the local current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the service this playlist first, so pressing play takes
                    // over from any other playlist. The track is the local current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    // Player type 0 is the same value that onStart puts in its bind intent.
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = getEventName();
                    String eventValue = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist is true only with a non-null audioService, so the service
                // action below can be read here.
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    // With no service on this playlist, prev only moves the highlighted row and
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, not the playlist field, so it flips whatever
                // the preferences last recorded.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves repeat from OFF to ONE_TRACK, from ONE_TRACK to ALL_TRACKS, and
                // from ALL_TRACKS back to OFF, with a toast that names the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each context-menu entry carries its action in the group id and the playlist index in the
     * item id. Groups 1 to 3 start the set-as-sound flow, 4 shares, 6 fetches track info, 11 and
     * 12 download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or rewind the
     * playing track, and 19 deletes a cached item. Item id -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int which = item.getItemId();
        if (which != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // The write-settings grant is checked first. Only when it is already held does the
                // request go straight on to the storage permission step. A disabled entry is still
                // reported as handled.
                case 1: // Ringtone
                    if (contextRingtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, which);
                        }
                        else
                        {
                            requestWriteSettings(1, which);
                        }
                    }
                    handled = true;
                    break;
                case 2: // Notification
                    if (contextNotificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, which);
                        }
                        else
                        {
                            requestWriteSettings(2, which);
                        }
                    }
                    handled = true;
                    break;
                case 3: // Alarm
                    if (contextAlarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, which);
                        }
                        else
                        {
                            requestWriteSettings(3, which);
                        }
                    }
                    handled = true;
                    break;
                case 4: // Share
                    if (contextShareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(which);
                            if (selectedItem != null)
                            {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                // If the built text comes out empty, a listening-to text naming
                                // the app is used instead.
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
                // fetch that suits the item, stream metadata or file tags.
                case 6: // Get track info
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null)
                        {
                            if (selectedItem.type.isLiveStream())
                            {
                                pendingTrackItem = selectedItem;
                                showDialog(3);
                            }
                            else
                            {
                                pendingTrackItem = selectedItem;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(which);
                        // Live streams and items that cannot be downloaded are skipped. With the
                        // cache service bound, the download starts directly; otherwise an intent
                        // starts the service with the URI and the autoplay flag.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // The fallback intent below carries the same autoplay value, true,
                                // that is passed here as the third argument.
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String eventValue = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Group 12 mirrors group 11, except that both the third argument
                                // and the fallback intent's autoplay extra are false.
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while it is unbound, this entry
                    // does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(which);
                    String eventName = getEventName();
                    String eventValue = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(which);
                    eventName = getEventName();
                    eventValue = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds a matching playlist and the
                    // chosen row is its current track, so long-pressing another row leaves
                    // playback alone.
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentlyPlayingTrack = playlistMatches && playlist.isCurrentIndex(which);
                        if (isCurrentlyPlayingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentlyPlayingTrack = playlistMatches && playlist.isCurrentIndex(which);
                        if (isCurrentlyPlayingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // Set to beginning
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentlyPlayingTrack = playlistMatches && playlist.isCurrentIndex(which);
                        // The playing track is rewound to 0 and its cached progress reset. Any
                        // other track only has its cached progress reset, which needs the cache
                        // service. The list is redrawn when either of these happened.
                        boolean updated = false;
                        if (isCurrentlyPlayingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(which), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(which), 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null)
                        {
                            // Deletion goes to the bound cache service when it is there, and
                            // otherwise starts the service with a DELETE intent that carries the
                            // item URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and the list and restores dialog and refresh state. It then takes one of
     * three playlist paths: wait for a load or expansion the manager is already running, ask the
     * manager to load a saved expandable playlist, or build a fixed playlist from resources now.
     * The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289601_activity_title);
        // The controls bar id first names a ViewStub. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout instead of taking the stub's.
        ViewStub infoStub = (ViewStub) findViewById(R.id.music_controls);
        if (infoStub != null)
        {
            infoStub.setLayoutResource(R.layout.music_controls);
            infoStub.setInflatedId(View.NO_ID);
            View inflated = infoStub.inflate();
            if (inflated == null)
            {
                infoStub.setVisibility(View.GONE);
            }
        }
        // Every transport and indicator button routes clicks to onClick, which tells them apart by
        // view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when only the rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // True when a track info fetch or dialog was in progress at save time. It makes the
        // playlist load below request a maximum age of 0 instead of 24 hours.
        boolean needShowTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys are the ones written in onSaveInstanceState, LastBad7Html included, so
            // each value comes back under the name it was stored with.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needShowTrackInfo = (pendingTrackItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text that was on screen before recreation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playOnConnect = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent. On a fresh start, with no saved state to restore,
        // the expandable and refresh flags are computed here.
        if (Audio289601_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio289601_track_types, R.array.Audio289601_track_files);
            }
            // An expansion in progress shows the refresh progress, or defers it through
            // progressWhenReady until the menu exists.
            if (Audio289601_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // No manager work is running, so this screen decides the source itself: ask the
            // manager for the saved expandable playlist, or build it now.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289601_track_types, R.array.Audio289601_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same age that onRestart passes when the
                // manager reports a saved playlist.
                long maxValue = 24L * 60L * 60L * 1000L; // 24 hours

                // With track info pending or showing, the maximum age drops to 0.
                if (showingTrackInfo || needShowTrackInfo)
                {
                    maxValue = 0L;
                }

                loadPlaylist(maxValue);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays and shown at once, with no manager round trip and no refresh action.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio289601/playlist_772900_703316_289601";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio289601_track_files, R.array.Audio289601_track_titles, R.array.Audio289601_track_descriptions, R.array.Audio289601_track_types);
                // Modes come from the stored preferences, so the list opens with the last chosen
                // shuffle and repeat.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad banner
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the tints from the toolbar theme; a later swatch
        // callback can repaint them with a specific color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info rows, and dialog 3 is the indeterminate progress shown while
     * that info is fetched. As managed dialogs, each is created once and reused, and
     * onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills its rows and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog trackInfoDialog = trackInfoDialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfoDialog;
                break;
            case 3: // Get track info progress
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                // Cancelling the progress stops the running fetch, forgets the item and removes
                // the dialog; with no task running, cancel does nothing further.
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoProgress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, pins or removes the share action, and keeps the refresh action only
     * when needRefresh is set. Refresh progress requested before the menu existed is shown now
     * that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareActionVisible)
        {
            // When visible, share is forced into the toolbar with its own icon rather than the
            // overflow.
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            // The item is kept so showRefreshAction and hideRefreshAction can expand and collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker and cancels a running info fetch, then clears the pending item and the
     * service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (blinker != null)
        {
            blinker.stop();
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar and overflow actions. Anything not handled here goes to the base class, and
     * the return value is true when either side handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always shows the no-current-track message; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and playback state first, then asks the manager to expand
            // the playlist again. Progress stays on until PLAYLIST_EXPANDED or an expansion error
            // arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                String eventName = getEventName();
                String eventValue = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Repeat choices are marked handled only when a playlist exists; without one
                    // they go on to the base class.
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers what the service is playing and adds the item URI for remote items. With no
            // track in the service, it describes the local current item. If both give nothing, the
            // text names the app.
            case R.id.share:
                String currentTitleText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no-track text counts as empty, so it is never shared as
                    // if it were a song.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        currentTitleText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (currentTitleText.length() > 0)
                        {
                            currentTitleText += " ";
                        }
                        currentTitleText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    currentTitleText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (currentTitleText.length() == 0)
                {
                    currentTitleText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitleText);

                startActivity(shareIntent);

                handled = true;
                break;

            // Shuffle choices leave handled false, so the base class's onOptionsItemSelected is
            // also consulted and decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Stop sends a STOP intent when the service is bound and is marked handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (handled || super.onOptionsItemSelected(item))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground;
     * retainingInstance is cleared here as well.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the rows from the trackInfo fields. For dialog 3 it starts the fetch
     * for pendingTrackItem: stream metadata for live streams, tag reading for assets and files.
     * With no pending item, as after a restore that lost it, the progress is closed and an empty
     * info dialog shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) // Track info
        {
            // Rows are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows a fixed no-title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider and text of each optional field are shown or hidden
                // together, so no heading is left without a value; album, year, stream status and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album row, shown only when trackInfoAlbum is non-empty.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year row, shown only when trackInfoYear is non-empty.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Stream status row. It is filled from stream metadata and is empty for files, so
                // it stays hidden for them.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the
                        // description's height is known; ScrollView clamps scrollTo to the content
                        // height, so it would stop short if called earlier.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) // Get track info progress
        {
            // Copied to a final local so the callbacks below still hold the item after
            // showTrackInfo clears pendingTrackItem.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream()) // Get Shoutcast info
                {
                    // Stream metadata is fetched unless the URI equals the last recorded bad
                    // response; in that case an empty info dialog is shown without a network call.
                    if (isNewHtml(pendingItem.uri))
                    {
                        pendingTrackItem = pendingItem;
                        MetadataTask.DownloadListener trackInfoTaskReceiver = new MetadataTask.DownloadListener()
                        {
                            public final void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(pendingItem, metadata, null);
                            }

                            public final void onError(String html, int code)
                            {
                                // Only codes -1 and -3 store the response body in lastBadHtml.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(trackInfoTaskReceiver);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackMetadata.empty(), null);
                    }
                }
                else // Get local file info
                {
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback taskReceiver = new TrackInfoCallback()
                    {
                        public final void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(pendingItem, TrackMetadata.empty(), info);
                        }
                    };
                    // Assets are opened through AssetManager, with the playlist folder prefixed
                    // when it is set: folder "music" and uri "a.mp3" give "music/a.mp3". Other
                    // items are read by path in FileInfoTask.
                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskReceiver);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetFilePath = pendingItem.uri;
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetFilePath = assetFolder + "/" + assetFilePath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends the wait. The progress
                            // dialog is removed and the info dialog shows the playlist data alone,
                            // both posted so they run after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(pendingItem, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(taskReceiver);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // No item to fetch: close the progress and show an info dialog built from an empty
                // item.
                handler.post(new Runnable()
                {
                    public final void run()
                    {
                        removeDialog(3);
                        showTrackInfo(AudioItem.empty(), TrackMetadata.empty(), null);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; any repeat mode not listed checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleSelectedId = (shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleOption = shuffleSubmenu.findItem(shuffleSelectedId);
                if (shuffleOption != null)
                {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int repeatSelectedId;
                switch (repeatMode)
                {
                    case OFF:
                        repeatSelectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSelectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSelectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatSelectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOption = repeatSubmenu.findItem(repeatSelectedId);
                if (repeatOption != null)
                {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the storage permission requests made by
     * requestStoragePermission, one per sound type. When granted, the stored track index becomes a
     * ringtone, notification or alarm sound. The pending state is cleared after every result,
     * granted or refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
     * Returning to an expandable playlist calls AdHelper.refresh and then, based on the manager's
     * last status, expands again or reloads the saved copy with the same 86,400,000 ms age used in
     * onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio289601_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over a retained instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info contents and the refresh flags under the keys onCreate reads back. The
     * dialog's scroll offset is taken from the live view only while the dialog is showing;
     * otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            // Only written when set; onCreate reads a missing key back as null.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is already bound or binding, always binds the cache service, and
     * registers the three receivers. The player bind intent carries the START action and player
     * type, and BIND_AUTO_CREATE creates the service if needed. The final syncSeekBar disables the
     * bar while no service is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on every start, so a change to the default play mode made elsewhere takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent startIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            // The player service reports state, now-playing text, position, track and error
            // changes with these broadcast actions.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Result broadcasts from SetRingtoneService after a set-as-sound request.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Outcome broadcasts from the playlist manager for load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and undoes what onStart set up. The title and seek bar references are dropped,
     * so the next start looks them up again and reloads the title from the service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio289601_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position)
    {

        if (position >= 0)
        {
            playTrack(position);
            String eventName = getEventName();
            String eventValue = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry gets the row index as item id and its
     * action as group id, which onContextItemSelected reads back. An invalid index gets no
     * entries, and the ringtone entry also needs a phone radio besides its enable flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(itemId))
            {
                final AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    menu.setHeaderTitle(selectedItem.title);
                    // Track info is offered only when the item exists; otherwise the header falls
                    // back to a generic title.
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (contextRingtoneEnabled && hasCellularRadio())
                {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (contextNotificationEnabled)
                {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (contextAlarmEnabled)
                {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (contextShareEnabled)
                {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * True when the value is non-null and differs from lastBadHtml. Callers pass the stream URI,
     * so a null URI never starts a fetch.
     */
    private boolean isNewHtml(String newHtml)
    {
        if (newHtml != null)
        {
            if (!newHtml.equals(lastBadHtml))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks external storage, the playlist, the index and the track kind, then sends the item,
     * the playlist folder and the ringtone type to SetRingtoneService; each failed check shows a
     * toast instead. The service reports back through setRingtoneReceiver.
     */
    private void setAsSound(int itemId, int ringtoneType)
    {
        // Checked first: with storage not mounted, a toast names the sound type and nothing else
        // runs.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemId))
                {
                    selectedItem = playlist.getItem(itemId);
                }
                if (selectedItem != null)
                {
                    // Live streams can't be used as sounds.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone is refused on a device without a phone radio; notification
                        // and alarm sounds still go ahead.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(Audio289601.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        switch (ringtoneType)
        {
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
     * First step of the set-as-sound flow when system settings cannot yet be written. It stores
     * the pending request and explains the need. On OK it opens the system write-settings screen
     * with request code 50, which returns to onActivityResult; Cancel or dismissing clears the
     * pending state.
     */
    private void requestWriteSettings(int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the setting for this app directly rather
                                // than the list of all apps.
                                permissionIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Second step of the set-as-sound flow. Without the storage permission it asks for it, first
     * showing an explanation when the system says one is due, and the answer reaches
     * onRequestPermissionsResult under the same request code. With the permission already held, it
     * sets the sound at once and clears the pending state.
     */
    private void requestStoragePermission(int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which is the
                                        // requestCode passed in unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio289601.this,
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
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 set nothing but still clear the pending state.
            switch (requestCode)
            {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Builds the title followed by any artist, album and year in parentheses, separated by commas,
     * and appends the URI for remote items; without a title it uses the URI alone. The result is
     * always wrapped in the listening-to string. Example: title "Song", artist "A", no album, year
     * "1999", local file gives "Song (A, 1999)" before wrapping.
     */
    private String getNowPlayingText(AudioItem selectedItem)
    {
        String nowPlaying = "";
        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = title;
                // Parentheses appear only when at least one of artist, album and year is present,
                // so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only the titled branch appends the URI; an untitled item already shows it as its
                // whole text.
                if (selectedItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += selectedItem.uri;
                }
            }
            else
            {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = selectedItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Shuffle on tints the button with the normal color. Sequential, and any other mode, sets the
     * default shuffle icon and tints it with the active color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling when the
     * mode is SHUFFLE. It then repaints the indicator, stores the mode and shows the optional
     * message. The service's playlist is reshuffled only when there is no local playlist or its
     * order differs from the local one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                if (playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        /*
         * Remember the shuffle state.
         */
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the enum name; getShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat one track shows the repeat-one icon with the normal tint. All tracks uses the plain
     * repeat icon with the normal tint, and off uses the plain icon with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, repaints the indicator, stores the
     * mode and shows the message. The menu paths pass null, so they change the mode without a
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        /*
         * Remember the repeat state.
         */
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Creates the Toast once and then only changes its text, so quick taps on shuffle or repeat
     * replace the message rather than stacking; a null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.LOAD",
                null, this, Audio289601_PlaylistManager.class);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289601_playlist.json");
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    /**
     * Makes the index current. Then, if the adapter has an item at that index and the service is
     * bound, it hands the playlist to the service and starts that track. If the player connection
     * is not marked bound, it binds again with the same play intent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the title view makes the next syncSeekBar reload the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncSeekBar();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches ours. Most updates, and the
     * whole broadcast receiver, act only in that case.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlayingPlaylist = false;

        if (audioService != null && playlist != null)
        {
            isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return isPlayingPlaylist;
    }

    /**
     * Looks the view up on first use and keeps it; a layout without the view makes this a no-op.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setTotalTime. The view kept here is also the one the blinker hides and
     * shows.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Records the text in statusText, which is saved with the instance state and compared against
     * the no-track text when playback stops.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Analytics event name built from the activity type, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the stored mode name and defaults to OFF when none is stored; the playlist, service
     * and OFF fallbacks below run only if that lookup produced null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's private preferences. refreshList scrolls back to the stored row.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, as with an empty list; 0
            // is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and aligns it with the service. When the service plays this
     * playlist, the bar is enabled and gets max, position, times, title and a running poll, plus
     * the drag listener and the play and pause swap; otherwise it is disabled.
     */
    private void syncSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Max is the track duration in the same units as the position, so the thumb
                    // sits at position over duration along the bar.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The once-a-second poll starts only while playing, and progressUpdater stops
                    // itself when playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seek, int position, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seek)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seek)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise, so a service playing another
     * playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean displayPlayingState = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (displayPlayingState)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (displayPlayingState)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assumes a radio unless the telephony service exists and reports PHONE_TYPE_NONE, so a
     * missing telephony service counts as having one.
     */
    private boolean hasCellularRadio()
    {
        boolean hasCellularRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasCellularRadio = false;
            }
        }

        return hasCellularRadio;
    }

    /**
     * From API 23, writing system settings needs a user grant that Settings.System.canWrite
     * reports; below that, this method returns true without a check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Ends a fetch and shows its result. It clears the task and the pending item at once, then on
     * the main handler closes the progress, fills the trackInfo fields and opens the info dialog.
     * Posting lets task callbacks and onPrepareDialog itself call it.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackMetadata metadata, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    // Empty metadata, as for files or skipped fetches, keeps the playlist title
                    // and blanks the stream status row.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Stream metadata adds the current song below the title after a blank
                        // line, and builds the status row from the online flag, listener counts
                        // and bitrate, one per line. Title "Radio" and song "X" give "Radio", an
                        // empty line, then "X".
                        String delim = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = pendingItem.title + delim + delim + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = pendingItem.title;
                        }
                        trackInfoShoutcast = (metadata.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online))
                                + delim + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim + getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows. The scroll
                    // position is reset to the top.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    // The description always comes from the playlist item, whatever the fetch
                    // returned.
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds a playlist that is not
     * our current object but matches the new one, its current position is carried over: by index,
     * or else by item and then URI. A playlist that matches neither is kept. The new playlist then
     * takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service holds our current local object, the index carry-over is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        // A service on an unrelated playlist keeps it; nothing is handed over and
                        // startIndex is untouched.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is looked up in the new playlist.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            // Look up by item first, then by URI.
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with or without a service playlist, so a service that had none also receives
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds a playlist from the path and the stored modes and places it in the manager as the
     * current playlist. It then sends EXPAND with the resource array ids and the file name, so the
     * manager fills the playlist and saves it afterwards. Progress shows until PLAYLIST_EXPANDED
     * or an expansion error.
     */
    private void expandPlaylist()
    {
        /*
         * Create static playlist intent
         */
        {
            Intent expandIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio289601_PlaylistManager.class);
            PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Audio289601/playlist_772900_703316_289601";
            builder.source = PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = this.getClass().getName();
            // The playlist is placed in the manager before the intent is started.
            Audio289601_PlaylistManager.setCurrentPlaylist(builder.build());
            expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289601_track_files);
            expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289601_track_titles);
            expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289601_track_descriptions);
            expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289601_track_types);
            expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289601_playlist.json");
            expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
        }

        showRefreshAction();
    }

    /**
     * Places the local playlist in the manager and asks it to write the same playlist file that
     * loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.SAVE", null,
                this, Audio289601_PlaylistManager.class);
        saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289601_playlist.json");
        Audio289601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls to the
     * row stored by savePreferences. If a play on connect is pending, it starts the first track
     * when the service is stopped or paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289601));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int listIndex = 0;
            if (preferences != null)
            {
                listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playOnConnect && playlist != null && audioService != null)
            {
                boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // A service already playing, or paused on this playlist, is left alone; the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrentPlaylist))
                { // Playlist is not playing, so play it.
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Works out two tints. The normal tint comes from the given color or, for -1, the toolbar
     * theme's text color; the active tint is the theme's inactive variant of the normal one. Play,
     * pause, prev, next and the time texts take the normal tint, shuffle and repeat the active
     * one.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            {
                int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
                // A result of 0 leaves normalIconColor at its previous value.
                if (toolbarTheme != 0)
                {
                    normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                }
            }
        }
        else
        {
            normalIconColor = themeColor;
        }
        activeIconColor = normalIconColor;

        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalIconColor);
            }
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(normalIconColor);
        }
        TextView elapsedTimeText = (TextView) findViewById(R.id.time_current);
        if (elapsedTimeText != null)
        {
            elapsedTimeText.setTextColor(normalIconColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null)
        {
            previousIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(normalIconColor);
        }
    }

    /**
     * Handles the player service's broadcasts only while the service plays this playlist, so
     * playback started from another screen leaves this screen's controls alone. A state change
     * updates the buttons, the blinker, the seek bar and the title, then redraws the list;
     * position, text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf throws if the state extra is missing or is not a state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button straight away and
                        // resets the time to 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing resyncs the bar, which sets the new max and restarts the
                        // once-a-second poll.
                        case Playing:
                            syncSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused brings back the play button and starts the blinking elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before the reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no-track text.
                            String currentTitleText = statusText;
                            if (currentTitleText != null && !currentTitleText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after any state change so they reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes the no-track text.
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        // When stopped, clear the text unless the title already shows "no track".
                        String currentTitleText = statusText;
                        if (currentTitleText != null && !currentTitleText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one, takes
     * the stored modes, is synced into the service and shown. A missing saved playlist starts an
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced: the service should receive the
                // new playlist only if it had none or held a playlist that matched the old one.
                boolean playlistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio289601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is sent back to the manager to be saved as soon as it is
                    // shown.
                    savePlaylist();

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    syncSeekBar();

                    // As in onServiceConnected, a paused track of this playlist restarts the
                    // blinking time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio289601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager handed back no playlist.
                hideRefreshAction();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING changes the screen; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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
     * Walks the playlist in the background and reconciles the cache service's records. Downloaded
     * entries whose files are missing are marked not downloaded, queued entries start downloading
     * when allowed, and playing or paused marks follow the service's current item. onPostExecute
     * redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Read without a null check throughout, so it is set before execute.
         */
        Audio289601 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // When doClean is false, the file check is skipped and fileExists stays false, so
                // each downloaded entry is marked not downloaded.
                boolean doClean = NetworkState.isCacheAllowed();
                boolean doDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean matchesCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Only a service on this playlist has a current item to compare with;
                    // otherwise the empty item is used.
                    AudioItem listeningTo = (matchesCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // Checked on every pass so that the cancel from onStop ends the walk
                        // early.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            final boolean newCurrentItem = audioItem.isSameAs(listeningTo);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (doClean && activity.cacheService != null)
                                    {
                                        String cacheFileName = uri;
                                        if (cacheFileName != null && cacheFileName.length() > 0)
                                        {
                                            String fileName = activity.cacheService.getFilePath(cacheFileName);
                                            File cacheFile = new File(fileName);
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable file, not a stream.
                                if (doDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!matchesCurrentPlaylist || !newCurrentItem))
                                {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused.
                            if (matchesCurrentPlaylist && newCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // Refresh cache, but don't set playback status
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (doClean && activity.cacheService != null)
                                    {
                                        String cacheFileName = uri;
                                        if (cacheFileName != null && cacheFileName.length() > 0)
                                        {
                                            String fileName = activity.cacheService.getFilePath(cacheFileName);
                                            File cacheFile = new File(fileName);
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean built by doInBackground; true means at least one cache record was
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
