/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, binds to AudioService for playback and to
 * AudioCacheService for downloads, and sends sound-setting requests to SetRingtoneService. The
 * playlist is built in one of two ways. It is either built straight from resource arrays, or it is
 * requested from Audio289637_PlaylistManager with LOAD, EXPAND or SAVE intents, whose answers come
 * back as broadcasts to PlaylistManagerReceiver. Services are bound and receivers registered in
 * onStart and torn down in onStop, and the service callbacks push the local playlist into the
 * player. Shuffle and repeat modes live in a shared preferences file and are read back on demand,
 * so the stored values take precedence over what a loaded playlist carries.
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

public class Audio289637 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Base for getAnalyticsEventName, which lowercases it and appends a suffix, giving
     * "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_EVENT_NAME = "Audio";

    /**
     * Actions that SetRingtoneReceiver is registered for in onStart. They must equal the actions
     * SetRingtoneService broadcasts, or the receiver never fires.
     */
    private static final String RINGTONE_SET_ACTION = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR";
    /**
     * Broadcast actions from the playlist manager service. onStart registers all five, and
     * PlaylistManagerReceiver branches on them.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.broadcast.ERROR";

    /**
     * Path given to every PlaylistExpander this activity builds, both the direct resource build in
     * onCreate and the one handed over in expandPlaylist, so both describe the same playlist.
     */
    private static final String PLAYING_FILENAME = "Audio289637/playlist_772900_703316_289637";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 3 is the indeterminate
     * progress dialog shown while track info is fetched, and id 2 is the dialog that displays the
     * result.
     */
    private static final int GET_TRACK_INFORMATION_DIALOG_ID = 3;
    private static final int SHOW_TRACK_INFORMATION_DIALOG_ID = 2;

    /**
     * Same file name is sent with the LOAD, SAVE and EXPAND intents, so a saved playlist is what a
     * later load reads back.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio289637_playlist.json";
    /**
     * Passed to the cache service as soon as it connects, selecting which cache file it keeps for
     * this screen.
     */
    private static final String MUSIC_CACHE_FILE_NAME = "Audio289637_cache.dat";

    /**
     * Separate preferences file that holds only the shuffle and repeat mode names. The list scroll
     * position goes to getPreferences instead.
     */
    private static final String PREFERENCE_FILE_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";

    /**
     * Serve both as runtime permission request codes and as the stored pendingRequestCode, so a
     * returning result can be mapped back to ringtone, notification or alarm.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult can tell the write-settings
     * screen result from anything else.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, and one day is 24 times that, 86,400,000 ms, which still fits
     * in an int.
     */
    private static final int ONE_HOUR_MILLISECONDS = 60 * 60 * 1000;
    private static final int ONE_DAY_MILLISECONDS = 24 * ONE_HOUR_MILLISECONDS;

    /**
     * Bundle keys for onSaveInstanceState and onCreate. They carry the track info dialog state,
     * the refresh progress state and the status text across recreation.
     */
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String DOCUMENT_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in the activity's own preferences written by savePosition. Only INDEX_KEY is read back,
     * by refreshList, to restore the scroll position.
     */
    private static final String INDEX_KEY = "listIndex";
    private static final String STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    /**
     * Keys in PREFERENCE_FILE_NAME whose values are enum names. They are parsed back with valueOf,
     * so any stored text must be an exact constant name.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";


    /**
     * Builds the analytics event name from the lowercased constant, for example "Audio" becomes
     * "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ANALYTICS_ACTIVITY_EVENT_NAME.toLowerCase() + "_event";
    }

    private static boolean firstStart = true;
    /**
     * Shared by all instances. Only isParentReachable uses it here.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private int toolbarBackgroundColor;
    private String statusText;
    /**
     * Player service instance taken from the binder in onServiceConnected and nulled in onDestroy.
     * Almost every control path checks it for null, because clicks can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on cache service connect and cleared on disconnect and in onStop. audioCacheService
     * itself is not nulled on disconnect, so code here tests that reference instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheCleanupTask cacheCleanupTask;
    private View trackInfoView;
    /**
     * Track info dialog contents and its scroll offset. They are filled by the info callbacks or
     * restored from the bundle, and onPrepareDialog reads them to build the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog reads it for the progress dialog, and
     * onSaveInstanceState saves it so a fetch in progress can be restarted after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata request failed. isNewHtml compares against it to avoid
     * asking the same stream again, and it survives recreation through the bundle.
     */
    volatile String lastBadUrl;
    /**
     * Decides the playlist source. When false, the playlist is built directly from resource
     * arrays; when true, it goes through the playlist manager service with a refresh action.
     */
    private boolean playlistIsExpandable;
    /**
     * Cleared in onCreate. When true, the next service connection or refreshList starts track 0
     * and then clears it again.
     */
    private boolean playFirstTrack;
    /**
     * Set while the framework retains the instance across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu acts on it once the refresh item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for manager-driven
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it only once.
     */
    int appNameResId = -1;
    /**
     * Pending sound-setting request across the permission and settings round trips, with -1
     * meaning none. pendingRingtoneType actually holds the chosen playlist position, since it is
     * passed as setAsSound's index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType m_streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values. applyToolbarColors replaces both from the toolbar theme or swatch
     * before the indicators are drawn.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Together these two flags keep onStart from binding the player service twice. onStop unbinds
     * when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context and options menu entries appear. Each
     * sound-setting handler checks its flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the paused-time blink. It is flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity.
     * The info task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Player binding callbacks. On connect it reconciles the activity's playlist with the one
     * already in the service, so playback started elsewhere is not replaced by accident.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service, which is dereferenced once here.
            // Later code calls the service object directly instead of sending intents for queries.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Run before the playlist sync, so the seek bar reflects whatever the service is
            // already doing. It is enabled only when the playlists match.
            updateSeekBar();

            // A paused track of this playlist makes the elapsed time blink straight away after a
            // rebind, for example after rotation.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // A service with a non-empty playlist that matches this one keeps its own instance,
            // and the activity adopts it so both share one current index. A service without a
            // playlist is given the activity's. Autoplay is turned off in both cases, so binding
            // alone never starts sound.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Swapping to the service's object means later index changes made here,
                        // for example by prev and next, act on what the player uses.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced outright. A non-matching
                    // non-empty one is left untouched, so another screen's playback continues.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Runs only after the playlist has been reconciled, so playTrackAt hands the
                // service the right list.
                if (playFirstTrack)
                {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding. On connect it selects this screen's cache file. On disconnect it
     * drops the cache session, which is tied to the connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCacheFile(MUSIC_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The session cannot outlive the connection, so it is discarded and rebuilt on the
            // next use.
            cacheSession = null;
        }
    };

    // Toggles the current time text on each tick so it blinks while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                // Flipped after being applied, so with the initial false the first tick hides the
                // time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reposts itself only while isPlaying is true,
     * so pausing or stopping ends the chain without an explicit cancel.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows "0:00"
                    // instead of formatting -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxDataAge. The answer comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED
     * triggers expandPlaylist. onCreate passes one day normally and 0 when restoring a track info
     * dialog.
     */
    private void loadPlaylist(long maxDataAge)
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.action.LOAD", (Uri)null, this, Audio289637_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAge);

        startService(intent);
    }

    /**
     * Validates a request to use playlist track index as the sound type given by RingtoneManager.
     * The checks run in order: external storage, playlist, item, live stream, then phone radio for
     * ringtones. Each failed check shows a toast and returns. A request that passes all of them
     * goes to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are refused on devices without a phone radio. Notification and alarm sounds
        // are still allowed there.
        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item itself, the playlist folder to resolve its file, and the
        // RingtoneManager type.
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    /**
     * Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
     * display names. Any other value, such as TYPE_ALL, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case 1:             name = getString(R.string.ringtone);              break;
            case 2:             name = getString(R.string.notification_sound);    break;
            case 4:             name = getString(R.string.alarm_sound);           break;
            default:            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Before API 23, system settings are writable without a prompt. From API 23 on, the user's
     * per-app "modify system settings" grant decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Saves the request first, because the settings screen is a separate activity and
     * onActivityResult must resume from these fields. The positive button opens that screen for
     * this package. Negative, other buttons and cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int requestedSoundType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = requestedSoundType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:      Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");                                                                                                        i.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));    startActivityForResult(i, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);         break;
                    case DialogInterface.BUTTON_NEGATIVE:       pendingRequestCode = -1;      pendingRingtoneType = -1;                                                                                       break;
                    default:                                    pendingRequestCode = -1;      pendingRingtoneType = -1;                                                                                       break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of setting a sound. If the storage permission is already granted it calls
     * setAsSound at once and clears the pending state. Otherwise it asks, first through an
     * explanation dialog when the system recommends one, and the answer lands in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(int requestCode, int requestedSoundType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = requestedSoundType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            // Uses the stored pendingRequestCode rather than the parameter,
                            // because the listener runs later, after the dialog closes.
                            case DialogInterface.BUTTON_POSITIVE:      ActivityCompat.requestPermissions(Audio289637.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);         break;
                            case DialogInterface.BUTTON_NEGATIVE:       pendingRequestCode = -1;      pendingRingtoneType = -1;                                                                                       break;
                            default:                                        pendingRequestCode = -1;      pendingRingtoneType = -1;                                                                                       break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else
        {
            // Translates the request code to the RingtoneManager type, and passes
            // requestedSoundType through as the track index.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:              setAsSound(requestedSoundType, RingtoneManager.TYPE_RINGTONE);                 break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:    setAsSound(requestedSoundType, RingtoneManager.TYPE_NOTIFICATION);             break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:           setAsSound(requestedSoundType, RingtoneManager.TYPE_ALARM);                    break;
                default:                                                                                                                          break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored so no index
     * outside the playlist is played.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. The group id encodes the action and the item id encodes the
     * playlist position, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. The ringtone entry needs a phone radio as well as its flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareTrackEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position. -1 marks an item not built by
        // onCreateItemContextMenu, which is left to the base class.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        switch (group)
        {
            // Groups 1 to 3 share the same chain. The write-settings grant is checked first, then
            // storage, and only then does setAsSound run, so both permissions are in place before
            // the service is started.
            case 1:                 if (ringtoneEnabled)  { if (canWriteSettings())    requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);             else     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);    } break;
            case 2:                 if (notificationSoundEnabled)  { if (canWriteSettings())    requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);  else     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position); } break;
            case 3:                 if (alarmSoundEnabled)  { if (canWriteSettings())    requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);         else     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position); } break;

            // Shares a text label for the chosen track through an ACTION_SEND chooser. A missing
            // playlist or item shows a toast instead.
            case 4:
            {
                if (shareTrackEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);

                        if (track != null)
                        {
                            String fullText = buildTrackLabel(track);
                            if (fullText.length() == 0)
                                fullText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, fullText);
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

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            }

            // Records the chosen track and shows the progress dialog. The actual fetch is started
            // by onPrepareDialog for that dialog id.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        boolean live = track.type.isLiveStream();
                        trackInfoItem = track;
                        showDialog(GET_TRACK_INFORMATION_DIALOG_ID);
                    }
                }

                break;
            }

            // Queues a download of a downloadable, non-live track with autoplay. With the cache
            // service bound the call is direct; otherwise a DOWNLOAD intent starts the service
            // with the same URL and AUTOPLAY true.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isDownloadable())
                    {
                        if (!track.type.isLiveStream())
                        {
                            String url = track.uri;

                            if (audioCacheService != null)
                            {
                                // The last argument corresponds to the AUTOPLAY extra of the
                                // fallback intent, which is true in this group and false in group
                                // 12.
                                audioCacheService.download(url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", url);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isDownloadable())
                    {
                        if (!track.type.isLiveStream())
                        {
                            String url = track.uri;

                            if (audioCacheService != null)
                            {
                                audioCacheService.download(url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", url);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            // Cancelling works only through a bound cache service. Without one, nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }

                break;
            }

            case 14:
            {
                playTrackAt(position);

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            }

            case 15:
            {
                playTrackAt(position);

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop in groups 16 and 17 act only when this playlist is the service's and
            // the position is its current track. Other rows are ignored.
            case 16:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Rewinds a track's saved progress to 0. The current track of the service's playlist
            // is also seeked to 0. The list is redrawn only if something changed, which needs
            // either the player match or a bound cache service.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    else
                    {
                        needRefresh = false;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletes the track's cached file, through the bound cache service or, when unbound,
            // through a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio289637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Resumes a sound request after the user returns from the write-settings screen. With the
     * grant, the stored code and position go on to the storage step; without it, the request is
     * dropped. Both pending values must be set, since either alone cannot resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop are sent to AudioService as start
     * intents. Previous and next go to the service only when it holds this playlist, and otherwise
     * just move the local current index.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Hands over the activity's playlist and starts at its current index, or 0
                        // without a playlist. PLAYER_TYPE 0 matches the value used when binding in
                        // onStart.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        int currentIndex = 0;

                        Intent startIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());

                        if (playlist != null)
                            currentIndex = playlist.getCurrentIndex();

                        startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", currentIndex);
                        startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

                        startService(startIntent);

                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // When the service is not on this playlist, previous and next only move the
                // highlighted track and redraw the list. Nothing starts playing.
                case R.id.prev:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // Toggles from the persisted mode, not the playlist's field, so the button follows
                // what loadShuffleMode reports.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:           Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ONE_TRACK;       setRepeatMode(repeatMode2, getString(R.string.repeating_current_song));          break;
                        case ONE_TRACK:    Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.ALL_TRACKS;      setRepeatMode(repeatMode1, getString(R.string.repeating_all_songs));              break;
                        case ALL_TRACKS:    Playlist.RepeatMode repeatMode0 = Playlist.RepeatMode.OFF;             setRepeatMode(repeatMode0, getString(R.string.repeat_is_off));                    break;
                        default:            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved state, then picks the playlist
     * source. Resource-only playlists are built here synchronously. Expandable ones are loaded
     * through the manager service unless a load is already running, in which case the pending
     * broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean recoveringFromTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289637_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) leaves the inflated layout with the id it has in its own layout
            // file.
            controlStub.setInflatedId(-1);

            View controlLayout = controlStub.inflate();
            if (controlLayout == null)
                controlStub.setVisibility(View.GONE);
        }

        // The buttons may already be cached, so each is looked up only when null, then given this
        // activity as click handler.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn;

        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppNameHelper.getAppNameResId(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(DOCUMENT_INFO_KEY);

            // Counts as recovering when either a fetch was in progress or the info dialog was
            // open. Either case makes the load below accept no cached data.
            recoveringFromTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);

            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        playFirstTrack = false;

        // While the manager service is busy, no new load is started, because its broadcast will
        // still reach the receiver registered in onStart.
        boolean dataLoading = Audio289637_PlaylistManager.isLoading(this);
        if (!dataLoading)
        {
            // Decided from the track type and file arrays. When expansion is not needed, the
            // playlist is built directly with the persisted modes and shown right away.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio289637_track_types, R.array.Audio289637_track_files);
            if (!playlistIsExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYING_FILENAME;

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio289637_track_files, R.array.Audio289637_track_titles, R.array.Audio289637_track_descriptions, R.array.Audio289637_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
            else
            {
                needRefreshAction = true;

                // Example: a normal start requests data up to 86,400,000 ms old, while recovering
                // a track info dialog passes 0.
                long maxAge = !showingTrackInfo && !recoveringFromTrackInfo ? (long) ONE_DAY_MILLISECONDS : 0L;
                loadPlaylist(maxAge);
            }
        }
        else
        {
            // On a fresh start the expandability is computed here. After recreation the bundle has
            // already restored it and needRefreshAction.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio289637_track_types, R.array.Audio289637_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Shows refresh progress again if an expansion started earlier is still running.
            if (Audio289637_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to take the control color from the toolbar theme. The swatch
        // callback later passes a real color.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Id 2 builds the info dialog around a freshly inflated view kept in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach its children. Id 3 builds the progress
     * dialog, and cancelling it aborts the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case SHOW_TRACK_INFORMATION_DIALOG_ID:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();

                break;
            }

            case GET_TRACK_INFORMATION_DIALOG_ID:
            {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clears the task and item so a later prepare does not restart the fetch.
                        // removeDialog forces the next showDialog to build a new dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GET_TRACK_INFORMATION_DIALOG_ID);
                        }
                    }
                };

                pDialog.setOnCancelListener(cancelListener);

                dialog = pDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Shows share as an action when enabled and removes it otherwise. It keeps the refresh item
     * only for manager-driven playlists and stores it for showRefreshButton and hideRefreshButton.
     * A progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshButton();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Shuffle items report not consumed so the base class also sees them, and repeat items are
     * consumed only when a playlist exists. Refresh saves the scroll position before re-expanding,
     * and share builds a text from what is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);       consumed = false;          break;
            case R.id.shuffle_mode_off:             setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);    consumed = false;          break;
            case R.id.repeat_mode_off:              if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);          else consumed = false;          break;
            case R.id.repeat_mode_single:           if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);    else consumed = false;          break;
            case R.id.repeat_mode_all:              if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);   else consumed = false;          break;

            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            // Prefers the service's now-playing text, skipping its "no track" placeholder, and
            // appends the URI for remote items. Without a service track it falls back to the local
            // current item, and finally to the app name.
            case R.id.share:
            {
                String displayText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        displayText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (displayText.length() > 0)
                            displayText += " ";

                        displayText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        displayText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (displayText.length() == 0)
                    displayText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, displayText);
                startActivity(intent);

                break;
            }

            default:
            {
                consumed = false;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Id 2 fills the info view from the trackInfo fields. Each optional section (artist, album,
     * year, stream stats, description) shows its heading, rule and text only when its text is
     * non-empty. Id 3 starts the fetch that matches the stored item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFORMATION_DIALOG_ID)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows a placeholder rather than a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern repeats for each section, so a missing field
                    // leaves no empty heading behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out. Scrolling
                            // earlier would be clamped against an unmeasured view and the restored
                            // offset would be lost.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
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
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFORMATION_DIALOG_ID)
        {
            // Live streams ask MetadataTask for stream stats, unless the same URL failed last
            // time, in which case empty metadata is shown. Other tracks read tags with
            // AssetInfoTask or FileInfoTask. With no item, the progress dialog is simply removed.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener()
                        {
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String html, int code)
                            {
                                // Remembering the failing URL makes the next request for that
                                // stream skip the network and show empty metadata.
                                lastBadUrl = item.uri;
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        // A null result is treated as an error. A missing tag description falls
                        // back to the playlist item's own description.
                        public void onTrackInfo(TrackInfo info)
                        {
                            if (info == null)
                                onError();
                            else
                                onInfo(info.title, info.album, info.artist, info.year, info.description != null ? info.description : item.description);
                        }

                        // Drops the task references first, then posts the dialog swap to the
                        // handler, because the dialog calls must run on the activity's thread.
                        public void onInfo(final String titleTag, final String albumTag, final String artistTag, final String yearTag, final String descriptionTag)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(GET_TRACK_INFORMATION_DIALOG_ID);

                                        trackInfoTitle = titleTag;
                                        trackInfoAlbum = albumTag;
                                        trackInfoArtist = artistTag;
                                        trackInfoYear = yearTag;
                                        trackInfoDescription = descriptionTag;
                                        // Stream stats do not apply to file tags, so the section
                                        // is blanked and onPrepareDialog hides it.
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(SHOW_TRACK_INFORMATION_DIALOG_ID);
                                    }
                                });
                            }
                        }

                        public void onError()
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(GET_TRACK_INFORMATION_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are folder plus "/" plus file name when the playlist has a
                    // non-empty folder; for example, folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            // openFd throws IOException, for example for a missing asset. The
                            // catch clears the fetch state and removes the progress dialog, so the
                            // user is not left waiting.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(GET_TRACK_INFORMATION_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            removeDialog(GET_TRACK_INFORMATION_DIALOG_ID);
                        }
                    });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes, with any
     * unmatched repeat value shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int subMenuItem;

                switch (repeatMode)
                {
                    case ALL_TRACKS:                                  subMenuItem = R.id.repeat_mode_all;         break;
                    case ONE_TRACK:                                                 subMenuItem = R.id.repeat_mode_single;      break;
                    case OFF:                                                                subMenuItem = R.id.repeat_mode_off;         break;
                    default:                                                                                   subMenuItem = R.id.repeat_mode_off;         break;
                }

                menuItem = subMenu.findItem(subMenuItem);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage permission request. Only a grant in the first result slot calls
     * setAsSound, with the stored position as index. The pending state is cleared whatever the
     * outcome, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When returning to an expandable playlist, it checks the manager's last status. EXPANDED
     * triggers a new expansion, and SAVED reloads from file accepting data up to one day old.
     * Other statuses leave the current list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus managerStatus = Audio289637_PlaylistManager.readStatus(this);

            if (managerStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (managerStatus == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY_MILLISECONDS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the last failed URL, the refresh flags and the status text. The
     * scroll offset is read live from the dialog view only while it is showing, and otherwise
     * keeps the stored value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(DOCUMENT_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistIsExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Refreshes the default play mode, binds the player once (guarded by the two flags) and the
     * cache service, and registers the three receivers, each only if not already registered. The
     * order matters because updateSeekBar at the end reads the bound state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        m_streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            Intent player = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", (Uri)null, this, AudioService.class);
            player.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

            bindService(player, serviceConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard. onStop unbinds it on every stop, keeping the pair
        // balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter mediaIntentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            mediaIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            mediaIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            mediaIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");

            mediaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, mediaIntentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter(RINGTONE_SET_ACTION);
            ringtoneIntentFilter.addAction(RINGTONE_ERROR_ACTION);

            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            playlistIntentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            playlistIntentFilter.addAction(PLAYLIST_SAVED_ACTION);
            playlistIntentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            playlistIntentFilter.addAction(PLAYLIST_ERROR_ACTION);

            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache cleanup,
     * unbinds both services and unregisters all receivers. It drops the cached title and seek bar
     * views so they are looked up again, and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable)
        {
            if (!Audio289637_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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

        // Nulling trackTitleText makes the next updateSeekBar reset the title from the service.
        trackTitleText = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * A palette value of -1 means no swatch color, so the control bar keeps its background and
     * only the tints are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int pallete, int black)
    {
        if (pallete != -1)
        {
            toolbarBackgroundColor = pallete;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarBackgroundColor);
        }

        applyToolbarColors(black);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Both buttons share one listener, which tells them apart by the button code. Dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It restores
     * the scroll position saved by savePosition, defaulting to 0. If a first-track start was
     * requested, it plays track 0 only when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289637));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt(INDEX_KEY, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playFirstTrack && playlist != null && audioService != null)
            {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrackAt(0);

                playFirstTrack = false;
            }
        }
    }

    /**
     * The playlist is handed over through a static setter on the manager rather than in the
     * intent, and only the file name travels in the SAVE intent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.action.SAVE", (Uri)null, this, Audio289637_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio289637_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds an empty playlist shell with the shared path and the persisted modes and hands it to
     * the manager, then passes the four resource array ids. SAVE_AFTER_EXPANDING asks the manager
     * to write the file afterwards. Refresh progress stays visible until an EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289637.PlaylistManager.action.EXPAND", (Uri)null, getApplicationContext(), Audio289637_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYING_FILENAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio289637_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289637_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289637_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289637_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289637_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's playback state name and current index. commit writes synchronously before the
     * activity may be stopped.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(INDEX_KEY, firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString(STATE_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // The static reset runs before the comparison whenever the service already holds a
                // playlist.
                Playlist.reset();

                // When the service already holds the activity's own playlist object, the current
                // index is kept as is. A different, non-matching playlist is left in the service
                // and the method returns without handing over.
                if (!oldPlaylist.equals(playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is found in the new list, first by identity and
                    // then by URI. For example, a track at old index 4 that sits at index 2 in the
                    // new list becomes index 2.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curAudioItem = audioService.getCurrentItem();
                        if (curAudioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(curAudioItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(curAudioItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copies the service's playback state so row indicators in the new list show the
                // same playing or paused status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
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
     * Reacts to player broadcasts only while the service holds this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                    // The STATE extra must be the exact name of a PlaybackState constant. valueOf
                    // throws for anything else, including null.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop, a real track title is blanked, while the "no track"
                            // placeholder is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // The list is redrawn after every state change so the rows' playing indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the placeholder. While stopped, a real title already on
                    // screen is replaced with an empty one instead of the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null
                             && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(intentAction)
                         && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(intentAction))
                {
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (!RINGTONE_SET_ACTION.equals(intentAction))
            {
                RINGTONE_ERROR_ACTION.equals(intentAction);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the playlist with the
     * one the manager holds, re-apply the persisted modes and sync it into the service. NOT_LOADED
     * falls back to expansion, SAVED is ignored, and an ERROR_EXPANDING status hides refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(intentAction))
            {
                boolean playlistPlaying = false;

                // Evaluated before the playlist is replaced: the service counts as on this
                // playlist when it has none or a matching one. In that case it is handed the new
                // playlist directly after the sync.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    playlistPlaying = true;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289637_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    // Persisted modes override whatever the loaded file held, so the controls and
                    // the playback agree.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist straight back to file, keeping the saved copy in
                    // step with the re-applied modes.
                    savePlaylistToFile();

                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(intentAction))
            {
                // No usable saved file, so the playlist is rebuilt from resources; the EXPANDED
                // broadcast then installs it.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(intentAction))
            {
                boolean playlistPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    playlistPlaying = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289637_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshButton();
            }
            else if (!PLAYLIST_SAVED_ACTION.equals(intentAction) && PLAYLIST_ERROR_ACTION.equals(intentAction))
            {
                final String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (errorMessage != null)
                {
                    // The STATUS extra must hold the exact name of a PlaylistStatus
                    // constant. valueOf throws for any other text. Statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(errorMessage);
                    switch (managerStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshButton();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts and appends the URI for
     * remote items, then wraps the result in the "listening to" string. For example, title
     * "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". Without a title, the URI
     * is used, or an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String str = "";

        if (audioItem != null)
        {
            str = audioItem.title;

            if (str != null && str.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0)      hasArtist = true;
                if (album != null && album.length() > 0)        hasAlbum = true;
                if (year != null && year.length() > 0)          hasYear = true;

                if (hasArtist || hasAlbum || hasYear)
                {
                    str += " (";

                    if (hasArtist)
                    {
                        str += artist;

                        if (hasAlbum)
                            str += ", " + album;

                        if (hasYear)
                            str += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        str += album;

                        if (hasYear)
                            str += ", " + year;
                    }
                    else if (hasYear)
                    {
                        str += year;
                    }

                    str += ")";
                }

                if (audioItem.isRemote())
                {
                    if (str.length() > 0)
                        str += " ";

                    str += audioItem.uri;
                }
            }
            else
            {
                str = audioItem.uri;

                if (str != null && str.length() > 0)
                {
                    str = audioItem.uri;
                }
                else
                {
                    str = "";
                }
            }
        }

        String format = getString(R.string.listening_to, str);

        return format;
    }

    /**
     * Looks the view up lazily and keeps it, so later calls skip the lookup. Without the view, the
     * text is dropped.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Stores the text in statusText before updating the view, so it is saved in the bundle even
     * when the view is not available.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist. In
     * every other case, play is visible and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingCurrent = false;

        if (playing && isCurrentPlaylistPlaying())
            playingCurrent = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the current index, then starts playback of index through the service when both the
     * adapter item and the service exist. Without a service, only the highlight moves. It rebinds
     * when unbound and otherwise refreshes the seek bar. Clearing trackTitleText makes
     * updateSeekBar refresh the title.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleText = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's. The service's is reshuffled
     * only if its order differs from the local one, so an already shared and shuffled list is not
     * shuffled twice. The mode name is then persisted and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service, the local playlist and the indicator, then persists the name.
     * A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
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

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active control color. Every other mode
     * restores the shuffle icon with the dimmer indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);             break;
                case SHUFFLE:                indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);                                                   break;
                default:                                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));   indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);           break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
     * with the active color. OFF and any other mode use the plain icon with the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));                             indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);            break;
                case ONE_TRACK:          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));       indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);               break;
                case ALL_TRACKS:          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));     indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);               break;
                default:              indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);            break;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL, and valueOf throws if a stored name
     * matches no constant. The fallbacks to the playlist, the service and SEQUENTIAL apply only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the default and the final fallback.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text shown instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether or not audio is actually
     * playing. A paused or stopped service still counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty URL and a cache file that exists on disk.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Restores visibility on stop so the time is not left hidden halfway through a blink. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress state in the toolbar.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // The menu is not created yet; start once the action is available
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu, so a pending progress request is dropped.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenActionReady = false;
    }

    /**
     * low == -1 derives the control color from the toolbar theme's text color, and any other value
     * is used as given. The indicator color is a dimmed version of it when a toolbar theme exists.
     * Both colors are then applied to every control in the bar.
     */
    private void applyToolbarColors(int low)
    {
        if (low == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            controlColor = low;
        }

        indicatorColor = controlColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Zeros the bar and the elapsed time, for example when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up fresh on every call. It is enabled only when the service holds this
     * playlist. With a track, max is set to the duration, the position and total time are filled
     * in (-1 shows "0:00"), and the one-second updater starts if playing. The drag listener is
     * reinstalled each time.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while this playlist is the service's. The
                    // time text follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
        else
        {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Walks the playlist on a background thread, bringing cache entries in line with file presence
     * and playback. Its activity field must be set before execute. It returns whether anything
     * changed, and a change redraws the list on completion unless cancelled.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        Audio289637 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean onWifi = NetworkState.isCacheAllowed();
                boolean mobileAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against an empty item
                    // rather than the service's current one.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded entry whose file cannot be used any more is reset
                                if (cacheItem.downloaded && !(onWifi && activity.isCachedFileAvailable(url)))
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the second network
                                // check allows it, and only for downloadable non-live tracks.
                                if (mobileAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of a playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service's state, and is marked changed each pass.
                            if (playlistPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded && !(onWifi && activity.isCachedFileAvailable(url)))
                            {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }

                changed = false;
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
            Boolean changed = (Boolean)result;
            // A task cancelled in onStop skips the redraw even if it finished its work.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Assumes a radio unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasCellularRadio()
    {
        boolean hasCellular = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasCellular = false;

        return hasCellular;
    }

    /**
     * Clears the fetch state, then on the handler swaps the progress dialog for the info dialog.
     * With real metadata, the title gets the current song after a blank line and the stream
     * section lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album
     * and year are blanked, so only the title, stream and description sections can show.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GET_TRACK_INFORMATION_DIALOG_ID);

                    final String lineSplitter = System.getProperty("line.separator");

                    // Compared by reference with the shared empty instance that the caller passes
                    // when it skipped the request.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String descriptionText = metadata.getSongTitle();
                        if (descriptionText.length() > 0)
                            trackInfoTitle = trackItem.title + lineSplitter + lineSplitter + metadata.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;

                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSplitter +
                              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSplitter +
                              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSplitter +
                              getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSplitter +
                              getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFORMATION_DIALOG_ID);

                }
            });
        }
    }

    // True when the URL differs from the last one whose metadata request failed
    private boolean isNewHtml(String url)
    {
        boolean isNew = false;
        // A null URL counts as not new, so no metadata request is made for it.
        if (url != null && !url.equals(lastBadUrl)) {
            isNew = true;
        }

        return isNew;
    }
}
