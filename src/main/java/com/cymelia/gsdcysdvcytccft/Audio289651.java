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
import android.graphics.Bitmap;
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
 * The activity is its own click listener for the transport buttons and also the adapter's listener
 * for row clicks and row context menus. That is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio289651 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so every instance of this activity within the process shares the one value.
     */
    private static boolean firstRun = true;

    /**
     * Shared helper that isParentReachable queries to decide whether up-navigation has a parent to
     * go to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared against the no_track string when playback stops.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * These track-info fields are the content of dialog 2. They are filled before showDialog(2),
     * read back in onPrepareDialog, and written to the saved instance state so an open dialog can
     * be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the value that the metadata task's onError reported for codes -1 and -3, and
     * hasNewHtml compares stream URIs against it. Declared volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The item whose details are being fetched. It is set before showDialog(3), onPrepareDialog
     * reads it to start the fetch, and it is cleared when the fetch finishes, fails or is
     * cancelled. It is saved as a Parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track-info dialog is on screen. The dialog's OK button and cancel listener
     * clear it, and onSaveInstanceState captures the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The background task currently fetching track details. The progress dialog's cancel listener
     * and onDestroy use this reference to cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These two fields carry the context-menu action type (1 ringtone, 2 notification, 3 alarm)
     * and the row position across asynchronous permission prompts. -1 in either means nothing is
     * pending, and every path that ends a prompt resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private CacheLoader shuffleCallback;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags track the binding. cacheBound follows the cache connection. serviceBound becomes
     * true only once the audio service has connected. bindRequested is raised as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    private int accentColor = (int)0xdfffffff;
    private int inactiveColor = (int)0xdfffffff;
    /**
     * Whether the track list needs expanding by the playlist manager, as decided by
     * Playlist.isExpandable in onCreate or restored from saved state. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the matching context-menu entries and the handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * When true, the next refreshList or audio-service connection starts playback at track 0 and
     * then clears the flag.
     */
    private boolean refreshPending;


    /**
     * Non-null only if the menu was created while needRefreshAction was set. showRefreshButton and
     * hideRefreshButton expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;


    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshButton is called before the menu exists. onCreateOptionsMenu then
     * replays the request once refreshMenuItem is available, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;


    /**
     * Created on the thread that builds the activity, which is the main thread, so the Runnables
     * posted by the track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * The Runnable flips the current-time label between visible and invisible on each tick. The
     * blinker is started while playback is paused on this playlist and stopped, with the label
     * forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so consecutive ticks alternate between
                // showing and hiding.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "Ann", no album, year "1999"
     * gives "Song (Ann, 1999)". If the item is remote, a space and its URI are added after that.
     * The result is then passed as the argument of the listening_to string resource.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesised suffix appears only if at least one of artist, album or year
                // is non-empty. Parts always appear in that order, separated by ", ", and missing
                // ones are skipped without leaving stray commas.
                if (haveArtist || haveAlbum || haveYear)
                {
                    name += " (";
                    if (haveArtist)
                    {
                        name += artist;

                        if (haveAlbum)
                        {
                            name += ", " + album;
                        }

                        if (haveYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        // With no artist the album leads. For example album "Live" with year
                        // "2001" gives " (Live, 2001)".
                        name += album;
                        if (haveYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        name += year;
                    }
                    name += ")";
                }

                // At this point name already carries the parenthesised details, if there were any.
                text = name;
                // Only remote items get their URI appended, so local and asset tracks share just
                // their title and details.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                // An item with no title falls back to its bare URI, with no details, even if
                // artist or album are set. With neither a title nor a URI, text stays empty.
                if (item.uri != null && item.uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // A null item reaches this point with empty text, so the result is the listening_to
        // template filled with "".
        return getString(R.string.listening_to, text);
    }

    /**
     * The second step of the sound-setting chain, reached only after canWriteSettings passed. It
     * records the request first, because if a prompt is needed the grant arrives later in
     * onRequestPermissionsResult, which reads pendingRequestIndex. requestType doubles as the
     * permission request code, so 1, 2 and 3 must mean the same sound types here and in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestType, int position)
    {
        // Stored before any branch, so the dialog callbacks below can read them.
        pendingRequestType = requestType;
        pendingRequestIndex = position;

        boolean haveWriteStoragePermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!haveWriteStoragePermission)
        {
            // Android returns true here when the user has already declined once without choosing
            // never to be asked again. In that case an explanation dialog comes before the system
            // prompt.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain)
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both dialog buttons share this listener, so the button code
                                // tells them apart. Any answer other than OK drops the pending
                                // request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the stored pendingRequestType as the request code.
                                        // That is the value passed in, unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio289651.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the dialog by back or an outside tap also clears the
                                // pending request, so a later permission result cannot act on a
                                // stale row.
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission is already held, so the action runs at once. The pending fields are then
            // cleared because no permission callback will follow.
            switch (requestType)
            {
                case 1:
                {
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }
            // Cleared after acting, so a later unrelated permission result finds nothing pending.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, not as a
     * return value.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.LOAD", null, this, Audio289651_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289651_playlist.json");
        // onCreate passes 86400000 ms, one day, or 0 when a track-info dialog is being restored.
        // onRestart passes one day.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream or, with null metadata, for an asset that could
     * not be opened. Stream details go into trackInfoShoutcast, and artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String newLine = System.getProperty("line.separator");

        // With no metadata, or the empty() marker, only the item title is shown and the stream
        // block stays empty, so onPrepareDialog hides that section.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            if (metadata.getSongTitle().length() > 0)
            {
                // A known song title goes under the station title after a blank line. For example
                // "Radio One", a blank line, then "Some Song".
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Builds five lines joined by the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners, and bitrate. Any
            // non-zero online value counts as online.
            trackInfoShoutcast =
                    (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Cleared so that values left over from a previously viewed file track do not reappear in
        // this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata callback, possibly off the UI thread. The task references are
     * dropped at once so a cancel cannot target a finished task, and the dialog work is posted to
     * the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared before posting, so the progress dialog's cancel listener finds no task to cancel
        // if it fires in between.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // removeDialog discards the managed progress dialog instead of just hiding
                        // it. Its next showDialog(3) then builds a fresh one and runs
                        // onPrepareDialog again, which starts a new fetch.
                        removeDialog(3);

                        fillTrackInfo(item, metadata);

                        // A new dialog starts at the top. Only a dialog rebuilt from saved state
                        // restores an offset.
                        trackInfoScrollY = 0;

                        // Save values and show dialog.
                        showingTrackInfo = true;
                        showDialog(2);

                        hasNewHtml(item.uri);
                    }
                });
        }
    }

    private boolean hasNewHtml(String url)
    {
        boolean newSite = (url != null && !url.equals(lastBadHtml));

        return newSite;
    }

    /**
     * Before API 23 the write-settings permission is granted at install. From API 23 on it is a
     * special permission the user must turn on in system settings, and Settings.System.canWrite
     * reports its current state.
     */
    private boolean canWriteSettings()
    {
        boolean writePermitted = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            writePermitted = Settings.System.canWrite(this);
        }

        return writePermitted;
    }

    /**
     * The first step of the sound-setting chain when write-settings access is missing. OK opens
     * the system screen for this package with request code 50, and onActivityResult(50) re-checks
     * access and continues into ensureStoragePermission with the stored type and row.
     */
    private void requestWriteSettings(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                // toggle for this one app rather than a general settings list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * The positive and negative buttons share one listener, so callers must switch on the button
     * code. Cancel by back or outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created lazily and then only has its
     * text replaced.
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
     * An argument of -1 means take the text colour of the toolbar theme. If that theme attribute
     * does not resolve, accentColor keeps its earlier value. The inactive colour, used for the
     * shuffle and repeat indicators in their off state, is derived from the accent, or equals the
     * accent when there is no toolbar theme.
     */
    private void applyToolbarColors(int accentColor)
    {
        // first set the accent color
        if (accentColor == -1)
        {
            // A result of 0 means the theme defines no toolbar theme.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // Starts equal to the accent, so the indicators still get a defined colour when the lookup
        // below finds no toolbar theme.
        this.inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // These local lookups shadow the same-named fields and do not assign them. SRC_IN keeps
        // each icon's shape and replaces its colour with the accent.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Needs mounted external storage and a valid row. It refuses live streams, and it refuses
     * ringtones on devices without telephony. Otherwise it hands the item, the playlist's asset
     * folder and the sound type to SetRingtoneService, which does the work in the background.
     * getTypeLabel throws for any type other than the three RingtoneManager constants that all
     * callers pass.
     */
    private void setAudioAs(int listIndex, int audioType)
    {
        final String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only mounts, shows the no-storage
        // message.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(listIndex))
                {
                    item = playlist.getItem(listIndex);
                }

                if (item != null)
                {
                    // A live stream has no finite file that could be stored as a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(audioType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && audioType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Reached only for ringtones when isPhone is false. Notification and alarm
                        // sounds are still allowed on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The playlist folder is sent along, presumably so the service can find
                        // asset-backed items under the same prefix that onPrepareDialog uses.
                        Intent intent = new Intent(Audio289651.this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);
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
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(audioType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, because onStop nulls some view fields and the
     * controls come from an inflated stub.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the row at index. The activity's playlist index moves even when the service is not
     * connected yet, but the service is only told when audioService exists. The service gets the
     * playlist and a play intent carrying TRACK_INDEX, and it is bound again with the same intent
     * if the connection has dropped.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // This moves the highlighted row even if nothing else below runs.
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so an index the adapter does not know yields null
        // and nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index): null);
        if (item != null)
        {
            // audioService stays set after onServiceDisconnected, which only clears serviceBound.
            // That is why the !serviceBound branch below can still use it and rebind.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The action string comes from the service itself, so this code does not need to
                // know the service's intent action names.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updateSeekBar look it up again and refresh
                // the title from the service's now-playing text.
                trackTitleView = null;

                // When not bound, the seek bar is refreshed later by onServiceConnected instead of
                // here.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * True only when both the service and a playlist exist and the playlist matches the one the
     * service holds. Buttons, the seek bar and broadcasts all gate on this, so playback started
     * from another screen does not drive this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts.
     */
    private String getTypeLabel(int type)
    {
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                // Reached only if a caller passes something other than the three sound types, so a
                // new type must be added here as well.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    /**
     * Records the title in statusText even when the view cannot be found, so saved state and the
     * Stopped handling still see it.
     */
    private void setTrackTitle(String title)
    {
        // This field is what onSaveInstanceState writes and what the Stopped branch compares
        // against no_track.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The result
     * arrives as a PLAYLIST_EXPANDED broadcast. The descriptor that carries the path, source,
     * current shuffle and repeat modes and this class name is put in the manager's shared slot
     * before the service starts.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289651_PlaylistManager.class);
        // This builder has no tracks attached, unlike the one in onCreate. The tracks are passed
        // to the service as resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289651/playlist_772900_703316_289651";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Must come before startService, so the descriptor is already in the shared slot when the
        // service handles the intent.
        Audio289651_PlaylistManager.setCurrentPlaylist(expander.build());
        // These four arrays are the same ones onCreate uses for a non-expandable list, so both
        // paths describe the same tracks.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289651_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289651_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289651_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289651_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289651_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylistToDisk, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshButton();
    }

    /**
     * Binds the current playlist to the RecyclerView. It creates the adapter the first time and
     * swaps the playlist into it afterwards. It then scrolls back to the row saved by
     * saveListPosition and, if refreshPending is set, starts track 0.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity as its context and listeners and the
            // row layout for this screen.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289651));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity class, unlike the named file used for
            // shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Needs both a playlist and a connected service. Otherwise the flag stays set so
            // onServiceConnected can act on it.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylistAsService = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. A service paused on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylistAsService))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The repeat mode is kept in a named preferences file, so it persists across launches
     * independently of this activity's getPreferences file. A missing key reads as OFF. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        // The same file name is used by getPlaylistMode, setPlaylistMode and setRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name, so any rename of a RepeatMode constant affects values saved earlier.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback prefers the activity's playlist, then the service, then OFF.
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL when the key
     * is absent.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // A stored name that is no longer a ShuffleMode constant makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Tints the shuffle button with the accent colour when shuffling and with the inactive colour
     * otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Only the tint changes here. The icon stays as it was, which the other branches
                // set to the shuffle drawable.
                case SHUFFLE:
                {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, then updates the
     * indicator, persists the mode and optionally shows a toast. Menu items pass a null message,
     * and the on-screen indicator passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Switching to SHUFFLE reshuffles at once. Switching back to SEQUENTIAL only changes the
        // mode field here, and how the order is restored is left to Playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's copy must be updated too, since playback advances through it rather than
        // through the list on screen.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when there is no activity list or its order
                // differs from the one just shuffled. When it already has the same order, for
                // instance because onServiceConnected made both fields point to one object, the
                // two stay in step.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the new mode is on disk before any later getPlaylistMode
        // call.
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null)
            {
                edits.putString("PLAYLIST_MODE", mode.name());
                edits.commit();
            }
        }

        // Null or empty messages produce no toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Chooses the icon and tint for the repeat indicator. ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS and OFF share the plain repeat icon, told apart only by the accent or inactive
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // The only mode with its own icon.
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is updated first, then the activity's list, so the track that is playing obeys
     * the new mode. The indicator, preferences and optional toast follow, just as in
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // A disconnected service keeps its own mode until getRepeatMode is applied again
        // elsewhere.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null)
            {
                edits.putString("REPEAT_MODE", mode.name());
                edits.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshList to scroll back to, plus
     * the playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is completely visible, for example with an empty list or a
            // single row taller than the screen, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    // The playback state is stored by enum name, so it can be turned back into the
                    // enum with valueOf.
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns true unless the device reports no telephony radio. A missing TelephonyManager counts
     * as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE is what devices without a voice radio report, such as Wi-Fi-only
        // tablets.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show that work is in progress. If the menu has not
     * been built yet, the request is remembered so onCreateOptionsMenu can replay it.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            // The compat call is used for expandActionView so it behaves the same across API
            // levels.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and also cancels any replay, so a menu created later will not show
     * the spinner.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The argument only counts if the service is also playing this playlist, so a track from
     * another screen never shows the pause button here. Exactly one of play and pause is visible
     * among the buttons that exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // For example, isPlaying true with the service on a different playlist becomes false, so
        // play is shown.
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        // The buttons are looked up again when null, because the controls are inflated from a stub
        // in onCreate.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new list. With a service that has no
        // playlist, the new list is handed over as is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // Callers assign the field before calling, so this compares the service's list
                // with the new one. If they are not equal but the service's list still matches,
                // the current track is carried over.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playing a different playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only if its list holds the item actually
                    // playing at that index.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched for in the new list, first by item
                    // and then by URI. For example, if the service plays "b.mp3" and the new list
                    // holds it at row 5, the index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play or pause state, so the new list reports what is really
                // happening.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset together with setPlaylist here, as at every other place in this
            // class that hands the service a list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and the file at the cache
     * service's path for that URL exists.
     */
    private boolean cachedFileExists(String url)
    {
        return (cacheService != null && url != null && url.length() > 0 && (new File(cacheService.getFilePath(url)).exists()));
    }

    /**
     * Gets the AudioService from the binder's serviceRef when the bind completes and reconciles
     * its playlist with the activity's. An empty service gets our list with autoplay off. A
     * service holding a matching list has its list object adopted by the activity and the adapter,
     * so both sides share one instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef is dereferenced without a null check, so the service must still be alive
            // when this callback runs.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // When the service is paused on this list, the time label starts blinking just as it
            // does after a Paused broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Autoplay is turned off so that handing over the list does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Adopting the service's object keeps shuffle order, current index and
                    // playback state identical between the list on screen and the list being
                    // played.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // playTrack runs here even though refreshList also checks refreshPending, because
                // the service may connect after refreshList has already run.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are refreshed because the fallbacks in getPlaylistMode and
            // getRepeatMode may now reach the service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // The platform calls this only when the service's process dies unexpectedly. audioService
        // keeps its old reference, so playTrack's !serviceBound branch rebinds.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache and tells it which cache file belongs to this screen.
     * cachedFileExists and the context-menu download actions only work directly while it is
     * connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Each screen uses its own cache data file, named after this class.
            cacheService.setCurrentCacheFile("Audio289651_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            shuffleCallback = null;
        }
    };

    /**
     * Looks the seek bar up again on every call, since onStop nulls it. The bar is enabled only
     * while the service plays this playlist, and then shows position, duration and title, and
     * starts the one-second progress loop if audio is playing.
     */
    private void updateSeekBar()
    {
        // Re-finding the bar here also restarts the progressUpdater loop, which stops once seekBar
        // is null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Any other service state disables the bar, so a drag cannot seek a track from another
            // screen.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Duration is in the same unit as getPosition and seekTo, so progress values
                    // can be passed to seekTo directly.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, as left by playTrack, means the title must be refreshed
                    // from the service.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }


                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and the label shows 0:00.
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
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // One 1000 ms post starts the loop, and progressUpdater reposts itself while
                    // audio plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call and captures no state, so repeated calls
                // are harmless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar skbar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar skbar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar skbar, int progress, boolean input)
                    {
                        // Only changes made by the user seek. Progress set by code, such as from
                        // progressUpdater, has input false, so it never loops back into seekTo.
                        if (input)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is known to be non-null here because of the enclosing condition.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // Nothing else is reset, so the bar keeps its last progress while disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current list through the playlist manager, using the same shared-slot handoff as
     * expandPlaylist. The outcome arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.SAVE", null, this, Audio289651_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289651_playlist.json");
        // The list goes into the manager's shared slot before the service starts, just as in
        // expandPlaylist.
        Audio289651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the bar and time label once per second while the service is playing. The loop ends
     * when playing stops, the service reference is cleared, or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // Position is the service's playback position, -1 when it has none.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 is passed straight to setProgress, which clamps below-minimum values
                        // to 0, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost happens only while playing, so pausing ends the loop until
                    // updateSeekBar starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio289651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether a parent screen can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch colour of -1 means none was extracted, so the control bar keeps its background. The
     * toolbar colour is always passed on, and -1 there makes applyToolbarColors fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        // The swatch is stored in a field declared right after this method.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // Runs after the initial applyToolbarColors(-1) in onCreate, replacing the theme colours
        // with the toolbar's.
        applyToolbarColors(toolbarColor);
    }

    private int swatchColor;

    /**
     * Builds the controls and list, restores saved dialog and title state, then decides where the
     * playlist comes from. If the manager is already busy, it waits for its broadcast. An
     * expandable list is loaded from disk. A plain one is built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289651_activity_title);

        // The transport controls are inflated into a ViewStub, and the stub is hidden if inflation
        // returns nothing.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id its own layout gives it.
            controlStub.setInflatedId(-1);
            View controlsView = controlStub.inflate();
            if (controlsView == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }


        // The buttons are wired after inflation. Any button the layout lacks is skipped.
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
        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle;
        indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat;
        indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // findViewById is not null-checked here, so the layout must contain a recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip a full relayout when
        // rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by the share actions.
        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        // needTrackInfo is true if a dialog was showing or a fetch was under way when the activity
        // was destroyed.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = (showingTrackInfo || pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any service broadcasts arrive, so the screen does not
            // flash empty.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // refreshPending is always cleared on creation, whatever was saved.
        refreshPending = false;

        // If a load or expansion started by an earlier instance is still running, its broadcast
        // will deliver the list, so nothing new is requested.
        if (Audio289651_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On first creation, expandability is computed from the resources. When the activity
            // is recreated, the restored value is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289651_track_types, R.array.Audio289651_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only for expansion, not for loading a saved file.
            if (Audio289651_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }
        else
        {
            // The list is expandable when the resource track types and files call for the
            // manager's expansion step. The saved file is loaded first, and PLAYLIST_NOT_LOADED
            // falls back to expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289651_track_types, R.array.Audio289651_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day. When a track-info dialog is showing or pending, 0 is
                // passed instead.
                long maxAgeMillis = (!showingTrackInfo && !needTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A plain list is built synchronously from the four resource arrays with the saved
                // modes, and shown without any service round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289651/playlist_772900_703316_289651";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio289651_track_files,
                        R.array.Audio289651_track_titles,
                        R.array.Audio289651_track_descriptions,
                        R.array.Audio289651_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // Theme colours are applied first, and onToolbarSwatchReady may later replace them.
        applyToolbarColors(-1);
    }


    /**
     * Binds both services and registers the three receivers. Each is guarded so that repeated
     * onStart calls do not bind or register twice. onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start, so a preference changed elsewhere applies here.
        playerType = PodcastPreferences.getDefaultPlayMode(Audio289651.this);

        // bindRequested is raised before bindService, so a second start before the connection
        // arrives does not bind again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            // The bind intent names the START action and PLAYER_TYPE 0, the same value the play
            // button sends.
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which pairs with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registering only when the field is null prevents double registration. onStop nulls each
        // field after unregistering it.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are written back to disk on stop, unless the manager is already saving
        // or expanding, which would write them anyway.
        if (playlistExpandable && !Audio289651_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToDisk();
        }

        // Cancelling asks the task to stop. The loop in doInBackground checks isCancelled between
        // items, and onPostExecute is skipped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens whenever a bind was made. bindRequested is reset with it so onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            // Unbinding also covers a bind that is still pending, which is why bindRequested is
            // checked too.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Matches the bind made on every onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes later code look them up again. With seekBar null, the
        // progress loop also stops reposting.
        trackTitleView = null;

        seekBar = null;

        hideRefreshButton();
    }

    /**
     * Saves the dialog contents, the pending fetch item, the refresh-button flags and the title,
     * so onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending. onCreate reads a missing key back as null.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and onCreate reads 0.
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

        // These keys must match the ones read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * onPause saves the list position early, since onStop and onDestroy may not run before the
     * process is killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // refreshList scrolls back to the row saved here.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the blinker and cancels any track-info fetch so neither touches views after
     * destruction. Services and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Only the reference is dropped, since unbinding already happened in onStop.
        audioService = null;
    }

    /**
     * Inflates the options menu, shows share as an always-visible action, and keeps the refresh
     * item only for expandable lists, replaying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing off, the share item is removed from the menu entirely, not just hidden.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem null when the item is removed makes showRefreshButton only
        // record its request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // This replays a showRefreshButton call made while the menu did not exist yet.
            if (startProgressWhenReady)
            {
                showRefreshButton();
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
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so the checks follow changes made from the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shufflePref = menu.findItem(R.id.shuffle_mode);
        if (shufflePref != null)
        {
            SubMenu shuffleMenu = shufflePref.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem menuItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem loopPref = menu.findItem(R.id.repeat_mode);
        if (loopPref != null)
        {
            SubMenu loopMenu = loopPref.getSubMenu();
            if (loopMenu != null)
            {
                int resId;
                // Any repeat mode without its own entry checks off.
                Playlist.RepeatMode loop = getRepeatMode();
                switch (loop)
                {
                    case OFF:
                    {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem menuItem = loopMenu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the toolbar actions. The shuffle entries, and the repeat entries when there is no
     * playlist, return handled as false, so the base class's onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // goto_current_track always shows the no-current-track toast.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Share text comes from the service when it has a track, otherwise from the playlist's
            // current item, otherwise it names the app. A remote track's URI is appended after a
            // space.
            case R.id.share:
            {
                String text = "";

                // The service's track is shared even if it belongs to another screen's playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The service's no_track text is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Remote tracks append their URI, as describeTrack does.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeTrack already includes the details and the URI of a remote item.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Reached when the service has no usable title and its item is not remote, or when
                // nothing else applied.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }


            // The list position is saved first, so refreshList can scroll back after
            // PLAYLIST_EXPANDED replaces the list.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // handled is set to false after the change so the base class also receives the item.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat entries act only when a playlist exists, and otherwise fall through to
            // the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // The stop request goes to the service whatever playlist it is playing.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Builds the two managed dialogs, 2 for track details and 3 for the fetch progress. Android
     * calls this once per id and reuses the dialog until removeDialog. onPrepareDialog runs before
     * every show and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Dialog 2 shows the fields gathered in the trackInfo fields.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Closing by OK or by cancel both clear the flag, so
                                        // recreation will not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }

            // Dialog 3 is an indeterminate spinner shown while onPrepareDialog's fetch runs.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and forgets the item.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    // removeDialog forces a fresh dialog next time, so its
                                    // onPrepareDialog starts a new fetch.
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            default:
            {
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts fetching details for
     * pendingTrackInfoItem. Because dialog 3 is prepared each time it is shown, each show starts
     * one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the no-title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider and a text view. All three are
                // shown or hidden together, depending on whether the value is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                // This section shows the stream status block built by fillTrackInfo, and is empty
                // for file tracks.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                // The scroll offset is restored only inside this branch, so only when a
                // description is shown.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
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
        else if (id == 3)
        {
            // A null item can occur when the dialog is rebuilt with no fetch pending. The spinner
            // is then dismissed through the handler.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream metadata by URI. Files read tags through an asset or
                // file task.
                if (item.type.isLiveStream())
                {
                    // Stream
                    if (hasNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        // onError records the failure only for codes -1 and -3. Other codes leave
                        // lastBadHtml unchanged, so the same stream is tried again next time.
                        MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener()
                        {
                            @Override
                            public void onError(String html, int code)
                            {
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // The task is kept in trackInfoTask so the spinner's cancel listener and
                        // onDestroy can cancel it.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else
                    {
                        // A stream that already failed skips the network and shows only its title
                        // and description.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    // The file callback may run off the UI thread, so it clears the task
                    // references and posts the dialog change to the handler.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null result becomes an empty TrackInfo, so the dialog still opens
                            // and shows the no-title text.
                            final TrackInfo fileInfo = info != null ? info : new TrackInfo();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The spinner is dismissed before the details dialog
                                            // opens.
                                            removeDialog(3);

                                            trackInfoTitle = fileInfo.title;
                                            trackInfoArtist = fileInfo.artist;
                                            trackInfoAlbum = fileInfo.album;
                                            trackInfoYear = fileInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                    };

                    // Asset tracks are opened through AssetManager. Other items are passed to
                    // FileInfoTask by URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;

                            // The playlist's asset folder, if any, prefixes the URI. For example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            // openFd fails with an IOException for a missing asset, and also for
                            // one stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens, showing just the item title and
                            // description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            // Null metadata gives the title-only path in
                                            // fillTrackInfo.
                                            fillTrackInfo(item, null);

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        // FileInfoTask receives the URI as it is, with no folder prefix.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Dismissal is posted rather than done inline, since this runs while the dialog is
                // being prepared.
                if (handler != null)
                {
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettings with code
     * 50. If access is now granted, the stored request moves on to the storage permission step.
     * Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // The result code is not used, because the settings screen's outcome is checked
            // directly with canWriteSettings.
            case 50:
            {
                if (canWriteSettings())
                {
                    // Both stored values must be set, so a return with nothing pending does
                    // nothing.
                    if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    {
                        ensureStoragePermission(pendingRequestType, pendingRequestIndex);
                    }
                }
                else
                {
                    // Refusal clears the request, so a later permission result cannot act on it.
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }

            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The group id of the menu item picks the action, and its item id is the row position set by
     * onCreateItemContextMenu. Groups 1 to 3 set system sounds, 4 shares, 6 shows details, and 11
     * to 19 run download, playback and cache actions on that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        // An item id of -1 means no row, so the base class handles it.
        if (itemId != -1)
        {
            // The group numbers must match those passed to menu.add in onCreateItemContextMenu.
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Access to system settings is checked first. Storage permission follows in
                    // ensureStoragePermission, or after the settings screen returns.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        // Shares only this row's item, not the service's current track.
                        String text = "";

                        AudioItem trackItem = null;
                        if (playlist != null)
                        {
                            trackItem = playlist.getItem(itemId);
                            if (trackItem != null)
                            {
                                text = describeTrack(trackItem);
                                // describeTrack's result comes from the listening_to template, so
                                // this fallback only applies when that text is empty.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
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

                        // No share intent is started after an error toast.
                        if (trackItem != null)
                        {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to start the fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Group 11 downloads with autoplay, and group 12, below, without. The third
                // download argument matches the AUTOPLAY extra used when the cache service is not
                // bound.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are skipped.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, true);
                            }
                            else
                            {
                                // When the cache service is not bound, the same request goes out
                                // as a started-service intent.
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // The same as group 11, with autoplay off.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service, and has no intent fallback.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null)
                            {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15:
                {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Groups 16 and 17 pause or stop only if the row is the service's current track in
                // this playlist. Other rows do nothing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Both conditions must hold, because the service may be playing the same
                        // index of a different list.
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Stop, with the same guard as pause.
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Restarts a track from the beginning. For the current track it seeks the player
                // to 0 and resets the saved cache progress. For other rows only the cache progress
                // is reset, and that needs the cache service.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean needUpdate = false;

                        // The same current-track test as groups 16 and 17.
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Autoplay is turned off before seeking, as in the other playback
                            // groups.
                            audioService.seekTo(0);
                            needUpdate = true;

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            // For a row that is not playing, only the stored progress is reset.
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            needUpdate = true;
                        }

                        // The list is redrawn so the row shows its reset progress.
                        if (needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }


                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }

        }
        else
        {
            // Items without a row id go to the base class.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position, so
     * onContextItemSelected knows which track was chosen. The group id selects the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;

        // No entries are added for a missing playlist or an out-of-range row, so the menu stays
        // empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The details entry is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the refusal
            // in setAudioAs.
            if (ringtoneMenuEnabled && isPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }



    /**
     * Handles the transport controls. Play hands this playlist to the service and plays its
     * current index. Previous and next go to the service when it plays this list, and otherwise
     * only move the highlighted row. Shuffle toggles, and repeat cycles through off, one and all.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Pressing play always makes this screen's playlist the one the service plays.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist, index 0 is sent.
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // PLAYER_TYPE 0 is the same value onStart uses when binding.
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                // Pause and stop go to the service whatever list it is playing.
                case R.id.pause:
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Previous and next have two modes. When the service plays this list, it moves
                // tracks itself. Otherwise the playlist's current index moves and the rows are
                // redrawn, with no sound.
                case R.id.prev:
                {
                    // isPlayingCurrentPlaylist is true only when audioService is set, so using it
                    // below is covered.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // How previous wraps at the start is up to Playlist.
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
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // MANUAL tells Playlist that the user chose to advance.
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
                    break;
                }

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and both directions
                // show a toast.
                case R.id.indicator_shuffle:
                {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // An unknown mode does nothing.
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Set in onCreate from the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Runs when the activity comes back after onStop. For expandable lists, the manager's last
     * status decides between re-expanding and reloading the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Plain lists built from resources are left as they are.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio289651_PlaylistManager.getStatus(this);
            // EXPANDED re-runs the expansion. SAVED reloads the file if it is at most a day old.
            // Other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 86400000 ms is one day, the same limit as a normal onCreate.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called by the adapter for row taps.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row with no position, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives the storage prompt started in ensureStoragePermission. Request codes 1, 2 and 3 are
     * the sound types, and the row comes from pendingRequestIndex. A denial does nothing. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes other than 1 to 3 go to the base class.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // An empty grant array, which Android returns when the request is interrupted,
                    // counts as denial.
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including denials and other codes.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }


    /**
     * Handles the audio service's broadcasts, which report state, position, now-playing text and
     * errors. All of them are ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This gate keeps another screen's playback from changing this screen's controls.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state arrives as an enum name string.
                    String stateValue = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                    // valueOf throws if the extra is missing or not a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state)
                    {
                        // Preparing shows the new title, shows pause, stops the blink and resets
                        // the bar to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // updatePlayPauseButtons shows pause, since the service is preparing
                            // this playlist.
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        }
                        // updateSeekBar restarts the one-second progress loop now that audio
                        // plays.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        }

                        // While paused, the time label blinks and play is shown.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                            break;

                        }

                        // On stop, the seek bar, the label and the buttons are reset.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // After any state change, the rows are redrawn so their play indicators
                    // follow.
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
                        // Position arrives as an int extra, 0 if missing.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text shows the no-track text.
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track, so the title is never blank here.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Once stopped, a non-empty text is shown as blank, unless the title
                        // already reads no_track.
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
                {
                    // A missing message leaves the title unchanged.
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        setTrackTitle(text);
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


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded list replaces the activity's
     * list and is synced with the service. If nothing was loaded, expansion starts. A failed
     * expansion hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded list picks up the saved shuffle and repeat modes and is handed to the
            // service. The screen is redrawn, and the list is written back through SAVE.
            if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is evaluated before the playlist field is replaced, because it compares the
                // service's list with the old one.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager puts its result in the same shared slot that savePlaylistToDisk and
                // expandPlaylist fill.
                Playlist tmpPlaylist = Audio289651_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null)
                {
                    playlist = tmpPlaylist;
                    // The saved modes win over whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the current track over when the service's list
                    // matches this one.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with the modes just applied, is written back through the
                    // manager.
                    savePlaylistToDisk();
                    // When the service was playing the old list, or had none, it now gets the new
                    // one.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The blinker is restarted if the service is paused, as in onServiceConnected.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        switch (state)
                        {

                            case Paused:
                            {
                                if (progressBlinker != null)
                                {
                                    progressBlinker.start();
                                }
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
            else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded, so the list is rebuilt from resources, and that rebuild ends
                // in PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This follows the PLAYLIST_LOADED branch, except that the manager was told to
                // save after expanding, so no save is issued here.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tmpPlaylist = Audio289651_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null)
                {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // wasPlaying was computed before the list was replaced.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even if no list came back.
                hideRefreshButton();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has a reaction, which is to hide the spinner.
                String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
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
     * Reconciles cache records with the playlist in the background. It clears the downloaded flag
     * on files that are gone or not allowed, starts queued downloads when allowed, and sets the
     * service's current track to STREAMING, PLAYING or PAUSED, with other active tracks set to
     * STOPPED. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every step reads the activity's playlist, services and views through this field.
         */
        Audio289651 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Becomes true whenever a cache record changes.
            boolean dirty = false;

            // Nothing is reconciled without both a playlist and the cache service.
            if (activity.playlist != null && activity.cacheService != null)
            {

                // canPrefetch decides whether a downloaded file may count as present, and canQueue
                // whether queued downloads may start.
                boolean canPrefetch = NetworkState.isCacheAllowed();
                boolean canQueue = NetworkState.isDownloadAllowed();

                // Without the audio service, only the file check runs, in the else branch below.
                if (activity.audioService != null)
                {
                    boolean isSamePlaylistAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison is with
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentItem = (isSamePlaylistAsService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // Decides below whether this item's record should show playback state.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded is only trusted when prefetching is
                                // allowed and the file exists. For example, a deleted cache file
                                // turns the flag off and sets dirty.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileOk = (canPrefetch && activity.cachedFileExists(url));

                                    if (!fileOk)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                if (canQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isSamePlaylistAsService && isCurrentItem))
                                {
                                    // A track still marked as playing or streaming but no longer
                                    // the service's current one is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current track, on this playlist, gets a state from the
                            // player.
                            if (isSamePlaylistAsService && isCurrentItem)
                            {
                                // A track that is neither playing nor paused keeps its recorded
                                // state.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }

                            }

                        }
                    }

                }
                else
                {
                    // Without the audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileOk = (canPrefetch && activity.cachedFileExists(url));
                                    if (!fileOk)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            // The result is the dirty flag boxed in doInBackground.
            Boolean result = (Boolean)object;

            // Redraws only when the task was not cancelled, something changed, and the list view
            // still exists.
            if (!isCancelled() && result.booleanValue() == true && activity.recyclerView != null)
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
