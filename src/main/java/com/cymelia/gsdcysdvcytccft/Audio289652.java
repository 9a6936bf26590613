/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps per-track download and
 * playback records. The playlist is built from resource arrays in onCreate, or loaded or expanded
 * by Audio289652_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver
 * handles by adopting the new playlist and handing it to the service. Player broadcasts arrive in
 * AudioServiceReceiver, which updates the title, seek bar, play/pause buttons and blink timer.
 * Shuffle and repeat modes persist in shared preferences and are reapplied to each playlist that
 * arrives. Services and receivers are bound and registered in onStart and released in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own PlaylistAdapter listener, so a tapped row goes to onItemClick and then
 * playTrackAt, and a long press goes to onCreateItemContextMenu, whose entries come back through
 * onContextItemSelected.
 */
public class Audio289652 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the codes 1 to 3, which the storage permission requests reuse as setting types.
     */
    private static final int                REQ_CODE_WRITE_SETTINGS       = 50;

    private static boolean logEnabled = true;
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = null;

    /**
     * The activity's own playlist, null until onCreate builds it or a PlaylistManager broadcast
     * delivers one; it can also be swapped for the service's instance when the two match on
     * connection.
     */
    private Playlist                        playlist;
    private CacheLoader                    cacheLoader;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; it stays null until
     * the first connection, so nearly every use is guarded by a null check or by
     * isCurrentPlaylistPlaying.
     */
    private AudioService                    audioService;
    private ServiceConnection               playerConnection;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean                         serviceBound;
    /**
     * Set as soon as a bind is issued, before the connection arrives; onStart and playTrackAt test
     * it so a second bind isn't issued, and onStop unbinds when either flag is set so a pending
     * bind is also released.
     */
    private boolean                         serviceStarted;
    /**
     * -1 means not resolved yet; onCreate looks it up once through AppNameHelper, and the share
     * actions use it for their fallback text.
     */
    int                                     appNameResId;

    /**
     * Set on connection; the download and delete menu actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService               cacheService;
    private ServiceConnection               cacheConnection;
    private boolean                         cacheBound;

    /**
     * A non-null receiver means it is registered: onStart registers each one only while its field
     * is null, and onStop unregisters it and nulls the field, so each is registered at most once
     * per start.
     */
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             setRingtoneReceiver;
    private PlaylistManagerReceiver         playlistManagerReceiver;

    /**
     * Created in the constructor; while the player is paused it toggles the current-time view on
     * each tick so the position blinks.
     */
    private BlinkTimer                      titleBlinker;

    /**
     * True when the resource track list needs expanding by the PlaylistManager; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart, and it
     * survives recreation through the saved state.
     */
    private boolean                         playlistExpandable;

    protected LinearLayoutManager           layoutManager;
    protected RecyclerView                  recyclerView;

    /**
     * Defaults to STREAM; onStart replaces it with the stored default play mode on every start.
     */
    private PlayerType                      playerType;

    /**
     * Created with the constructing thread's looper; task callbacks post their dialog changes
     * through it.
     */
    private Handler                         handler;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
     * text.
     */
    private String                          statusText;
    private TextView                        trackTitleView;
    private TextView                        currentTimeView;
    private TextView                        totalTimeView;

    private ImageButton                     playButton;
    private ImageButton                     pauseButton;

    /**
     * Rescheduled every 1000 ms through the seek bar only while the service reports playing, so
     * the chain ends by itself once playback pauses or stops; updateSeekBar starts it again.
     */
    private Runnable                        progressUpdater;

    private SeekBar                         seekBar;

    /**
     * The fields from here down to trackInfoDescription hold the contents of the track-info dialog
     * (id 2); the fetch callbacks fill them, onPrepareDialog reads them, and all are saved across
     * recreation.
     */
    boolean                                 showingTrackInfo;
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * Vertical scroll position of the info dialog's description, captured in onSaveInstanceState
     * and reapplied by a posted scrollTo after the dialog is prepared.
     */
    int                                     trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for id 2 and searched by onPrepareDialog and onSaveInstanceState.
     */
    private View                            trackInfoView;
    /**
     * The row whose info the busy dialog (id 3) is fetching; it is saved under "GettingTrackInfo",
     * so after recreation onCreate treats a fetch as still in progress, and it is cleared when the
     * fetch finishes or is cancelled.
     */
    AudioItem                               pendingInfoItem;
    /**
     * Holds the value recorded by the last failed metadata fetch; hasNewHtml compares a stream's
     * uri with it so a failed stream isn't fetched again. It is written from MetadataTask listener
     * callbacks.
     */
    volatile String                         lastBadHtml;
    /**
     * The running info task; the busy dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask                           infoTask;

    /**
     * The refresh action item, present only when needRefreshAction kept it in the menu; its
     * expanded action view shows that an expansion is running.
     */
    private MenuItem                        refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu consumes it.
     */
    private boolean                         startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true for
     * expandable playlists and saved across recreation.
     */
    private boolean                         needRefreshAction;

    private Toast                           toast;

    /**
     * When set, the next service connection or adapter refresh starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean                         refreshPending;

    /**
     * Cancelled and cleared in onStop so its background loop stops at the next isCancelled check.
     */
    private CacheStateTask                  cacheStateTask;

    /**
     * Colour for active controls and the on state of the shuffle and repeat indicators; applyTheme
     * replaces the constructor default.
     */
    private int                             controlColor;
    /**
     * Colour for inactive indicators, such as shuffle off or repeat off; it equals controlColor
     * unless the toolbar theme yields a separate inactive colour.
     */
    private int                             tintColor;
    /**
     * Background colour of the music controls, taken from the toolbar swatch.
     */
    private int                             toolbarColor;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean                         retainingConfig;

    /**
     * Switches for the context-menu entries and their handlers; the constructor turns all four on.
     */
    private boolean                         ringtoneEnabled;
    private boolean                         notificationEnabled;
    private boolean                         alarmEnabled;
    private boolean                         shareEnabled;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown always or removed.
     */
    private boolean                         shareMenuEnabled;

    /**
     * The visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean                         blinkVisible;

    /**
     * Setting type awaiting permission, 1 ringtone, 2 notification, 3 alarm, with -1 for none;
     * pendingPermissionType holds the row index it applies to, and both are reset together once
     * the request resolves.
     */
    private int                             pendingPermissionRequest;
    private int                             pendingPermissionType;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int                             lastRotation;

    /**
     * Runs once when the class loads, so all instances share one helper.
     */
    static
    {
        activityHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Sets defaults and builds the service connections and runnables before onCreate runs, so
     * binding in onStart can use them straight away.
     */
    public Audio289652()
    {
        this.appNameResId = -1;

        // Both colours start equal, so the indicators look active until applyTheme derives the
        // inactive tint.
        this.controlColor = 0xDFFFFFFF;
        this.tintColor = 0xDFFFFFFF;

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;

        // STREAM until onStart reads the stored default play mode.
        this.playerType = PlayerType.STREAM;

        this.toast = null;
        this.serviceBound = false;
        this.serviceStarted = false;

        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;

        this.shareMenuEnabled = true;

        this.blinkVisible = false;

        // A Handler built with no arguments uses the current thread's looper, which for an
        // activity constructor is the main thread.
        this.handler = new Handler();

        this.lastRotation = -1;

        // Connection to AudioService: on connect it reconciles the activity's playlist with the
        // service's and refreshes the controls; on disconnect it only clears the bound flag.
        this.playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder carries a reference to the service instance, so calls go straight to
                // the service object rather than through intents.
                ServiceBinder binder = (ServiceBinder) service;
                Audio289652.this.audioService = (AudioService) (binder.serviceRef.get());
                Audio289652.this.serviceBound = true;
                // audioService must be set before this, since updateSeekBar reads the service's
                // position, duration and playlist.
                Audio289652.this.updateSeekBar();

                // If the service is paused on this playlist, the blinker starts here so the paused
                // look matches the service's state as soon as the activity connects.
                if (Audio289652.this.isCurrentPlaylistPlaying() && Audio289652.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio289652.this.titleBlinker != null)
                    {
                        Audio289652.this.titleBlinker.start();
                    }
                }

                // Three cases follow: the service holds a matching non-empty playlist and the
                // activity adopts it; the service has none or an empty one and takes the
                // activity's; or it holds a different playlist, which both sides keep unchanged.
                if (Audio289652.this.playlist != null && Audio289652.this.audioService != null)
                {
                    Playlist servicePlaylist = Audio289652.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // Adopting the service's instance makes both sides share one current index
                        // and playback state, so the list and the player agree on which row is
                        // active.
                        if (Audio289652.this.playlist.matches(servicePlaylist))
                        {
                            Audio289652.this.playlist = servicePlaylist;
                            // Reset before the adapter swap, with auto-play switched off, so
                            // handing the playlist over doesn't start a track.
                            Audio289652.this.audioService.startIndex = 0;
                            Audio289652.this.audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) Audio289652.this.recyclerView.getAdapter();
                            // The adapter was built around the old instance and has to be pointed
                            // at the shared one, or the rows would show a stale current track.
                            if (adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        // The service had no tracks, so it gets this playlist with index 0 and
                        // auto-play off, ready for the play button.
                        Audio289652.this.audioService.setPlaylist(Audio289652.this.playlist);
                        Audio289652.this.audioService.startIndex = 0;
                        Audio289652.this.audioService.setAutoPlay(false);
                    }

                    // A refresh asked for while the service wasn't connected is carried out here
                    // by playing the first track.
                    if (Audio289652.this.refreshPending)
                    {
                        Audio289652.this.playTrackAt(0);
                        Audio289652.this.refreshPending = false;
                    }
                }

                // Both modes are read from the preferences, so the icons show the saved choice
                // even if the service playlist was adopted above.
                Audio289652.this.updateShuffleIcon(Audio289652.this.getShuffleMode());
                Audio289652.this.updateRepeatIcon(Audio289652.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Audio289652.this.serviceBound = false;
            }
        };

        // Connection to AudioCacheService; the activity uses it directly for downloads, deletions
        // and progress resets once connected.
        this.cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                Audio289652.this.cacheService = (AudioCacheService) (binder.serviceRef.get());
                Audio289652.this.cacheBound = true;

                // Points the cache service at this activity's own cache file before any other
                // cache call is made.
                Audio289652.this.cacheService.setCurrentCacheFile("Audio289652_cache.dat");
            }

            // Dropping the connection also drops cacheLoader.
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                Audio289652.this.cacheBound = false;
                Audio289652.this.cacheLoader = null;
            }
        };

        this.playlistExpandable = false;

        this.titleBlinker = new BlinkTimer(new Runnable()
        {
            // Each tick applies blinkVisible and then flips it: starting false, the first tick
            // hides the time, the second shows it, and so on.
            @Override
            public final void run()
            {
                // Toggle visibility of the track position.
                if (Audio289652.this.currentTimeView != null)
                {
                    if (Audio289652.this.blinkVisible) Audio289652.this.currentTimeView.setVisibility(View.VISIBLE);
                    else Audio289652.this.currentTimeView.setVisibility(View.INVISIBLE);
                    // Flipped only when the view exists, so a missing view leaves the phase
                    // unchanged.
                    Audio289652.this.blinkVisible = !Audio289652.this.blinkVisible;
                }
            }
        });

        // Copies the service position into the seek bar and time text once per second during
        // playback.
        this.progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (Audio289652.this.audioService != null)
                {
                    if (Audio289652.this.seekBar != null)
                    {
                        int currentPosition = Audio289652.this.audioService.getPosition();
                        // A position of -1 means the service has none; the time text then shows
                        // 0:00.
                        if (currentPosition != -1)
                        {
                            Audio289652.this.seekBar.setProgress(currentPosition);
                            Audio289652.this.setCurrentTime(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            Audio289652.this.seekBar.setProgress(currentPosition);
                            Audio289652.this.setCurrentTime("0:00");
                        }

                        // Rescheduling only while playing stops the loop when playback ends; a
                        // later Playing broadcast restarts it through updateSeekBar.
                        if (Audio289652.this.audioService.isPlaying())
                        {
                            Audio289652.this.seekBar.postDelayed(Audio289652.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        this.needRefreshAction = false;
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. Example: title
     * Song, artist A, no album, year 1999 gives "Song (A, 1999)"; a remote item then gets a space
     * and its uri. Without a title the uri alone is used, and a null item yields listening_to with
     * an empty value.
     */
    private String describeItem(AudioItem item)
    {
        String description = ""; //$NON-NLS-1$
        if (item != null)
        {
            String trackTitle;

            // Preference is to show the title, followed in parentheses by any
            // remaining (non-empty) of: artist, album, year
            trackTitle = item.title;
            // Artist, album and year are only shown next to a title; an untitled item falls
            // through to the uri branch.
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist;
                String album;
                String year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Start with the title
                description = trackTitle;

                // The opening and closing parenthesis use the same test, so they are added
                // together or not at all, and no empty "()" appears.
                if (hasArtist || hasAlbum || hasYear) description += " ("; //$NON-NLS-1$
                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum) description += ", " + album; //$NON-NLS-1$
                    if (hasYear) description += ", " + year; //$NON-NLS-1$
                }
                else if (hasAlbum)
                {
                    description += album;
                    if (hasYear) description += ", " + year; //$NON-NLS-1$
                }
                else if (hasYear) description += year;
                if (hasArtist || hasAlbum || hasYear) description += ")"; //$NON-NLS-1$

                // If there's a shoutcast item, append its URI
                if (item.isRemote())
                {
                    // The space is only needed when some text precedes the uri.
                    if (description.length() > 0) description += " "; //$NON-NLS-1$
                    description += item.uri;
                }
            }
            else
            {
                String trackName;

                // An empty or null uri leaves the description empty, and only the listening_to
                // wrapper remains.
                trackName = item.uri;
                if (trackName != null && trackName.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // The formatted resource string wraps every result, including the empty one.
        description = this.getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Sets a ringtone, notification or alarm sound from a row once storage permission is held.
     * settingType (1 to 3) doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound to set; the pending fields keep the row and type while the permission
     * dialog is open.
     */
    private void requestPermissionAndSet(int settingType, final int item)
    {
        // Stored first, so both the rationale dialog and the permission result can find the
        // request again.
        this.pendingPermissionRequest = settingType;
        this.pendingPermissionType = item;

        // Without storage permission it either explains first or asks directly; with it, the sound
        // is set at once.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first; the permission is requested if the user agrees.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // The same listener serves both buttons, so it branches on which
                            // button was pressed.
                            switch (which)
                            {
                                // The request code comes from the pending field, which still holds
                                // settingType, keeping the 1-to-3 mapping.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio289652.this, new String[]
                                    {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, Audio289652.this.pendingPermissionRequest);
                                    break;

                                // Any other answer is treated like Cancel and clears the pending
                                // request.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio289652.this.pendingPermissionRequest = -1;
                                    Audio289652.this.pendingPermissionType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio289652.this.pendingPermissionRequest = -1;
                            Audio289652.this.pendingPermissionType = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, settingType);
            }
        }
        else
        {
            // Maps the setting type to the RingtoneManager type; any other value does nothing.
            switch (settingType)
            {
                case 1:
                    this.setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Permission was already held, so nothing is left pending.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        // Initiate loading of the playlist by the Audio289652_PlaylistManager service.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.LOAD", null,
            this, Audio289652_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            "Audio289652_playlist.json"); //$NON-NLS-1$
        // Max age in milliseconds, passed on to the manager; callers pass 86400000 (24 hours) or
        // 0.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info dialog from stream metadata and swaps the busy dialog for the info dialog on
     * the handler's thread.
     */
    private void showTrackInfoAsync(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared first, so a late cancel of the busy dialog finds no task and leaves the dialogs
        // alone.
        this.infoTask = null;
        this.pendingInfoItem = null;

        // Without a handler the result is dropped and the busy dialog stays.
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio289652.this.removeDialog(3);

                    // TrackMetadata.empty() is compared by reference, so only that exact object is
                    // treated as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

                        // A known current song goes below the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0)
                            Audio289652.this.trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
                        else Audio289652.this.trackInfoTitle = item.title;

                        // The stream text stacks online state, current and unique listeners, peak,
                        // max and bitrate, one per line, using formatted resource strings.
                        Audio289652.this.trackInfoShoutcast = (metadata.online != 0 ? Audio289652.this
                            .getString(R.string.metadata_status_online) : Audio289652.this.getString(R.string.metadata_status_offline))
                            + NEWLINE
                            + Audio289652.this.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                            + NEWLINE
                            + Audio289652.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + NEWLINE
                            + Audio289652.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + NEWLINE + Audio289652.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        Audio289652.this.trackInfoTitle = item.title;
                        Audio289652.this.trackInfoShoutcast = ""; //$NON-NLS-1$
                    }
                    // Streams carry no artist, album or year here; empty strings make
                    // onPrepareDialog hide those sections.
                    Audio289652.this.trackInfoArtist = ""; //$NON-NLS-1$
                    Audio289652.this.trackInfoAlbum = ""; //$NON-NLS-1$
                    Audio289652.this.trackInfoYear = ""; //$NON-NLS-1$
                    Audio289652.this.trackInfoDescription = item.description;
                    Audio289652.this.trackInfoScrollY = 0;
                    Audio289652.this.showingTrackInfo = true;

                    // onPrepareDialog runs on every showDialog call for a managed dialog, so the
                    // fields set above are applied to the view each time.
                    Audio289652.this.showDialog(2);

                    Audio289652.this.hasNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, saves it to the
     * preferences, and shows an optional toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode newPlaylistMode, final String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = newPlaylistMode;
            // Switching to SHUFFLE reorders the activity's playlist here.
            if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }

        // The service may hold another playlist object, or the same one adopted on connection.
        Playlist servicePlaylist;
        if (this.audioService != null) servicePlaylist = this.audioService.getPlaylist();
        else servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newPlaylistMode;
            if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's playlist already has the activity's order (for instance, the
                // same shuffled object), it isn't shuffled a second time, so both sides keep one
                // order.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(newPlaylistMode);

        // Saved under the shared "AudioActivity" preferences, which getShuffleMode reads, so the
        // choice outlives this activity.
        SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getShuffleMode restores with valueOf.
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so toasts only appear for the toolbar indicator.
        if (message != null && message.length() > 0) this.showToast(message);
    }

    /**
     * Shows shuffle state through colour: tintColor when off, controlColor when on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // SHUFFLE keeps whatever drawable the button has and only recolours it.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and to the activity's playlist, redraws the icon, saves
     * it to the preferences and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
    {
        // Either side may be missing; the preference write below still records the choice for
        // later playlists.
        if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null) this.playlist.repeatMode = repeatMode;

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getRepeatMode restores with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) this.showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows an alert dialog with the specified message and callbacks.
     *
     * @param message
     *            Message to show in the dialog
     * @param confirmListener
     *            Called when the user presses either button
     * @param cancelListener
     *            Called if the user cancels the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share confirmListener, which tells them apart by the which argument; back
        // or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create()
            .show();
    }

    /**
     * Shows pause instead of play only when the service is playing this activity's playlist.
     */
    private void updatePlayButtons(boolean playing)
    {
        // Example: the service is playing another activity's playlist, so playing is true but the
        // match fails, and this screen shows the play button.
        boolean currentPlaylistPlaying = playing && this.isCurrentPlaylistPlaying() ? true : false;

        // Views are looked up lazily and cached for later calls.
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null)
        {
            if (currentPlaylistPlaying) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            if (currentPlaylistPlaying) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the uri differs from the last failed fetch; a null uri is never considered new.
     * onPrepareDialog uses it to skip a repeated fetch for a failed stream.
     */
    private boolean hasNewHtml(String html)
    {
        if (html != null) return !html.equals(this.lastBadHtml);
        else return false;
    }

    /**
     * Asks the user to grant write-settings access through the system screen; the pending fields
     * survive the round trip so onActivityResult can carry on with the same row and type.
     */
    private void requestWriteSettings(final int requestType, final int item)
    {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionType = item;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package so the settings screen opens
                            // on its entry.
                            intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                            // The result returns to onActivityResult with REQ_CODE_WRITE_SETTINGS.
                            Audio289652.this.startActivityForResult(intent, Audio289652.REQ_CODE_WRITE_SETTINGS);
                            break;

                        // Cancel or any other button abandons the pending request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio289652.this.pendingPermissionRequest = -1;
                            Audio289652.this.pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio289652.this.pendingPermissionRequest = -1;
                    Audio289652.this.pendingPermissionType = -1;
                }
            });
    }

    /**
     * Reuses one Toast, updating its text, so repeated mode changes don't stack toasts; empty or
     * null messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created lazily with empty text, then filled below.
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Works out the control colours from a toolbar swatch, or from the toolbar theme when
     * swatchColor is -1, and applies them to the player controls.
     */
    private void applyTheme(int swatchColor)
    {
        // -1 means no swatch; the text colour of the toolbar theme is used, and if the theme
        // attribute doesn't resolve, controlColor keeps its current value.
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);

            if (toolbarTheme != 0) this.controlColor = ThemeUtils
                .getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else this.controlColor = swatchColor;

        // Without a toolbar theme the inactive tint matches the active colour.
        this.tintColor = this.controlColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this,
            R.attr.toolbar_theme);

        // The inactive tint is derived from the active colour in the toolbar's themed context.
        if (toolbarTheme != 0)
        {
            Context toolbarColor = ThemeUtils.getThemedContext(this, toolbarTheme);

            this.tintColor = ThemeUtils.getInactiveColor(toolbarColor,
                this.controlColor);
        }

        // Transport buttons and times get the active colour, while the shuffle and repeat
        // indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon recolour
        // them from the modes.
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.controlColor);

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.controlColor);

        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // The inactive tint is applied regardless of mode; the mode-specific colour returns on the
        // next icon update.
        if (shuffleIcon != null) shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(this.controlColor);
    }

    /**
     * Checks every precondition for using a playlist item as a sound and reports each failure with
     * a toast; on success it hands the item, the playlist folder and the sound type to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(final int item, final int ringtoneType)
    {
        // External storage has to be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(
                this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
        else
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null and gives the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(item)) audioItem = this.playlist.getItem(item);
                if (audioItem != null)
                {
                    // Live streams have no fixed file to set.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The folder is sent with the item, so the service can resolve the item's
                        // uri relative to the playlist.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        this.startService(intent);
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first use, like setCurrentTime and setTrackTitle.
     */
    private void setTotalTime(String timeStr)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (this.totalTimeView != null) this.totalTimeView.setText(timeStr);
    }

    /**
     * Starts playback of one row: marks it current, hands the playlist to the service and sends a
     * play intent with the index, binding first if needed. Nothing is sent while the service isn't
     * connected; only the playlist index moves.
     */
    private void playTrackAt(int item)
    {
        // The playlist's current index is set even when the service is missing, so the list
        // highlights the chosen row.
        if (this.playlist != null) this.playlist.setCurrentIndex(item);

        // The item is read from the adapter, so recyclerView must already be set, as onCreate
        // does.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = (AudioItem) adapter.getItem(item);
        if (audioItem != null && this.audioService != null)
        {
            // The service gets the whole playlist with index 0 and auto-play off; the index in the
            // intent then picks the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            // The action comes from the service itself, so the intent matches what it expects.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", item);
            this.startService(intent);

            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // fill it with the service's now-playing text.
            this.trackTitleView = null;
            // If no connection exists yet, the same intent binds, and onServiceConnected later
            // updates the seek bar; otherwise it is updated now.
            if (!this.serviceBound)
            {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else this.updateSeekBar();
        }
    }

    /**
     * Finds the current-time view once and reuses it; a missing view is skipped.
     */
    private void setCurrentTime(String timeStr)
    {
        if (currentTimeView == null) currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeStr);
    }

    /**
     * Returns "audio_event" for analytics.
     */
    private static String getEventKey()
    {
        return ("Audio".toLowerCase() + "_event"); //$NON-NLS-1$
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException. setRingtoneFromItem passes only the three supported types.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return name;
    }

    /**
     * Shows the now-playing or status text, caching the view on first lookup.
     */
    private void setTrackTitle(String message)
    {
        // Stored even when no view is found, so it can be saved and restored later.
        this.statusText = message;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(message);
        }
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards; progress is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist()
    {
        // Initiate expansion of the playlist by the Audio289652_PlaylistManager service.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio289652_PlaylistManager.class);

        // The expander describes the playlist with the current modes and this activity's class
        // name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289652/playlist_772900_703316_289652";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();

        // The expander result is handed to the manager through its static slot rather than the
        // intent, so it has to be set before startService.
        Audio289652_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio289652_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio289652_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio289652_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio289652_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            "Audio289652_playlist.json"); //$NON-NLS-1$
        // Saving after expansion means onStop and later loads can use the stored file.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Shown right away, or deferred until the menu exists.
        this.showRefreshAction();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position, and carries out
     * a pending refresh.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView != null)
        {
            // The first call creates the adapter with this activity as its listeners; later calls
            // only swap the playlist.
            if (this.recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio289652);
                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) adapter.setPlaylist(this.playlist);
            }

            // The position stored by saveListIndex in the activity's private preferences, 0 if
            // none.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) this.layoutManager.scrollToPosition(index);
            }

            // A pending refresh needs both a playlist and a connected service; otherwise the flag
            // waits for the next call or the connection.
            if (this.refreshPending && this.playlist != null && this.audioService != null)
            {
                // Tells whether the service is already on this playlist.
                boolean playlistRefreshed = this.playlist.matches(this.audioService.getPlaylist());

                // Stopped: play track 0. Paused: play track 0 only if the service holds another
                // playlist. Playing: nothing is interrupted.
                if (this.audioService.isStopped())
                {
                    this.playTrackAt(0);
                }
                else if (this.audioService.isPaused())
                {
                    // Keeps a paused track of this same playlist resumable instead of restarting
                    // it.
                    if (!playlistRefreshed) this.playTrackAt(0);
                }

                // Cleared once handled, whatever branch ran.
                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, OFF if none was saved; the playlist and service values are used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name doesn't match a RepeatMode
        // constant.
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()));

        // Fallback order: the activity's playlist, then the service, then OFF.
        if (repeatMode == null)
        {
            if (this.playlist != null) repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null) repeatMode = this.audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL if none was saved, with the same fallback order as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
            Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException on a name that isn't a ShuffleMode constant.
        if (prefs != null) result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null)
        {
            if (this.playlist != null) result = this.playlist.shuffleMode;
            else if (this.audioService != null) result = this.audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index in
     * the activity's private preferences.
     */
    private void saveListIndex()
    {
        if (this.layoutManager != null)
        {
            // Returns -1 when no row is fully visible, for example while the list is empty.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // Stored as 0 so refreshAdapter scrolls to the top instead of an invalid position.
            if (firstVisible == -1) firstVisible = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisible);

                    if (this.playlist != null)
                    {
                        // Stored alongside the scroll index.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }

        }
    }

    /**
     * Hands the given playlist to the audio service, first aligning its current
     * track with the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();

                // Alignment is only needed when the service isn't already on the activity's
                // playlist.
                if (!servicePlaylist.equals(this.playlist))
                {
                    // If the service is playing some other playlist, it keeps it and the new one
                    // isn't handed over.
                    if (!servicePlaylist.matches(newPlaylist)) return;

                    // Trusts the service's index only if it still points at the item the service
                    // is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise it looks the item up in the new playlist, first by item and then
                    // by uri. Example: the service plays item X, which expansion moved from row 3
                    // to row 5; indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else index = -1;
                    }

                    // Left unchanged when no match was found and index is still -1.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // Copying the playback state keeps the rows' play/pause markers right after the
                // swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached with or without a previous service playlist, so a fresh service also gets
            // the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A tapped row plays at once; negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int toItem)
    {
        // Only then is the analytics key and title built.
        if (toItem >= 0)
        {
            this.playTrackAt(toItem);

            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row context menu. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and the item id carries the row index that
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int item)
    {
        // Invalid rows get no menu entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(item))
        {
            AudioItem audioItem = this.playlist.getItem(item);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Only rows with an item can show info, since the info flow needs the AudioItem.
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (this.ringtoneEnabled && this.hasTelephony())
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationEnabled)
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmEnabled) menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareEnabled)
                menu.add(4, item, 0, R.string.audio_context_menu_share);

        }
    }

    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped;
     * false while the service isn't connected.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Short-circuits, so audioService.getPlaylist() is only called once the service and
        // playlist exist.
        boolean currentPlaylistPlaying = this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist());

        return currentPlaylistPlaying;
    }

    /**
     * Asks the PlaylistManager to write the current playlist to the activity's JSON file;
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        // Initiate saving of the playlist by the Audio289652_PlaylistManager service.
        Intent intent;

        intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.SAVE", null, this,
            Audio289652_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            "Audio289652_playlist.json"); //$NON-NLS-1$
        // The playlist goes to the manager through its static slot, set before the service starts.
        Audio289652_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Write-settings access is a special grant on API 23 and later; earlier versions have no such
     * check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) canWrite = Settings.System.canWrite(this);
        else canWrite = true;

        return canWrite;
    }

    /**
     * Treats a device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE;
     * with no manager at all it assumes telephony.
     */
    private boolean hasTelephony()
    {
        boolean device_has_telephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phone_type = telephony.getPhoneType();
            if (phone_type != TelephonyManager.PHONE_TYPE_NONE) device_has_telephony = true;
            else device_has_telephony = false;
        }

        return device_has_telephony;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or records the request
     * until onCreateOptionsMenu supplies the item.
     */
    private void showRefreshAction()
    {
        // Check if we have an action menu to update
        if (this.refreshMenuItem != null)
        {
            // Expanding clears the deferred flag, so onCreateOptionsMenu won't apply it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }

        // Otherwise, show it once the menu item exists.
        else this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh progress and drops any deferred request, so a later menu build won't
     * show it.
     */
    private void hideRefreshAction()
    {
        // Check if we have an action menu item to update
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Cleared even without a menu item, so a request queued before the menu existed is
        // cancelled too.
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service and installs the drag
     * listener; the bar is enabled only while the service is on this playlist.
     */
    private void updateSeekBar()
    {
        // Retrieve the seek bar
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // The view is looked up fresh on each call because onStop nulls the field.
        if (this.seekBar != null)
        {
            // If there is a current audio service, and it is for the current
            // playlist, enable the seek bar
            if (this.audioService != null && this.isCurrentPlaylistPlaying())
            {
                // Without a track loaded, the bar stays enabled but at 0.
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    int currentPosition;
                    int totalTime;

                    // Update the seek bar
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Fills the title only when the view isn't cached yet, which playTrackAt
                    // forces by clearing it.
                    if (this.trackTitleView == null) this.setTrackTitle(this.audioService.getNowPlayingText());

                    currentPosition = this.audioService.getPosition();
                    // -1 from the service means no position, shown as 0:00 and progress 0.
                    if (currentPosition != -1)
                    {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00"); //$NON-NLS-1$
                    }

                    totalTime = this.audioService.getDuration();
                    // -1 from the service means no duration, shown as 0:00.
                    if (totalTime != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else this.setTotalTime("0:00"); //$NON-NLS-1$

                    // Starts the once-a-second updater only during playback.
                    if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
                else this.seekBar.setProgress(0);

                // Replaced on each call; only user drags seek, and only while the service is on
                // this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        // Programmatic setProgress calls from the updater and broadcasts also
                        // reach this listener, so fromUser keeps them from seeking.
                        if (fromUser)
                        {
                            // If the audio service exists
                            if (Audio289652.this.audioService != null)
                            {
                                // If the current playlist is for this activity,
                                // tell the service to seek to the
                                // specified position
                                if (Audio289652.this.isCurrentPlaylistPlaying())
                                {
                                    Audio289652.this.audioService.seekTo(progress);
                                }

                                // Show the new playback time
                                Audio289652.this.setCurrentTime(TimeFormatter.format(progress));
                            }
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

                // Update the play/pause buttons
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else
            // Disable the seek bar
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Analytics type string for this activity.
     */
    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio"; //$NON-NLS-1$
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio289652_activity_title);
    }

    /**
     * false tells the base activity not to handle a custom window colour here.
     */
    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns from the write-settings screen. If access was granted, the storage-permission step
     * resumes with the saved row and type; otherwise the request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == Audio289652.REQ_CODE_WRITE_SETTINGS)
        {
            // Rechecked here because the user may have left the screen without granting.
            if (this.canWriteSettings())
            {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1)
                    this.requestPermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionType);
            }
            else
            {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }

        // Called for every request code so the base class sees results it started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport and mode controls. Play, pause and stop need a connected service; prev and next
     * drive the service when it is on this playlist and otherwise just move the local cursor;
     * shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands the playlist over first, so pressing play after browsing another
                    // playlist switches the service to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Resumes at the playlist's current row, or row 0 without a playlist.
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // Same player type value that onStart sends with its bind.
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying also guarantees audioService is non-null here.
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    // Not playing this list: the cursor moves and rows are redrawn, but nothing
                    // starts.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Compares with the saved mode, so the toggle follows the preferences rather than
                // a possibly different service mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on)
                    );
                }
                else
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Example: saved mode OFF, so this press sets ONE_TRACK and toasts
                // repeating_current_song; the next press moves to ALL_TRACKS.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        this
                            .setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs)
                            );
                        break;

                    case ALL_TRACKS:
                        this
                            .setRepeatMode(
                                Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id as the row index; groups outside
     * the switch go to the base class. Every handled group returns true, even when a guard skips
     * the action.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;

        int menuId;

        menuId = item.getItemId();
        // An item id of -1 carries no row and goes to the base class.
        if (menuId != -1)
        {
            // Groups 1 to 3 go through write-settings access and then storage permission before
            // the sound is set; 11 and 12 download with and without auto-play; 13 cancels a
            // download; 14 and 15 play; 16 pauses, 17 stops, 18 restarts, 19 deletes a cached
            // copy; 6 opens track info.
            switch (item.getGroupId())
            {
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        // With write-settings access the storage step starts now; otherwise the
                        // user is sent to the settings screen first, and onActivityResult carries
                        // on.
                        if (this.canWriteSettings()) this.requestPermissionAndSet(1, menuId);
                        else this.requestWriteSettings(1, menuId);
                    }
                    processed = true;
                    break;

                case 2:
                    if (this.notificationEnabled)
                    {
                        if (this.canWriteSettings()) this.requestPermissionAndSet(2, menuId);
                        else this.requestWriteSettings(2, menuId);
                    }

                    processed = true;
                    break;

                case 3:
                    if (this.alarmEnabled)
                    {
                        if (this.canWriteSettings()) this.requestPermissionAndSet(3, menuId);
                        else this.requestWriteSettings(3, menuId);
                    }
                    processed = true;
                    break;

                // Shares the row's description as plain text through the system chooser flow.
                case 4:
                    if (this.shareEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(menuId);
                            if (audioItem != null)
                            {
                                String shareText = this.describeItem(audioItem);
                                // Falls back to listening_to with the app name when the
                                // description came back empty.
                                if (shareText.length() == 0) shareText = this.getString(
                                    R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); //$NON-NLS-1$
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();

                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    processed = true;
                    break;

                // Downloading is only offered for downloadable items that aren't live streams. A
                // connected cache service is called directly; otherwise an intent starts
                // AudioCacheService with the uri and the auto-play flag.
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true for this group, false for group 12.
                                if (this.cacheService != null) this.cacheService.download(audioItem.uri, false, true);
                                else
                                {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }

                                getEventKey();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }

                    processed = true;
                    break;

                // Same as group 11 but without auto-play.
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (this.cacheService != null) this.cacheService.download(audioItem.uri, false, false);
                                else
                                {
                                    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    processed = true;
                    break;

                // Cancelling needs a connected cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) this.cacheService.cancelDownload(audioItem.uri);
                    }
                    processed = true;
                    break;

                // Both groups simply play the row.
                case 14:
                case 15:
                    this.playTrackAt(menuId);

                    getEventKey();
                    this.getActivityTitleForAnalytics();

                    processed = true;
                    break;

                // Pause (16) and stop (17) apply only to the row the service is currently on
                // within this playlist; any other row is ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(menuId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    processed = true;
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(menuId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    processed = true;
                    break;

                // Rewinds the row: the current track seeks to 0 and its saved progress is reset;
                // any other row only has its saved progress reset in the cache.
                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed = false;

                        // Only the current row of this playlist is playing, so only it can seek.
                        if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(menuId))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                                this.cacheService.setProgress(this.playlist.getUri(menuId), 0);
                            changed = true;
                        }
                        else
                        {
                            // Without a cache service nothing changes, so the adapter isn't
                            // redrawn.
                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getUri(menuId), 0);
                                changed = true;
                            }
                        }

                        // Only update the adapter if we did something that
                        // changes what it's based on.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    processed = true;
                    break;

                // Removes the cached copy, directly or through an intent to AudioCacheService.
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (this.cacheService != null) this.cacheService.deleteItem(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;

                // Records the row and opens the busy dialog; onPrepareDialog for id 3 starts the
                // fetch, which replaces the busy dialog with the info dialog.
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null)
                        {

                            // The busy dialog fetches the track info for this item.
                            this.pendingInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    processed = true;
                    break;

                // Unknown groups return the base class result at once.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else processed = super.onContextItemSelected(item);

        return processed;
    }

    /**
     * Builds the player screen, restores dialog and menu state, and starts the playlist: waiting
     * for a running manager job, asking the manager to load, or building directly from resources.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio289652_activity_title);

        // The controls come from a ViewStub; if inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated layout's own id in place instead of overriding it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Every transport and mode button routes to onClick.
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);

        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Set up before playlist creation, since refreshAdapter and playTrackAt use the recycler
        // without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; the constructor's -1 marks it as unresolved.
        if (this.appNameResId == -1) this.appNameResId = AppNameHelper.getAppNameResId(this);

        // Restore configuration information
        boolean showTrackInfo = false;
        // These keys mirror the ones written in onSaveInstanceState and must stay in sync with
        // them.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing track info, so the playlist isn't replaced
            // while a dialog is pending.
            showTrackInfo = this.pendingInfoItem != null ? true
                : this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects.
            if (this.statusText != null) this.setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the playlist
        this.refreshPending = false;
        // A load or expansion already running will answer with a broadcast, so no new request is
        // sent.
        if (Audio289652_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If we are starting fresh, check whether the playlist is expandable.
            if (savedInstanceState == null)
            {
                // Only a fresh start computes expandability; after recreation the saved value
                // stands.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289652_track_types,
                    R.array.Audio289652_track_files);
            }

            // If an expander is active, show the progress indicator
            if (Audio289652_PlaylistManager.isExpanding(this))
            {
                this.showRefreshAction();
            }

        }
        else
        {
            // Expandable playlists go through the manager; others are built here at once.
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio289652_track_types,
                R.array.Audio289652_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Loads a saved file up to 86400000 ms (24 hours) old, or passes 0 while track
                // info is shown or pending.
                this.loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Built synchronously from the resource arrays with the saved modes, then shown
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289652/playlist_772900_703316_289652";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio289652_track_files,
                    R.array.Audio289652_track_titles,
                    R.array.Audio289652_track_descriptions,
                    R.array.Audio289652_track_types);
                // The same settings expandPlaylist gives its expander.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();

                this.refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places ads into the content ad layout.
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of last rotation
        {
            // Rotation at creation, kept in lastRotation.
            Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) this.lastRotation = display.getRotation();
        }

        // Initial colours from the toolbar theme; onToolbarSwatchReady later reapplies them with a
        // swatch.
        this.applyTheme(-1);

    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog, whose content onPrepareDialog
     * fills, and 3 is the busy dialog shown while info loads.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {

            // Track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog isn't restored after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            Audio289652.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio289652.this.showingTrackInfo = false;
                        }
                    }).create();
                break;

            // Busy dialog shown while track info is fetched
            case 3:
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;

                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the running track info task and dismiss
                        // the dialog.
                        if (Audio289652.this.infoTask != null)
                        {
                            Audio289652.this.infoTask.cancel(true);
                            Audio289652.this.infoTask = null;
                            Audio289652.this.pendingInfoItem = null;
                            Audio289652.this.removeDialog(3);
                        }
                    }
                });
                break;

            // Other ids go to the base activity.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, places or removes share, and keeps the refresh item only when a
     * refresh may be needed, applying any deferred progress request.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as a toolbar action with the share icon, or removed entirely.
        if (this.shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If we may need a refresh option, extract it and decide whether it
        // should show its progress or not.
        if (this.needRefreshAction)
        {
            // The item is cached so showRefreshAction and hideRefreshAction can drive it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.showRefreshAction();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any info fetch, and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();
        if (this.titleBlinker != null)
        {
            this.titleBlinker.stop();
        }

        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;
        // Later callbacks then see a null service and skip their service calls.
        this.audioService = null;
    }

    /**
     * Toolbar menu actions. Share prefers the service's now-playing text, then the current
     * playlist row, then the app name. Shuffle picks leave handled false, so the base class also
     * sees them; repeat picks count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int menuId = item.getItemId();

        switch (menuId)
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                String shareText = ""; //$NON-NLS-1$
                // Now-playing text equal to the no_track string isn't shared.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Remote items have their uri appended after a space.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0) shareText += " "; //$NON-NLS-1$
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current row is described instead.
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                // Fallback when nothing was found.
                if (shareText.length() == 0)
                    shareText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //$NON-NLS-1$
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
            }
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position first, since expansion replaces the list's data.
            case R.id.refresh:
                this.saveListIndex();
                this.expandPlaylist();

                getEventKey();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;

            // handled stays false here, so super.onOptionsItemSelected also runs.
            case R.id.shuffle_mode_off:
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the pick falls through to the base class.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // Anything not handled above goes to the base class.
        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Saves the scroll position and playback snapshot each time the activity leaves the
     * foreground.
     */
    @Override protected void onPause()
    {
        super.onPause();

        // Restored in refreshAdapter.
        this.saveListIndex();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog before it is shown: id 2 copies the trackInfo fields into the info
     * view, and id 3 starts the fetch for pendingInfoItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filled only while showing is flagged and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // Title View
                {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            titleView.setText(this.trackInfoTitle);
                        }
                        else titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist View
                {
                    View heading;
                    View line;
                    TextView textView;

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // Each section below is shown with its heading and divider when it has text
                    // and hidden as a whole when empty.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                // Album View
                {
                    View heading;
                    View line;
                    TextView textView;

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                // Year View
                {
                    View heading;
                    View line;
                    TextView textView;

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast View
                {
                    View heading;
                    View line;
                    TextView textView;

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                // Description View
                {
                    View heading;
                    View line;
                    TextView textView;

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView;
                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the description is laid out;
                                // scrolling earlier could be clamped by the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, Audio289652.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses the fetch by item type: metadata for live streams, the asset reader for
            // bundled assets, the file reader otherwise.
            final AudioItem audioItem;
            audioItem = this.pendingInfoItem;

            if (audioItem != null)
            {
                // Streams: fetch metadata unless this uri failed before, in which case empty
                // metadata is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    // hasNewHtml compares the uri with the last failed value.
                    if (this.hasNewHtml(audioItem.uri))
                    {
                        this.pendingInfoItem = audioItem;

                        MetadataTask.DownloadListener listener;
                        listener = new MetadataTask.DownloadListener()
                        {
                            @Override
                            public void onError(String html, int code)
                            {
                                // Codes -1 and -3 record the reported value so hasNewHtml can skip
                                // this stream next time.
                                if (code == -1 || code == -3) Audio289652.this.lastBadHtml = html;
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata)
                            {
                                // A null result marks the stream's uri as failed, and the dialog
                                // still opens with the title only.
                                if (trackMetadata == null) Audio289652.this.lastBadHtml = audioItem.uri;
                                Audio289652.this.showTrackInfoAsync(audioItem, trackMetadata);
                            }
                        };

                        // Kept in infoTask so the busy dialog's cancel can stop it.
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                    else this.showTrackInfoAsync(audioItem, TrackMetadata.empty());
                }
                else
                {
                    // The callback below serves both asset and file tasks.
                    this.pendingInfoItem = audioItem;

                    TrackInfoCallback callback;
                    callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // Cleared before posting, so a cancel arriving now no longer affects
                            // the dialogs.
                            Audio289652.this.infoTask = null;
                            Audio289652.this.pendingInfoItem = null;

                            if (Audio289652.this.handler != null)
                            {
                                Audio289652.this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio289652.this.removeDialog(3);
                                        // When info is null, the item's own artist, album and year
                                        // are used.
                                        Audio289652.this.trackInfoArtist = info != null ? info.artist : audioItem.artist;
                                        Audio289652.this.trackInfoAlbum = info != null ? info.album : audioItem.album;
                                        Audio289652.this.trackInfoYear = info != null ? info.year : audioItem.year;
                                        Audio289652.this.trackInfoTitle = audioItem.title;
                                        Audio289652.this.trackInfoDescription = audioItem.description;
                                        Audio289652.this.trackInfoShoutcast = ""; //$NON-NLS-1$
                                        Audio289652.this.trackInfoScrollY = 0;
                                        Audio289652.this.showingTrackInfo = true;

                                        Audio289652.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened through the AssetManager; other items are read by
                    // uri.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try
                        {
                            String path;
                            String assetPath;

                            path = audioItem.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no
                            // folder the uri is used as it is.
                            assetPath = this.playlist != null ? this.playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) //$NON-NLS-1$
                            {
                                // Asset paths use '/' between the folder and the file name.
                                path = assetPath + '/' + path;
                            }

                            // openFd may throw IOException, for example when no asset exists at
                            // the path.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // The asset couldn't be opened, so the dialog shows the item's own
                            // fields instead.
                            e.printStackTrace();

                            this.infoTask = null;
                            this.pendingInfoItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio289652.this.removeDialog(3);
                                        Audio289652.this.trackInfoArtist = audioItem.artist;
                                        Audio289652.this.trackInfoAlbum = audioItem.album;
                                        Audio289652.this.trackInfoYear = audioItem.year;
                                        Audio289652.this.trackInfoTitle = audioItem.title;
                                        Audio289652.this.trackInfoDescription = audioItem.description;
                                        Audio289652.this.trackInfoShoutcast = ""; //$NON-NLS-1$
                                        Audio289652.this.trackInfoScrollY = 0;
                                        Audio289652.this.showingTrackInfo = true;

                                        Audio289652.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items go to the file reader by uri.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (this.handler != null)
            {
                // No item to fetch, so the busy dialog is removed by a posted call.
                this.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio289652.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mode;
        SubMenu submenu;

        mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null)
        {
            submenu = mode.getSubMenu();
            if (submenu != null)
            {
                MenuItem submode;
                int submodeId;
                Playlist.ShuffleMode playlistMode;

                playlistMode = this.getShuffleMode();
                // Anything but SEQUENTIAL checks the shuffle-on entry.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                    submodeId = R.id.shuffle_mode_off;
                else submodeId = R.id.shuffle_mode_on;

                submode = submenu.findItem(submodeId);
                if (submode != null) submode.setChecked(true);
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null)
        {
            submenu = mode.getSubMenu();
            if (submenu != null)
            {
                MenuItem submode;
                int submodeId;
                Playlist.RepeatMode repeatMode;

                repeatMode = this.getRepeatMode();
                // Each repeat mode has its own entry; any other value checks off.
                switch (repeatMode)
                {
                    case OFF:
                        submodeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        submodeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submodeId = R.id.repeat_mode_all;
                        break;

                    default:
                        submodeId = R.id.repeat_mode_off;
                        break;
                }

                submode = submenu.findItem(submodeId);
                if (submode != null) submode.setChecked(true);
            }
        }

        // The base class may adjust the menu further.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the setting type (1 ringtone, 2 notification, 3 alarm); on grant the
     * sound is set for the row saved in pendingPermissionType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // A denial or an empty result does nothing beyond clearing the pending fields.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including codes handed to the base class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Returning to a stopped activity: refresh ads and, for expandable playlists, pick up the
     * manager's latest result.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            // Update the ad controller
            AdHelper.refresh();

            final PlaylistStatus status = Audio289652_PlaylistManager.getStatus(this);
            // EXPANDED re-runs the expansion; SAVED reloads the file with a 86400000 ms (24 hours)
            // max age.
            if (status == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED) this.loadPlaylist(86400000L);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, fetch state and menu flags; keys must match the reads
     * in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only during a fetch, so onCreate reads null otherwise.
        if (this.pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        // The key is spelled "LastBad7Html" in both places and must stay identical.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is shown; otherwise
        // the stored field isn't written.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView;
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
     * Binds the player and cache services, registers the three receivers, and syncs the seek bar.
     */
    @Override protected void onStart()
    {
        super.onStart();

        // Reread on every start, so changes made elsewhere apply.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it isn't already bound
        if (!this.serviceBound && !this.serviceStarted)
        {
            // Flag set before binding, so a second onStart before connection doesn't bind twice.
            this.serviceStarted = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for audio service broadcasts
        if (this.audioServiceReceiver == null)
        {
            // Player events: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Register for ringtone broadcasts
        if (this.setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter(
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) this.registerReceiver(this.setRingtoneReceiver,
                intentFilter);
        }

        // Register for playlist manager broadcasts
        if (this.playlistManagerReceiver == null)
        {
            // Load, failure, save, expansion and error results from the PlaylistManager.
            IntentFilter intentFilter = new IntentFilter(
                "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) this.registerReceiver(this.playlistManagerReceiver,
                intentFilter);
        }

        // Update the seek bar
        this.updateSeekBar();

    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds services, unregisters
     * receivers and clears cached views, undoing onStart.
     */
    @Override protected void onStop()
    {
        super.onStop();

        // If the playlist is expandable and isn't already being saved or
        // expanded, save it now.
        if (this.playlistExpandable && !Audio289652_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        // Cancelling lets its loop stop at the next isCancelled check.
        if (this.cacheStateTask != null)
        {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbind the audio service if a bind was issued.
        if (this.serviceBound || this.serviceStarted)
        {
            // Unbinds even if the connection never arrived, since a bind was issued.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the audio service receiver if there is one
        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Unregister the ringtone set receiver if there is one
        if (this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver if there is one
        if (this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear the track title view and seek bar
        this.trackTitleView = null;
        // Cleared so the next start looks the views up fresh.
        this.seekBar = null;

        // In case we were refreshing, hide the refresh progress
        this.hideRefreshAction();
    }

    @Override protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the toolbar colours once they are known and recolours the controls.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor,
        int controlSwatch)
    {
        // -1 means no swatch, so the controls' background is left as it is.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout titleLayout;
            titleLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (titleLayout != null) titleLayout.setBackgroundColor(this.toolbarColor);

        }

        // controlSwatch may also be -1, in which case applyTheme falls back to the toolbar theme.
        this.applyTheme(controlSwatch);
    }

    /**
     * Class names of the parent screens, from a resource array.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached in the "material" style.
     */
    @Override protected boolean isParentReachable()
    {
        return Audio289652.activityHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Supplies the layout to the base class, which calls this during creation.
     */
    @Override protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player: clears stale downloaded flags, starts queued downloads and sets each row's
     * playback state. It returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it, so it
         * has to be assigned before execute.
         */
        Audio289652 audio;

        /**
         * With a service the full reconciliation runs; without one only the downloaded flags are
         * checked.
         */
        @Override protected final Object doInBackground(Object[] param)
        {
            boolean changed = false;

            if (this.audio.playlist != null && this.audio.cacheService != null)
            {
                // Read once per pass: whether caching is allowed (for the file check) and whether
                // downloads are allowed (for queued items).
                final boolean allowDownloads = NetworkState.isCacheAllowed();
                final boolean allowQueued = NetworkState.isDownloadAllowed();

                final int totalItems;

                if (this.audio.audioService != null)
                {
                    final boolean playlistPlaying;
                    final AudioItem currentItem;

                    playlistPlaying = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item; playlistPlaying is false then, so no row gets a playback state below.
                    currentItem = playlistPlaying ? this.audio.audioService.getCurrentItem() : AudioItem.empty();

                    totalItems = this.audio.playlist.size();
                    for (int t = 0; t < totalItems; t++)
                    {
                        // Checked each iteration, so a cancel stops the pass between items.
                        if (this.isCancelled()) break;

                        final AudioItem audioItem;
                        audioItem = this.audio.playlist.getItem(t);

                        if (audioItem != null)
                        {
                            final String itemUrl;
                            final boolean modeIsActive;
                            final boolean itemExists;

                            itemUrl = audioItem.uri;
                            // Marks the row the service is on.
                            modeIsActive = audioItem.isSameAs(currentItem);
                            itemExists = this.audio.cacheService.hasItem(itemUrl);

                            if (itemExists)
                            {
                                final CacheItem cacheItem;
                                cacheItem = this.audio.cacheService.getItem(itemUrl);

                                // A downloaded record needs its file; if the file is gone, or
                                // caching isn't allowed so the check is skipped, the record is
                                // marked not downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists;

                                    fileExists = false;
                                    // A null or empty uri skips the lookup, leaving fileExists
                                    // false.
                                    if (allowDownloads && this.audio.cacheService != null && itemUrl != null && itemUrl.length() > 0)
                                    {
                                        String filePath = this.audio.cacheService.getFilePath(itemUrl);
                                        File file = new File(filePath);

                                        fileExists = file.exists();
                                    }

                                    if (!fileExists)
                                    {
                                        this.audio.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState itemCacheState;

                                itemCacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // limited to downloadable non-stream items.
                                if (allowQueued && itemCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        this.audio.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (itemCacheState == CacheItem.CacheState.PLAYING
                                    || itemCacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row left marked playing or streaming while it isn't the
                                    // active row of this playlist is reset to STOPPED.
                                    if (!playlistPlaying || !modeIsActive)
                                    {
                                        this.audio.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active row gets STREAMING or PLAYING while the service plays, or
                            // PAUSED while paused; it is left alone otherwise.
                            if (playlistPlaying && modeIsActive)
                            {
                                // Update the cache playback display.
                                if (this.audio.audioService.isPlaying())
                                {
                                    if (this.audio.audioService.isStreaming())
                                    {
                                        this.audio.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.audio.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.audio.audioService.isPaused())
                                {
                                    this.audio.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service: only the downloaded flags are checked.
                    totalItems = this.audio.playlist.size();
                    for (int t = 0; t < totalItems; t++)
                    {
                        if (this.isCancelled()) break;

                        final AudioItem audioItem;
                        audioItem = this.audio.playlist.getItem(t);

                        if (audioItem != null)
                        {
                            final String itemUrl;
                            final boolean itemExists;

                            itemUrl = audioItem.uri;
                            itemExists = this.audio.cacheService.hasItem(itemUrl);
                            if (itemExists)
                            {
                                final CacheItem cacheItem;

                                cacheItem = this.audio.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists;

                                    fileExists = false;
                                    if (allowDownloads && this.audio.cacheService != null && itemUrl != null && itemUrl.length() > 0)
                                    {
                                        String filePath = this.audio.cacheService.getFilePath(itemUrl);
                                        File file = new File(filePath);

                                        fileExists = file.exists();
                                    }

                                    if (!fileExists)
                                    {
                                        this.audio.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (this.audio.playlist != null)
            {
                final AudioCacheService cacheService;

                cacheService = this.audio.cacheService;
            }

            return new Boolean(changed);
        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass changed something and wasn't cancelled.
         */
        @Override protected final void onPostExecute(Object _result)
        {
            Boolean result = (Boolean) _result;

            // Unboxing needs a non-null result, which doInBackground always returns.
            if (!this.isCancelled() && result && this.audio.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles player broadcasts; each is ignored unless the service's playlist matches this
     * activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * State changes update title, buttons, blinker and seek bar; position, text and error
         * broadcasts update their views.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action;

            action = intent.getAction();

            // Ignore all broadcasts if the current playlist is not ours.
            if (Audio289652.this.isCurrentPlaylistPlaying())
            {
                // valueOf needs the state extra to name a PlaybackState constant.
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    String intentState;
                    AudioService.PlaybackState playbackState;

                    // Process the player state
                    intentState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                    // Any other name throws IllegalArgumentException.
                    playbackState = AudioService.PlaybackState.valueOf(intentState);
                    switch (playbackState)
                    {
                        // Preparing: show the new title, show pause, stop blinking, and reset the
                        // position to 0.
                        case Preparing:
                            // Show the now playing text
                            if (Audio289652.this.audioService != null) Audio289652.this
                                .setTrackTitle(Audio289652.this.audioService.getNowPlayingText());

                            // Update the play/pause buttons
                            Audio289652.this.updatePlayButtons(true);

                            // Stop the blinker
                            if (Audio289652.this.titleBlinker != null && Audio289652.this.currentTimeView != null)
                            {
                                Audio289652.this.titleBlinker.stop();
                                Audio289652.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the seek bar to the beginning
                            if (Audio289652.this.seekBar != null) Audio289652.this.seekBar.setProgress(0);
                            Audio289652.this.setCurrentTime("0:00"); //$NON-NLS-1$
                            break;

                        // Playing: updateSeekBar also restarts the progress updater.
                        case Playing:
                            // Update the seek bar, the play/pause buttons,
                            // and stop the blinker
                            Audio289652.this.updateSeekBar();
                            Audio289652.this.updatePlayButtons(true);
                            if (Audio289652.this.titleBlinker != null && Audio289652.this.currentTimeView != null)
                            {
                                Audio289652.this.titleBlinker.stop();
                                Audio289652.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: show play and start blinking the time.
                        case Paused:
                            // Update the play/pause buttons, and start the blinker.
                            Audio289652.this.updatePlayButtons(false);
                            if (Audio289652.this.titleBlinker != null)
                            {
                                Audio289652.this.titleBlinker.start();
                            }
                            break;

                        // Stopped: reset position, show play and stop blinking.
                        case Stopped:
                        {
                            // Reset the seek bar to the beginning
                            if (Audio289652.this.seekBar == null)
                            {
                                Audio289652.this.seekBar = (SeekBar) Audio289652.this.findViewById(R.id.seekbar);
                            }
                            if (Audio289652.this.seekBar != null) Audio289652.this.seekBar.setProgress(0);
                            Audio289652.this.setCurrentTime("0:00"); //$NON-NLS-1$

                            // Update the play/pause buttons, and stop the
                            // blinker
                            Audio289652.this.updatePlayButtons(false);
                            if (Audio289652.this.titleBlinker != null && Audio289652.this.currentTimeView != null)
                            {
                                Audio289652.this.titleBlinker.stop();
                                Audio289652.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Keep the 'no track' title; blank any other.
                            if (Audio289652.this.statusText != null && !Audio289652.this.statusText.equals(Audio289652.this.getString(R.string.no_track))) { Audio289652.this.setTrackTitle(""); } //$NON-NLS-1$
                        }
                            // Rows are redrawn after every state change, below.
                            break;

                        default:
                            break;
                    }

                    {
                        // The redraw covers every state, including unknown ones.
                        RecyclerView.Adapter adapter;

                        adapter = Audio289652.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Extract the seek position
                    if (Audio289652.this.seekBar != null)
                    {
                        // Position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289652.this.seekBar.setProgress(position);
                        Audio289652.this.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying;

                    // Empty or missing text shows no_track; text arriving while stopped is blanked
                    // unless the title already shows no_track.
                    nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        // If the player has stopped, and the title isn't the
                        // 'no track' text, hide it.
                        if (Audio289652.this.audioService != null
                            && Audio289652.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio289652.this.statusText != null
                            && !Audio289652.this.statusText.equals(Audio289652.this.getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    else
                    {
                        // No text means no track.
                        nowPlaying = Audio289652.this.getString(R.string.no_track);
                    }
                    Audio289652.this.setTrackTitle(nowPlaying);
                }
                else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
                {
                    // Only ERROR reaches this branch; TRACK_CHANGED isn't acted on.
                    String errorMessage;

                    errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) Audio289652.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles PlaylistManager results: adopts loaded or expanded playlists, asks for expansion
     * when nothing could be loaded, and hides refresh progress on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Loaded and expanded playlists go through the same steps; only load saves the result
         * again, and only expansion hides the progress.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action;

            action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Evaluated before the new playlist is adopted, so it tests whether the service
                // has none or is on the activity's previous playlist.
                boolean servicePlaylistReset;

                // The service takes the new playlist only if it has none or
                // is playing this one.
                servicePlaylistReset = Audio289652.this.audioService != null
                    && (Audio289652.this.audioService.getPlaylist() == null || Audio289652.this.audioService
                        .getPlaylist().matches(Audio289652.this.playlist));

                Playlist.RepeatMode repeatMode;

                // Modes come from the preferences, overriding whatever the loaded file held.
                repeatMode = Audio289652.this.getRepeatMode();

                Playlist.ShuffleMode playlistMode;

                playlistMode = Audio289652.this.getShuffleMode();

                // The manager passes results through its static slot rather than the intent.
                Playlist playlist = Audio289652_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    // Hold a reference to the new playlist.
                    Audio289652.this.playlist = playlist;

                    // Apply the saved modes.
                    Audio289652.this.playlist.repeatMode = repeatMode;
                    Audio289652.this.playlist.shuffleMode = playlistMode;

                    // Aligns the service's current track with the new playlist before the adapter
                    // shows it.
                    Audio289652.this.syncServicePlaylist(Audio289652.this.playlist);

                    // Refresh the adapter data
                    Audio289652.this.refreshAdapter();

                    Audio289652.this.updateShuffleIcon(Audio289652.this.getShuffleMode());
                    Audio289652.this.updateRepeatIcon(Audio289652.this.getRepeatMode());

                    // Save the playlist so it needn't be loaded again.
                    Audio289652.this.savePlaylist();

                    // A service that had none or was on the old playlist gets the new one,
                    // starting at index 0.
                    if (servicePlaylistReset)
                    {
                        Audio289652.this.audioService.setPlaylist(Audio289652.this.playlist);
                        Audio289652.this.audioService.startIndex = 0;
                    }

                    // Update the seek bar
                    Audio289652.this.updateSeekBar();

                    // Resume blinking if the player is paused
                    if (Audio289652.this.audioService != null && Audio289652.this.isCurrentPlaylistPlaying() &&
                        Audio289652.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio289652.this.titleBlinker != null)
                        {
                            Audio289652.this.titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                Audio289652.this.expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Computed before adoption, as for a load.
                boolean servicePlaylistReset;

                servicePlaylistReset = Audio289652.this.audioService != null
                    && (Audio289652.this.audioService.getPlaylist() == null || Audio289652.this.audioService
                        .getPlaylist().matches(Audio289652.this.playlist));

                Playlist.RepeatMode repeatMode;

                repeatMode = Audio289652.this.getRepeatMode();

                Playlist.ShuffleMode playlistMode;

                playlistMode = Audio289652.this.getShuffleMode();

                // No playlist in the slot means nothing is adopted, but the progress is still
                // hidden below.
                Playlist playlist = Audio289652_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    // Hold a reference to the new playlist.
                    Audio289652.this.playlist = playlist;

                    // Apply the saved modes.
                    Audio289652.this.playlist.repeatMode = repeatMode;
                    Audio289652.this.playlist.shuffleMode = playlistMode;

                    // Keeps the playing track selected across expansion.
                    Audio289652.this.syncServicePlaylist(Audio289652.this.playlist);

                    // Refresh the adapter data
                    Audio289652.this.refreshAdapter();

                    Audio289652.this.updateShuffleIcon(Audio289652.this.getShuffleMode());
                    Audio289652.this.updateRepeatIcon(Audio289652.this.getRepeatMode());

                    // The manager already saves after expanding, so no savePlaylist call here.
                    if (servicePlaylistReset)
                    {
                        // Make sure we're playing the expanded playlist
                        Audio289652.this.audioService.setPlaylist(Audio289652.this.playlist);
                        Audio289652.this.audioService.startIndex = 0;
                    }
                }

                // Remove any progress spinner on the action bar;
                Audio289652.this.hideRefreshAction();
            }
            else if (!"com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING acts, by hiding
                // progress.
                String statusValue;
                statusValue = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException on a name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // Remove any progress spinner on the action bar;
                            Audio289652.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action;

            action = intent.getAction();

            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
