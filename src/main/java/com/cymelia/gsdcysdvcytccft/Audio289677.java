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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio289677 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Root of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied by a posted
     * scrollTo once the dialog is laid out again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts of the info dialog; showTrackInfo sets them,
     * onPrepareDialog hides any section whose string is null or empty, and all of them go through
     * the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, cleared when the
     * result arrives or the fetch is cancelled, and saved under "GettingTrackInfo" so a recreated
     * activity fetches it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background info fetch; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a stream URI by isNewBadHtml to decide whether stream metadata is fetched;
     * volatile so a write from another thread is seen by the main thread. Persisted under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing once both the playlist and the service are available;
     * onServiceConnected and setupAdapter each play it and clear the flag, so it fires at most
     * once.
     */
    private boolean pendingExpand;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu has not been built or the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin asked for before the menu existed; onCreateOptionsMenu replays it and it is
     * saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and it is saved so
     * a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's own playlist. Playback UI follows the service only when this list matches the
     * service's queue, and onServiceConnected may swap it for the service's queue object so both
     * share one current index.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingCacheRequest;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;

    /**
     * Ringtone type (1, 2 or 3) and track index of a set-sound request waiting on a permission or
     * settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reread from podcast preferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for every status message, so a new message replaces the shown text instead
     * of queuing another toast.
     */
    private Toast statusToast = null;
    /**
     * Placeholders until applyThemeColors derives the real primary and accent tints from the
     * toolbar theme or swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceStarted means a bind to AudioService was requested; serviceBound means the connection
     * callback has arrived. onStop unbinds when either is set, because a requested bind must be
     * undone even if it never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the current-time text alternates between visible and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables such as the info-dialog
     * work run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; receivers compare it with the no_track string.
     */
    private String statusText;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * On connect, takes the AudioService from the binder, refreshes the seek bar, resumes blinking
     * if our list is paused, and reconciles the activity's playlist with the service's queue.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused track of our playlist is shown by blinking the current time.
            if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // An empty or missing service queue is simply given our playlist, with auto-play off
            // and start index 0.
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue == null || queue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays the same list, the activity adopts the
                    // service's queue object so the current index and state are one shared object,
                    // and the adapter is pointed at it so rows show the live state.
                    if (playlist.matches(queue)) {
                        playlist = queue;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                }

                // A play request deferred until the service was available is honoured now, once.
                if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }

            // Indicators are redrawn from the stored preferences, not from the service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, tells the cache service which record file this screen uses; on disconnect
     * any pending cache request is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289677_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * Tick action of the blinker started while paused: toggles the current-time text between
     * visible and invisible, doing nothing until that view has been looked up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and mirrors it into the seek bar and
     * time text; it reschedules itself only while the service is playing, so a pause or stop ends
     * the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no known position; the text then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title, then a parenthesised list of album, artist
     * and year in that order skipping empty ones, then the URI when the track is remote, all
     * placed into the listening_to string. Example: title "Song", album "A", no artist, year
     * "2001", local file gives "Song (A, 2001)". With no title the URI alone is used, and with
     * neither an empty string goes into the template.
     */
    private String describeTrack(AudioItem audio) {
        String message = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three fields is
                // non-empty, and commas appear only between fields that are present.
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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote tracks get their URI appended after a space so the recipient can open the
                // stream.
                if (audio.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audio.uri;
                }

                message = title;
            } else {
                String url = audio.uri;
                if (url != null && url.length() > 0) {
                    message = audio.uri;
                } else {
                    message = "";
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Second step of setting a sound: records the pending type and index, then checks
     * WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once; otherwise the permission is
     * requested with the ringtone type as request code, and onRequestPermissionsResult finishes
     * the job.
     */
    private void requestStoragePermissionFor(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = index;
        int hasStorage = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // A non-zero result means the permission is not granted (granted is 0).
        if (hasStorage != 0) {
            // When the system wants a rationale, a confirm dialog asks first; OK requests the
            // permission, while the negative button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio289677.this.pendingRequestCode = -1;
                                Audio289677.this.pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio289677.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio289677.this.pendingRequestCode);
                                break;
                            default:
                                Audio289677.this.pendingRequestCode = -1;
                                Audio289677.this.pendingRequestArg = -1;
                        }

                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio289677.this.pendingRequestCode = -1;
                        Audio289677.this.pendingRequestArg = -1;
                    }
                });
            } else {
                // The request code is the ringtone type, which onRequestPermissionsResult maps
                // back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu types map to the sound types getSoundTypeName knows: 1 ringtone, 2
            // notification, 3 becomes 4 (alarm). Any other value sets nothing.
            switch (ringtoneType) {
                case 1:
                    this.setSound(index, 1);
                    break;
                case 2:
                    this.setSound(index, 2);
                    break;
                case 3:
                    this.setSound(index, 4);
            }

            // The request is complete here, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate and onRestart pass 0 or 86400000 ms (24 hours).
     */
    private void loadPlaylist(long maxAgeMills) {
        Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.LOAD",
                (Uri) null, this, Audio289677_PlaylistManager.class);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289677_playlist.json");
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
        this.startService(loadIntent);
    }

    /**
     * Called with a finished info result; clears the pending fetch and then does all dialog work
     * in a runnable posted to the handler, so it runs on the UI thread whichever thread delivers
     * the result.
     */
    void showTrackInfo(final AudioItem audio, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // Dismisses and discards the progress dialog so its next showing is rebuilt.
                    Audio289677.this.removeDialog(3);
                    String html;
                    String downloadPath;
                    String streamUrl;

                    // Only real metadata builds the stream section; the empty sentinel and null
                    // take the plain branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        downloadPath = System.getProperty("line.separator");
                        streamUrl = metadata.getSongTitle();
                        // The variable names here hold other things: one holds the platform line
                        // separator, the other the current song title. Example: title "Radio X"
                        // and song "Tune Y" give "Radio X", a blank line, then "Tune Y".
                        if (streamUrl.length() > 0) {
                            html = audio.title + downloadPath + downloadPath + metadata.getSongTitle();
                        } else {
                            html = audio.title;
                        }

                        Audio289677.this.trackInfoTitle = html;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        html = metadata.online != 0 ? Audio289677.this.getString(R.string.metadata_status_online)
                                : Audio289677.this.getString(R.string.metadata_status_offline);
                        html = html + downloadPath +
                                Audio289677.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                downloadPath +
                                Audio289677.this.getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                downloadPath +
                                Audio289677.this.getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                downloadPath +
                                Audio289677.this.getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                        Audio289677.this.trackInfoShoutcast = html;
                    } else {
                        Audio289677.this.trackInfoTitle = audio.title;
                        Audio289677.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every info result.
                    Audio289677.this.trackInfoArtist = "";
                    Audio289677.this.trackInfoAlbum = "";
                    Audio289677.this.trackInfoYear = "";
                    Audio289677.this.trackInfoDescription = audio.description;
                    // Each new info dialog opens scrolled to the top.
                    Audio289677.this.trackInfoScrollY = 0;
                    Audio289677.this.showingTrackInfo = true;
                    // The first showDialog call creates the dialog through onCreateDialog; every
                    // call then runs onPrepareDialog, which copies the fields set above into the
                    // views.
                    Audio289677.this.showDialog(2);
                    Audio289677.this.isNewBadHtml(audio.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle button with the primary color for SHUFFLE and the dimmer accent color for
     * sequential or any other mode; only the non-shuffle branches reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(
                            com.cymelia.gsdcysdvcytccft.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(
                            com.cymelia.gsdcysdvcytccft.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's queue, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the status text if it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist queue = null;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        }

        if (queue != null) {
            queue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The queue is reshuffled only when its order differs from the playlist just
                // shuffled; when both are the same shared object, as after onServiceConnected,
                // this skips a second shuffle of that object.
                boolean queueNeedsShuffle = playlist != null ? !queue.hasSameOrder(playlist) : true;
                if (queueNeedsShuffle) {
                    queue.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        // Same preference file and key that getPlaylistMode reads, so the choice survives
        // restarts.
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * Icon and tint per repeat mode: OFF shows the repeat icon in the accent color, ONE_TRACK the
     * repeat-one icon in the primary color, ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(
                            com.cymelia.gsdcysdvcytccft.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(
                            com.cymelia.gsdcysdvcytccft.R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(
                            com.cymelia.gsdcysdvcytccft.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(
                            com.cymelia.gsdcysdvcytccft.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, redraws the indicator, stores the
     * name under REPEAT_MODE and shows the status text if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences settings = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing without a button goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the argument is true and our playlist is the service's
     * queue; every other case shows play. Example: a Paused broadcast passes false, so play
     * becomes visible.
     */
    private void updatePlayPauseButtons(boolean fromStart) {
        boolean isCurrentPlaylist = fromStart && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null URI returns false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBad = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNewBad = true;
        }

        return isNewBad;
    }

    /**
     * First step of setting a sound on a device that blocks writing system settings: records the
     * request, asks for confirmation and, on OK, opens the system write-settings screen for this
     * package. The result returns to onActivityResult under request code 50, which continues with
     * the storage check.
     */
    private void requestWriteSettingsFor(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = index;
        this.showConfirmDialog(this.getString(com.cymelia.gsdcysdvcytccft.R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio289677.this.pendingRequestCode = -1;
                        Audio289677.this.pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        Audio289677.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio289677.this.pendingRequestCode = -1;
                        Audio289677.this.pendingRequestArg = -1;
                }

            }
        }, new android.content.DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio289677.this.pendingRequestCode = -1;
                Audio289677.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; the single toast is created lazily and its text swapped
     * for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Derives the tints for the controls. A swatch of -1 means take the text color of the toolbar
     * theme as primary; any other value is used directly. The accent is the inactive variant of
     * primary for that theme, or primary itself when no toolbar theme resolves. Transport buttons,
     * title and times get primary; shuffle and repeat get accent.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme attribute that does not resolve (0) leaves primaryColor at its previous
            // value.
            if (toolbarTheme != 0) {
                Context themeWindowBgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getTextColor(themeWindowBgColor);
            }
        } else {
            this.primaryColor = swatch;
        }

        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeWindowBgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.accentColor = ThemeUtils.getInactiveColor(themeWindowBgColor, this.primaryColor);
        }

        ImageView playImage = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        TextView curTime = (TextView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(this.primaryColor);
        }

        ImageView prevImage = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators are tinted with the accent here whatever the mode;
        // updateShuffleIndicator and updateRepeatIndicator retint them when a mode is applied.
        ImageView shuffleImage = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and that a ringtone (type 1) is set only on a device
     * with telephony; passing all, starts SetRingtoneService with the item, folder and type. Each
     * failure ends in a long toast. Example: an alarm (type 4) on a device without telephony still
     * proceeds, because only type 1 needs it.
     */
    private void setSound(int position, int ringtoneType) {
        String message;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist yields no item and the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = this.getString(com.cymelia.gsdcysdvcytccft.R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = this.hasTelephony();
                        if (hasTelephony || ringtoneType != 1) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; the text is dropped while the view does not exist.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * playback state, returning whether any record changed so onPostExecute can refresh the rows.
     * The activity field must be set before execute, as every step reads through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio289677 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is not allowed the file check is skipped, so every entry marked
                // downloaded is counted as missing and reset.
                boolean cleanCache = NetworkState.isCacheAllowed();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list the empty item is used, so no row counts
                    // as the current one.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudio = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked on each row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentAudio = trackItem.isSameAs(currentAudio);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cleanCache && activity.cacheService != null
                                            && url != null && url.length() > 0
                                            && new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries are downloaded only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (allowDownloads && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentAudio)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record is set from the service: streaming,
                            // playing, or paused; a stopped service leaves it alone. This runs
                            // even when the cache has no record for that URI.
                            if (isCurrentPlaylist && isCurrentAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded) {
                                boolean fileExists = cleanCache && activity.cacheService != null
                                        && url != null && url.length() > 0
                                        && new File(activity.cacheService.getFilePath(url)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list alone; otherwise every row is
         * rebound.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring them all unless our playlist is
     * the service's queue.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio289677.this.isPlaylistPlaying()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;
                    String url;
                    url = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for any other name, and for null.
                    state = AudioService.PlaybackState.valueOf(url);
                    switch (state) {
                        // A track is starting: the title comes from the service, pause is shown,
                        // blinking stops and position resets to 0:00.
                        case Preparing:
                            if (Audio289677.this.audioService != null) {
                                Audio289677.this.setTrackTitle(Audio289677.this.audioService.getNowPlayingText());
                            }

                            Audio289677.this.updatePlayPauseButtons(true);
                            if (Audio289677.this.progressBlinker != null && Audio289677.this.currentTimeText != null) {
                                Audio289677.this.progressBlinker.stop();
                                Audio289677.this.currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (Audio289677.this.seekBar != null) {
                                Audio289677.this.seekBar.setProgress(0);
                            }

                            Audio289677.this.setCurrentTime("0:00");
                            break;
                        // Stopped: position resets, play is shown and blinking stops with the time
                        // left visible.
                        case Stopped:
                            if (Audio289677.this.seekBar == null) {
                                Audio289677.this.seekBar = (SeekBar) Audio289677.this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.seekbar);
                            }

                            if (Audio289677.this.seekBar != null) {
                                Audio289677.this.seekBar.setProgress(0);
                            }

                            Audio289677.this.setCurrentTime("0:00");
                            Audio289677.this.updatePlayPauseButtons(false);
                            if (Audio289677.this.progressBlinker != null && Audio289677.this.currentTimeText != null) {
                                Audio289677.this.progressBlinker.stop();
                                Audio289677.this.currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it currently shows the no_track text.
                            // Example: "Song A" becomes empty, while no_track stays.
                            if (Audio289677.this.statusText != null &&
                                    !Audio289677.this.statusText.equals(
                                            Audio289677.this.getString(com.cymelia.gsdcysdvcytccft.R.string.no_track))) {
                                Audio289677.this.setTrackTitle("");
                            }
                            break;
                        // Playing: updateSeekBar restarts the once-a-second position polling and
                        // shows pause.
                        case Playing:
                            Audio289677.this.updateSeekBar();
                            Audio289677.this.updatePlayPauseButtons(true);
                            if (Audio289677.this.progressBlinker != null && Audio289677.this.currentTimeText != null) {
                                Audio289677.this.progressBlinker.stop();
                                Audio289677.this.currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: play is shown and the current time starts blinking.
                        case Paused:
                            Audio289677.this.updatePlayPauseButtons(false);
                            if (Audio289677.this.progressBlinker != null) {
                                Audio289677.this.progressBlinker.start();
                            }
                    }

                    // Rows are rebound after every state change so each one shows the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (!"com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    Audio289677.this.setTrackTitle(errorMessage);
                                }
                            }
                        }
                    } else {
                        // Empty text becomes the no_track string; while the service is stopped and
                        // the title is not no_track, the text is blanked.
                        String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Audio289677.this.getString(com.cymelia.gsdcysdvcytccft.R.string.no_track);
                        } else if (Audio289677.this.audioService != null &&
                                Audio289677.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Audio289677.this.statusText != null &&
                                !Audio289677.this.statusText.equals(
                                        Audio289677.this.getString(com.cymelia.gsdcysdvcytccft.R.string.no_track))) {
                            nowPlayingText = "";
                        }

                        Audio289677.this.setTrackTitle(nowPlayingText);
                    }
                } else {
                    if (Audio289677.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289677.this.seekBar.setProgress(seekPosition);
                        Audio289677.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's list and is synced to the service, a failed load falls back to expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode newMode;
            boolean runningAndLoaded;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            String stringStatus;
            PlaylistStatus status;
            if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced, so it compares the
                // service's queue with the old list; true when the service is bound and its queue
                // is empty or matches.
                runningAndLoaded = Audio289677.this.audioService != null && (
                        Audio289677.this.audioService.getPlaylist() == null ||
                                Audio289677.this.audioService.getPlaylist().matches(
                                        Audio289677.this.playlist));
                // The stored modes override whatever the loaded list carried, so the user's
                // shuffle and repeat choices survive a reload.
                newMode = Audio289677.this.getRepeatMode();
                shuffleMode = Audio289677.this.getPlaylistMode();
                // The manager hands the result over through its static current-playlist holder;
                // null means no list is available and nothing changes.
                currentPlaylist = Audio289677_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio289677.this.playlist = currentPlaylist;
                    Audio289677.this.playlist.repeatMode = newMode;
                    Audio289677.this.playlist.shuffleMode = shuffleMode;
                    // The service queue is synced before the adapter is rebuilt; setupAdapter may
                    // then start track 0 if a play request is pending.
                    Audio289677.this.syncServicePlaylist(Audio289677.this.playlist);
                    Audio289677.this.setupAdapter();
                    Audio289677.this.updateShuffleIndicator(Audio289677.this.getPlaylistMode());
                    Audio289677.this.updateRepeatIndicator(Audio289677.this.getRepeatMode());
                    // A playlist loaded from file is written back through the manager.
                    Audio289677.this.savePlaylistToFile();
                    // A service that held nothing, or our old list, is pointed at the new list
                    // from index 0.
                    if (runningAndLoaded) {
                        Audio289677.this.audioService.setPlaylist(Audio289677.this.playlist);
                        Audio289677.this.audioService.startIndex = 0;
                    }

                    Audio289677.this.updateSeekBar();
                    // A paused track of the new list resumes the blinking time.
                    if (Audio289677.this.audioService != null && Audio289677.this.isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = Audio289677
                                .this.audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (Audio289677.this.progressBlinker != null) {
                                Audio289677.this.progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so a fresh expansion is started.
                Audio289677.this.expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without writing back here;
                // expandPlaylist already asked the manager to save after expanding.
                runningAndLoaded = Audio289677.this.audioService != null && (
                        Audio289677.this.audioService.getPlaylist() == null ||
                                Audio289677.this.audioService.getPlaylist().matches(
                                        Audio289677.this.playlist));
                newMode = Audio289677.this.getRepeatMode();
                shuffleMode = Audio289677.this.getPlaylistMode();
                currentPlaylist = Audio289677_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio289677.this.playlist = currentPlaylist;
                    Audio289677.this.playlist.repeatMode = newMode;
                    Audio289677.this.playlist.shuffleMode = shuffleMode;
                    Audio289677.this.syncServicePlaylist(Audio289677.this.playlist);
                    Audio289677.this.setupAdapter();
                    Audio289677.this.updateShuffleIndicator(Audio289677.this.getPlaylistMode());
                    Audio289677.this.updateRepeatIndicator(Audio289677.this.getRepeatMode());
                    if (runningAndLoaded) {
                        Audio289677.this.audioService.setPlaylist(Audio289677.this.playlist);
                        Audio289677.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                Audio289677.this.stopRefreshSpin();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.ERROR".equals(action)) {
                stringStatus = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio289677.this.stopRefreshSpin();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrack(position);
            this.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. Ringtone is offered only on a device with telephony, and
     * info only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audio = playlist.getItem(listIndex);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.cymelia.gsdcysdvcytccft.R.string.Audio289677_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request 50 is the return from the write-settings screen: if writing is now allowed and a
     * request is pending, the storage-permission step continues; otherwise the pending request is
     * dropped. The result is always passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            Intent intent;
            // Play hands our playlist to the service and sends the play action with the playlist's
            // current index, or 0 when there is no playlist, and player type 0.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service plays our list the previous action goes to it; otherwise only
                // the playlist's selection moves and the rows are rebound. isPlaylistPlaying
                // already ensures the service is bound.
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                // Same split as previous: the service advances when it plays our list, otherwise
                // the selection moves with the MANUAL reason.
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, announcing the new state.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this
                            .getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with a toast.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled = true;

        // An item id of -1 is handled by the parent class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            // The group id set when the menu was built selects the action; the item id is the
            // track index.
            switch (item.getGroupId()) {
                // Setting a ringtone, notification or alarm first needs permission to write system
                // settings, then storage permission; each step may leave the activity and resume
                // through onActivityResult or onRequestPermissionsResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.requestStoragePermissionFor(1, trackIndex);
                        } else {
                            this.requestWriteSettingsFor(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            this.requestStoragePermissionFor(2, trackIndex);
                        } else {
                            this.requestWriteSettingsFor(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            this.requestStoragePermissionFor(3, trackIndex);
                        } else {
                            this.requestWriteSettingsFor(3, trackIndex);
                        }
                    }
                    break;
                // Shares the describeTrack text as plain text, falling back to the app name inside
                // the listening_to string when that text is empty.
                case 4: {
                    if (shareEnabled) {
                        AudioItem audio;
                        Intent shareIntent;
                        audio = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                audio = selectedItem;
                                String shareText = describeTrack(audio);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(com.cymelia.gsdcysdvcytccft.R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the track and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and auto-play: through the bound cache service, or by a DOWNLOAD intent
                // to the cache service when it is not bound. Live streams and non-downloadable
                // tracks are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true);
                            } else {
                                Intent stopIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                stopIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audio.uri);
                                stopIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                this.startService(stopIntent);
                            }
                            this.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous download, but with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, false);
                            } else {
                                Intent stopIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                stopIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audio.uri);
                                stopIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                this.startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                case 14: {
                    this.playTrack(trackIndex);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(trackIndex);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the chosen row is the current track of the list the service is
                // playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playTrackItem = false;
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            playTrackItem = playlist.isCurrentIndex(trackIndex);
                        }

                        if (playTrackItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            this.startService(playIntent);
                        }
                    }
                    break;
                // Stops only under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopTrackItem = false;
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            stopTrackItem = playlist.isCurrentIndex(trackIndex);
                        }

                        if (stopTrackItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Rewinds: the current track of the service's list seeks to 0 and its cached
                // progress is cleared; any other track just has its cached progress cleared. Rows
                // are rebound if anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean downloadTrackModified = false;
                        boolean isCurrentPlaylist = false;
                        boolean downloadTrackItem = playlist.matches(audioService.getPlaylist());
                        if (downloadTrackItem) {
                            isCurrentPlaylist = playlist.isCurrentIndex(trackIndex);
                        }

                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            downloadTrackModified = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            downloadTrackModified = true;
                        }

                        if (downloadTrackModified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the track's cached file through the bound service, or by a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audio.uri);
                            } else {
                                Intent stopIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                stopIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audio.uri);
                                this.startService(stopIntent);
                            }
                        }
                    }
                    break;
                default:
                    wasHandled = super.onContextItemSelected(item);
            }
        } else {
            wasHandled = super.onContextItemSelected(item);
        }

        return wasHandled;
    }

    /**
     * Inflates the controls, wires the buttons, prepares the list, restores saved state, then
     * picks the playlist source: with the manager idle, an expandable playlist is loaded in the
     * background and any other is built at once from resources; with the manager busy, only flags
     * and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub = null;
        boolean playlistNotLoaded = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.cymelia.gsdcysdvcytccft.R.string.Audio289677_activity_title);
        stub = (ViewStub)findViewById(com.cymelia.gsdcysdvcytccft.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // No inflated id, so the inflated layout keeps the id it declares.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row count changes do not resize the list view itself, so layout passes can skip it.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean isInitialPlaylist = false;
        boolean loadPlaylistTracks = false;
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState.
            this.showingTrackInfo = isInitialPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress also counts as an open info dialog, so the playlist load below
            // is not treated as a fresh start.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                loadPlaylistTracks = true;
                isInitialPlaylist = true;
            } else {
                loadPlaylistTracks = isInitialPlaylist;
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
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;
        // The manager is idle, so this screen decides how to obtain its playlist.
        if (!Audio289677_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289677_track_types, R.array.Audio289677_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A fresh start loads a saved playlist up to 24 hours old (86400000 ms); with the
                // info dialog open or a fetch pending, 0 is passed instead.
                if (!this.showingTrackInfo && !loadPlaylistTracks) {
                    playlistNotLoaded = true;
                }

                long maxAgeMills = 0L;
                if (playlistNotLoaded) {
                    maxAgeMills = 86400000L;
                }

                this.loadPlaylist(maxAgeMills);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289677/playlist_772900_703316_289677";
                expander = expander.withResources(this, R.array.Audio289677_track_files,
                        R.array.Audio289677_track_titles, R.array.Audio289677_track_descriptions,
                        R.array.Audio289677_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        } else {
            // The manager is busy: on a fresh start the flags come from the resources, and a
            // running expansion restarts the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289677_track_types, R.array.Audio289677_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            if (Audio289677_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is an indeterminate progress dialog shown while info is
     * fetched. Cancelling dialog 3 cancels the fetch, clears the pending track and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog clears the flag so a recreated activity does
                            // not treat it as open.
                            Audio289677.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio289677.this.showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio289677.this.trackInfoTask != null) {
                            Audio289677.this.trackInfoTask.cancel(true);
                            Audio289677.this.trackInfoTask = null;
                            Audio289677.this.pendingTrackItem = null;
                            Audio289677.this.removeDialog(3);
                        }

                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu; the share item is set to always appear as an action (value 2) or
     * removed when disabled. The refresh item is kept only when needed, and a spin requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater activityInflater = this.getMenuInflater();
        activityInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(activityInflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist; share
     * describes what is playing; shuffle items stay unhandled so the superclass also sees them;
     * repeat items act only with a playlist; stop goes to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String trackName;
                trackName = "";
                // Example: the service plays a remote stream whose now-playing text is "Show", so
                // the text is listening_to("Show"), a space and the stream URI. A no_track text is
                // left out, leaving only the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String playlistTrackName = audioService.getNowPlayingText();
                    if (playlistTrackName != null && playlistTrackName.length() > 0 &&
                            !playlistTrackName.equals(getString(R.string.no_track))) {
                        trackName = this.getString(R.string.listening_to, playlistTrackName);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }

                        trackName += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedTrack = playlist.getCurrentItem();
                    trackName = this.describeTrack(selectedTrack);
                }

                if (trackName.length() == 0) {
                    trackName = this.getString(
                            com.cymelia.gsdcysdvcytccft.R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackName);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the views, hiding each heading, line and text
     * group whose value is empty. For dialog 3, starts the fetch suited to the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    // Each optional section follows the same pattern: all three views visible with
                    // the text, or all three gone.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio289677.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending track; with none pending, an error toast
            // is posted.
            if (this.pendingTrackItem != null) {
                AudioItem audio = this.pendingTrackItem;
                if (audio.type.isLiveStream()) {
                    // Stream metadata is fetched only when the URI differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty metadata.
                    if (this.isNewBadHtml(audio.uri)) {
                        this.pendingTrackItem = audio;
                        Audio289677MetadataListener listener = new Audio289677MetadataListener(this, audio);
                        MetadataTask task = new MetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audio.uri});
                    } else {
                        this.showTrackInfo(audio, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = audio;
                    Audio289677TrackInfoListener listener = new Audio289677TrackInfoListener(this, audio);
                    if (audio.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        // Assets may sit under the playlist's folder. Example: folder "music" and
                        // URI "a.mp3" give "music/a.mp3". If the asset cannot be opened, the fetch
                        // state is cleared and basic info is posted instead.
                        try {
                            String path = audio.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio289677BasicInfoRunnable(this, audio));
                            }
                        }
                    } else {
                        // Other tracks are read by path in the background.
                        FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audio.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio289677InfoErrorToast(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        int checkItemId;
        MenuItem checkItem;
        SubMenu submenu;
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = this.getPlaylistMode();
                checkItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                checkItem = submenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            submenu = modeItem.getSubMenu();
            if (submenu != null) {
                checkItemId = 0;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                }

                checkItem = submenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu types, mapped to sound types 1, 2 and 4. A grant sets
     * the sound; a denial does nothing. Any other code goes to the superclass, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setSound(this.pendingRequestArg, 1);
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setSound(this.pendingRequestArg, 2);
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setSound(this.pendingRequestArg, 4);
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and then re-expands if
     * the manager last expanded, or reloads a saved file no older than 24 hours if it last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289677_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds AudioService once with the START action (a bind already
     * requested is not repeated), binds the cache service, registers the three receivers and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound) {
            if (!this.serviceStarted) {
                this.serviceStarted = true;
                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
                        (Uri)null, this, AudioService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
        // Bound on every start and unbound on every stop, so the calls stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when absent; onStop unregisters it and clears the
        // field, so the next start registers a fresh one.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, and forgets cached views so
     * they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio289677_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Either flag means a bind was requested in onStart and must be undone.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        this.unbindService(cacheConnection);
        cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // With the title view forgotten, the next updateSeekBar call rewrites the title from the
        // service.
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * The toolbar color paints the controls background; the status-bar swatch sets the control
     * tints, with -1 meaning derive them from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int statusBar) {
        if (toolbar != -1) {
            this.toolbarColor = toolbar;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyThemeColors(statusBar);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        String activityTypeForAnalytics = "Audio";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 have names; any other type, 3 included, throws, so callers must map menu
     * type 3 to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = this.getString(com.cymelia.gsdcysdvcytccft.R.string.ringtone);
                break;
            case 2:
                name = this.getString(com.cymelia.gsdcysdvcytccft.R.string.notification_sound);
                break;
            case 4:
                name = this.getString(com.cymelia.gsdcysdvcytccft.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Records the text first so it can be saved even when the title view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleText == null) {
            trackTitleText = (TextView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Publishes an empty playlist shell with this screen's path, source and modes as the manager's
     * current playlist, then asks the manager to expand it from the four resource arrays and save
     * the result; the spinner runs until an EXPANDED or ERROR broadcast stops it. The local list
     * shadows the field, which changes only when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.EXPAND",
                (Uri) null, this.getApplicationContext(), Audio289677_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289677/playlist_772900_703316_289677";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio289677_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                com.cymelia.gsdcysdvcytccft.R.array.Audio289677_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                com.cymelia.gsdcysdvcytccft.R.array.Audio289677_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.cymelia.gsdcysdvcytccft.R.array.Audio289677_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.cymelia.gsdcysdvcytccft.R.array.Audio289677_track_types);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289677_playlist.json");
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Creates the adapter on first use, otherwise points the existing one at the current playlist,
     * then scrolls to the row stored by savePlaylistState.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.cymelia.gsdcysdvcytccft.R.layout.audio_list_row_audio289677));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int topIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            if (pendingExpand && playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                boolean playlistIsQueue = playlist.matches(queue);
                // A pending play starts track 0 when the service is stopped, or when it is paused
                // on a different list; the && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsQueue) {
                    this.playTrack(0);
                }

                pendingExpand = false;
            }

        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws for a stored name that is not a
     * constant; the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallbacks and the same
     * exception for an unknown stored name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index in this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * True whenever our playlist matches the service's queue, whether or not audio is playing;
     * most UI updates use it as their gate.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 no settings permission is needed, so it always returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }

        return hasTelephony;
    }

    /**
     * Shows the spinning refresh action if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again each call, then enables it only while our list is the service's
     * queue. With a track loaded it sets max to the duration, shows position and total time (0:00
     * for -1) and starts polling while playing; it also installs the drag listener and syncs the
     * play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int currentValue;
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached title view was cleared, as after
                    // onStop or playTrack.
                    if (trackTitleText == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    currentValue = audioService.getPosition();
                    if (currentValue != -1) {
                        seekBar.setProgress(currentValue);
                        this.setCurrentTime(TimeFormatter.format(currentValue));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    currentValue = audioService.getDuration();
                    if (currentValue != -1) {
                        this.setTotalTime(TimeFormatter.format(currentValue));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays our list; the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio289677.this.isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            Audio289677.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager reads the list from its static holder, so it is published before the save
     * request starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.SAVE",
                (Uri) null, this, Audio289677_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289677_playlist.json");
        Audio289677_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The view is looked up once and cached; the text is dropped while the view does not exist.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) this.findViewById(com.cymelia.gsdcysdvcytccft.R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentQueue = audioService.getPlaylist();
            if (currentQueue != null) {
                Playlist.reset();
                // When the queue equals the activity's current list, no index recovery is needed;
                // a queue that matches neither that list nor the new one is left untouched and the
                // method returns.
                if (!currentQueue.equals(playlist)) {
                    if (!currentQueue.matches(newPlaylist)) {
                        return;
                    }

                    // The queue's own index is trusted when it points at the service's current
                    // item; otherwise the current item is searched in the new list by identity,
                    // then by URI.
                    int currentTrackIndex = currentQueue.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentQueue.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index the new list cannot hold leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes over the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the row, and if the adapter has an item there, hands our playlist to the service and
     * sends the play action with that index. The cached title view is cleared so the next seek-bar
     * update rewrites it; if the service is not bound yet, the play intent also binds it with
     * auto-create (1), otherwise the seek bar refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }

    }

}
