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
 * The activity is its own click listener for the six music-control buttons wired in onCreate, and
 * its own item and context-menu listener for the playlist rows, so onClick, onItemClick and
 * onCreateItemContextMenu are reached from those views rather than called directly.
 */
public class Audio289636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The id of the track info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The id of the progress dialog shown while getting the track info.
     */
    private static final int LOAD_DIALOG = 3;
    /**
     * The request code for the write settings screen.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppNameHelper, and the share actions
     * use it to build fallback text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * A pending "set as ringtone" (or notification or alarm) action.
     */
    private int pendingRequestCode = -1;
    /**
     * Position of the audio item that is waiting to be set as a ringtone.
     */
    private int pendingPosition = -1;

    /**
     * The default play mode from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shows informational messages.
     */
    private Toast toast = null;
    /**
     * The playlist to use for playing audio.
     */
    private Playlist audioPlaylist;
    /**
     * The color for the transport controls and for the active shuffle and repeat indicators.
     */
    private int activeColor = 0xdfffffff;
    /**
     * The color for the inactive shuffle and repeat indicators.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * The background color of the music controls.
     */
    private int toolbarColor;

    private CacheLoader albumTracks;
    /**
     * True if the AudioService is bound to the activity.
     */
    private boolean serviceBound = false;
    /**
     * True if we have requested binding to the service.
     */
    private boolean bindingPending = false;
    /**
     * The service that provides the AudioCacheService API.
     */
    private AudioCacheService cacheService;
    /**
     * True if the AudioCacheService is bound to the activity.
     */
    private boolean cacheBound;
    /**
     * True if ringtone functionality is enabled.
     */
    private boolean ringtoneEnabled = true;
    /**
     * True if notification sound functionality is enabled.
     */
    private boolean notificationEnabled = true;
    /**
     * True if alarm sound functionality is enabled.
     */
    private boolean alarmEnabled = true;
    /**
     * True if the share functionality is enabled.
     */
    private boolean shareEnabled = true;
    /**
     * True if the share action will appear in the options menu.
     */
    private boolean shareInMenu = true;
    /**
     * The pending track information object.
     */
    AudioItem pendingItem;
    /**
     * The pending track information task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The HTML that most recently failed to contain useful metadata.
     */
    volatile String lastBadHtml;
    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True if the activity should play the first track once the playlist and the service are ready.
     */
    private boolean refreshOnStart;
    /**
     * True while a non-configuration instance is being retained.
     */
    private boolean retainingInstance;
    /**
     * The RecyclerView showing the tracks in the playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager used by the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The animated refresh action menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True if the refresh action is shown in the options menu.
     */
    private boolean refreshAnimating;
    /**
     * True if the refresh menu item needs to start animation after onCreateOptionsMenu has been called.
     */
    private boolean refreshPending;
    /**
     * True if the track info dialog is being displayed.
     */
    boolean showingTrackInfo;
    /**
     * The view in the track info dialog.
     */
    private View trackInfoView;
    /**
     * The scroll position of the scroll view in the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * The title to display in the track info dialog.
     */
    String trackInfoTitle;
    /**
     * The album to display in the track info dialog.
     */
    String trackInfoAlbum;
    /**
     * The artist to display in the track info dialog.
     */
    String trackInfoArtist;
    /**
     * The year to display in the track info dialog.
     */
    String trackInfoYear;
    /**
     * The SHOUTcast information to display in the track info dialog.
     */
    String trackInfoShoutcast;
    /**
     * The description to display in the track info dialog.
     */
    String trackInfoDescription;
    /**
     * The current status, displayed in the track title view.
     */
    private String statusText;
    /**
     * The icon-button for playing audio.
     */
    private ImageButton playButton;
    /**
     * The icon-button for pausing audio.
     */
    private ImageButton pauseButton;
    /**
     * The title view.
     */
    private TextView titleView;
    /**
     * The seek bar showing the playback position.
     */
    private SeekBar seekBar;
    /**
     * The time marker showing the current playback position.
     */
    private TextView currentTimeView;
    /**
     * The time marker showing the total track time.
     */
    private TextView totalTimeView;
    /**
     * The connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService has connected; it stores the service, refreshes
        // the seek bar, and reconciles the service's playlist with audioPlaylist so the list and
        // the controls describe the same tracks.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the service; a binder of
            // another type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // audioService has to be assigned before this call, because updateSeekBar disables the
            // bar whenever audioService is null.
            updateSeekBar();
            // A paused service shows a steady time, so any blinking started earlier in the Stopped
            // or Preparing state is halted.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            if (audioPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks receives this activity's list with auto-play off,
                // so the next Play, Prev or Next press works on these tracks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(audioPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists match, the activity adopts the service's instance and gives
                    // it to the adapter, so the current index, playback state and row highlights
                    // follow what the service is really playing; a list that doesn't match is left
                    // alone, so another screen's playback isn't replaced.
                    if (audioPlaylist.matches(servicePlaylist)) {
                        audioPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // refreshOnStart requests a single automatic start; clearing it after playTrack(0)
                // keeps a later reconnect from restarting the first track.
                if (refreshOnStart) {
                    playTrack(0);
                    refreshOnStart = false;
                }
            }
            // Runs even when no playlist exists yet, so the indicators show the stored modes as
            // soon as the service is known.
            refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindingPending stays set, so onStart won't bind again
            // until onStop has reset both flags.
            serviceBound = false;
        }
    };
    /**
     * The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Like the audio service, the cache service is read from the binder's serviceRef, and
            // the per-activity cache file name is set at once so later cache calls from the
            // context menu and CacheRefreshTask work against this screen's cache data.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289636_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            albumTracks = null;
        }
    };
    /**
     * The background task that checks the cache state of the items in the playlist.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The BroadcastReceiver for status messages from audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The BroadcastReceiver for status messages from ringtone setting service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The BroadcastReceiver for status messages from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The current audio service that plays tracks.
     */
    private AudioService audioService;
    /**
     * The blink timer that toggles the current time while not playing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Applies blinkVisible and then flips it, so with the initial false value the first tick
        // hides the label and the next shows it; startBlink doesn't reset the flag, so a restarted
        // timer continues the alternation from where it stopped.
        @Override
        public final void run() {
            // The label may not have been looked up yet; ticks before that do nothing and leave
            // blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});
    /**
     * True if the current time is shown on the next blink; otherwise, false.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Runs to update the progress by invoking itself repeatedly with a delay while playing. Updates the seek bar and the current time.
     */
    private Runnable progressRunnable = new Runnable() {
        // Each run reads the service position once and reschedules itself 1000 ms later only while
        // the service reports playing, so the loop ends by itself on pause or stop and is started
        // again by updateSeekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no usable position; the bar is given -1, which a
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The last rotation of the display.
     */
    private int lastRotation = -1;

    /**
     * Helper used to determine whether the parent activity is reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the key used for analytics events of this activity.
     * @return "audio_event"
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the title for analytics.
     * @return the title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289636_activity_title);
    }

    /**
     * Returns the type for analytics.
     * @return the type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the relationship array resource.
     * @return activity_000_classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false to indicate that this activity doesn't handle a custom window color.
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the title text for the specified type key.
     * @return the title for the specified type key
     */
    private String getTypeName(int type) {
        // Maps only the three RingtoneManager sound types to display names and throws
        // IllegalArgumentException for any other value, so a caller such as setAsSound must pass
        // TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; for example TYPE_ALARM yields the
        // alarm_sound string.
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Returns the string that represents what is playing.
     * @param item the audio item being played
     * @return the string representing what is playing
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the inner text in two ways: a titled item gives the title plus an optional
        // parenthesised list of artist, album and year, and an untitled item falls back to its
        // URI. For example title "Intro", artist "Band" and album "Live" give "Intro (Band,
        // Live)"; with no item, or with neither title nor URI, the inner text is empty but is
        // still wrapped by the listening_to format string.
        String mainText = "";
        String playingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                playingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only non-empty fields are listed, and the first one present opens the list, so
                // no leading comma appears: artist and year without album give "(artist, year)",
                // and album alone gives "(album)".
                if (hasArtist || hasAlbum || hasYear) {
                    playingText += " (";
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum) { playingText += ", " + album; }
                        if (hasYear) { playingText += ", " + year; }
                    } else if (hasAlbum) {
                        playingText += album;
                        if (hasYear) { playingText += ", " + year; }
                    } else if (hasYear) {
                        playingText += year;
                    }
                    playingText += ")";
                }
                // A remote titled item also gets its URI after a space, so a shared message says
                // where the stream is; an untitled item already shows the URI as its whole text.
                if (item.isRemote()) {
                    if (playingText.length() > 0) playingText += " ";
                    playingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
            mainText = playingText;
        }

        return getString(R.string.listening_to, mainText);
    }

    /**
     * If permission has not been given to write to external storage, then request it; otherwise, set as ringtone,
     * notification sound, or alarm sound.
     * @param what the code for the type of sound to set
     * @param position the position of the track
     */
    private void requestStorageAndSet(int what, int position) {
        // The code 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult
        // can tell from the request code alone which sound type was asked for.
        int permissionCheck;
        // Save the settings for the ringtone requests.
        pendingRequestCode = what;
        pendingPosition = position;
        // Both the rationale dialog and the system prompt answer later through callbacks, which is
        // why the request is stored in the pending fields before this check.
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Check if the WRITE_EXTERNAL_STORAGE permission has been granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not currently available.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog with the reason and then request the permission.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The shared listener sees both buttons; only OK goes on to the
                                // system prompt, reusing the pending code as request code, and
                                // every other choice drops the pending request so a later result
                                // can't act on a stale position.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio289636.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Backing out of the dialog is treated like Cancel and clears the
                            // pending request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Request the permission. The result is handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
            }
        } else {
            // With the permission already granted the sound is set at once; codes other than 1, 2
            // or 3 set nothing, and the pending request is cleared either way.
            switch (what) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to allow this app to write to the Android settings.
     * @param what the code specifying what to set the tone as
     * @param position the position of the audio item to set the tone to
     */
    private void requestWriteSettings(int what, int position) {
        // Save the settings for the ringtone requests.
        pendingRequestCode = what;
        // Same pending bookkeeping as requestStorageAndSet; onActivityResult later reads both
        // fields to continue with the storage step once the user comes back from the settings
        // screen.
        pendingPosition = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where the user grants write-settings
                                // access; the result returns to onActivityResult under
                                // MANAGE_WRITE_SETTINGS whatever the user chose, so
                                // canWriteSettings is checked there instead of the result code.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package so the settings
                                // page opens on this app's entry.
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Shows a dialog with the specified message and positive and negative buttons.
     * @param message the message to show
     * @param listener the listener for the buttons
     * @param cancelListener the listener for cancelling the dialog
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers branch on the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); closing the dialog with Back or an outside touch
        // goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id of the six control buttons; Play, Pause and Stop reach the service
     * through startService intents, while Prev and Next go through the service or only move the
     * local cursor, depending on whether the service is playing this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Every service action needs the bound service for its action string and target
                // class, so a press before onServiceConnected does nothing.
                if (audioService != null) {
                    // Handing over audioPlaylist on every press makes Play always start this
                    // screen's list, even if the service was playing another one.
                    audioService.setPlaylist(audioPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track to start is the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", ((audioPlaylist != null)? audioPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this list, Previous goes to the service; otherwise only
                // the local current index moves, and the rows are redrawn so the highlight shows
                // the selection that the next Play will start.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (audioPlaylist != null) {
                        audioPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as Previous: the service advances during active playback, otherwise
                // the local list advances with the MANUAL reason and the rows are redrawn.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (audioPlaylist != null) {
                        audioPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so SEQUENTIAL becomes SHUFFLE and any other
                // value becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with the matching toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id carries the row position, which onContextItemSelected reads back; an
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        AudioItem item;
        if (audioPlaylist != null && audioPlaylist.isValidIndex(position)) {
            item = audioPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item itself exists, while the sound and
                // share entries depend just on their enabled flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony.
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks whether the device is capable of making phone calls.
     * @return True if the device can make phone calls; otherwise, false.
     */
    private boolean isVoiceCapable() {
        // A missing telephony service counts as capable; only a phone type of PHONE_TYPE_NONE
        // reports no voice support.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Indicates whether this app may write to the system settings. On older devices this is always allowed.
     * @return true if write settings is available
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the permission
        // at install time, so true is returned.
        boolean enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled =  Settings.System.canWrite(this);
        } else {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     * @return true if the item is being played locally.
     */
    private boolean isPlaybackActive() {
        // True only when the service exists and its playlist matches audioPlaylist; many controls
        // use this to choose between sending an intent to the service and acting on the local list
        // alone.
        return (audioService != null
                && audioPlaylist != null
                && audioPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Continues a pending request to set a sound once the write settings permission has been granted.
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; if access was granted and a sound
        // request is still pending, the flow moves on to the storage permission step, otherwise
        // the pending request is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    // Continue by requesting external storage permission.
                    requestStorageAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // The seek bar reference is cleared in onStop, so it is looked up again before being
        // reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Handles a change in the state of the audio service.
     * @param state the state of the audio service
     */
    private void handleStateChanged(AudioService.PlaybackState state) {
        // The blink timer runs in Preparing and Stopped. Playing and Paused stop it.
        switch (state) {
            // Preparing shows the service's now-playing text, the pause button and a blinking 0:00
            // while the track loads.
            case Preparing:
                if (audioService != null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                startBlink();
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTime("0:00");
                break;
            // Stopped blanks the status unless it is the no_track text, so the "no track" message
            // set by the now-playing broadcast stays visible.
            case Stopped:
                resetProgress();
                updatePlayPauseButtons(false);
                startBlink();
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setStatusText("");
                }
                break;
            // Playing refreshes range and position, restarts the progress loop through
            // updateSeekBar, and pins the time label visible because the blink timer may have left
            // it hidden.
            case Playing:
                updateSeekBar();
                updatePlayPauseButtons(true);
                stopBlink();
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                break;
            case Paused:
                updatePlayPauseButtons(false);
                stopBlink();
                break;
            default:
                break;
        }
        // Redraws all rows so per-row playback markers follow the new state; recyclerView is set
        // in onCreate and is assumed non-null here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Restarts the blink timer and shows the current time.
     */
    private void startBlink() {
        // Does nothing until currentTimeView has been looked up, since setCurrentTime fills that
        // field lazily; the label is shown at once so blinking starts from a visible state.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blink timer.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Updates the state of the shuffle and repeat indicators.
     */
    private void refreshModes() {
        // Reads both modes, preferences first, and repaints the two indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns the repeat mode.
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences are read first with OFF as default, so the stored value wins whenever the
        // preferences object exists; the playlist, the service and OFF are fallbacks for a null
        // result only. valueOf throws IllegalArgumentException if the stored string names no
        // RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;

        // This preferences file and its keys are shared by getRepeatMode, setRepeatMode,
        // getShuffleMode and setShuffleMode, so the name must stay the same across all four.
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (audioPlaylist != null) {
                repeatMode = audioPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Sets the repeat mode to the specified value, updates the indicator, and shows the toast.
     * @param mode the mode to set the repeat mode to
     * @param message the message to show on the toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the local list, the indicator is repainted, and the
        // choice is stored with commit, which writes synchronously before returning; options-menu
        // callers pass a null message, which skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (audioPlaylist != null) {
            audioPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the icon of the repeat indicator icon-button.
     * @param mode the repeat mode to use to update the indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK is the only mode with the repeat-one icon; ALL_TRACKS uses the plain repeat
        // icon and differs from OFF only by the active versus inactive tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returns the shuffle mode.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as default; an unknown stored name
        // makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (audioPlaylist != null) {
                shuffleMode = audioPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the shuffle mode to the specified value, updates the indicator, and shows the toast.
     * @param mode the mode to set the shuffle mode to
     * @param message the message to show on the toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reordered at once when shuffle is turned on; turning it off only
        // changes the mode flag and keeps the current order.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                audioPlaylist.shuffle();
            }
        }

        // The service playlist is shuffled only if it doesn't share its tracks with this playlist.
        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local playlist the service list is shuffled unconditionally.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (audioPlaylist == null || servicePlaylist.hasSameOrder(audioPlaylist) == false)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the icon of the shuffle indicator icon-button.
     * @param mode the shuffle mode to use to update the indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // In SHUFFLE only the tint changes and the drawable already shown is kept; SEQUENTIAL and
        // any other value reset the shuffle icon with the inactive tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager and asks it to save it.
     */
    private void savePlaylistFile() {
        // The playlist travels through the manager's static holder, not the intent, so
        // setCurrentPlaylist must run before startService; the file name is the same one
        // loadPlaylist and expandPlaylist use.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.SAVE", null, this, Audio289636_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289636_playlist.json");
        Audio289636_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(intent);
    }

    /**
     * Sets the status text, which is displayed in the track title view.
     * @param text the text to display
     */
    private void setStatusText(String text) {
        // statusText is stored even if the title view can't be found, so onSaveInstanceState still
        // keeps the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the total time.
     */
    private void setTotalTime(String time) {
        // The label is looked up on first use and kept until onStop, like the other control views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current time.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the seek bar, total time, and current time.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the cached reference; it
        // is disabled unless the service is playing this list, so dragging never seeks another
        // screen's track.
        seekBar = (SeekBar) (findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // With a loaded track the range is the duration and the labels show position and
                // length; without one the bar just returns to 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack clears titleView, so after a new track starts this refreshes the
                    // status text from the service.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0); // Go to beginning.
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means no known length, shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop, which ends by itself once the service
                    // stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags (fromUser
                // true) seek, and only while this list is active; progress set by code is ignored,
                // so the progress loop never triggers a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
        }
    }

    /**
     * Updates the play and pause buttons based on the specified playback state.
     * @param playing the playback state to use to determine which buttons to display
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this activity's list; if the
        // service plays another list, the play button is shown. Both buttons are looked up lazily
        // and kept.
        boolean actuallyPlaying = (playing) && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no track starts for a row without a valid position.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Starts playback of the item at the specified position.
     * @param position the position of the item to play
     */
    private void playTrack(int position) {
        // Moves the list cursor first so the rows and a later Play reflect the chosen track, then
        // starts that index in the service with auto-play off.
        if (audioPlaylist != null) {
            audioPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row must map to a real item and the service must be known; otherwise only the cursor
        // moves.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(audioPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar refresh the status text for the
            // new track.
            titleView = null;
            // If the audio service is not bound, bind it. Otherwise, update the seek bar and the play and pause buttons.
            if (!serviceBound) {
                bindingPending = true;
                // The play intent doubles as the bind intent; bindingPending keeps onStart from
                // binding a second time before the connection arrives.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id holds the row position, as set in
        // onCreateItemContextMenu; items with id -1 and unknown groups go to the base class.
        boolean handled = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound is a chain: without write-settings access the user is first
                    // sent to the settings page and onActivityResult resumes with
                    // requestStorageAndSet; with access the storage permission is checked at once.
                    // Groups 2 and 3 follow the same path.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Builds a plain-text send intent from the item's now-playing text, with
                        // "listening to" plus the app name as fallback; a missing item or playlist
                        // shows an error toast and nothing is sent.
                        Intent sendIntent = null;

                        if (audioPlaylist != null) {
                            AudioItem audioItem = null;
                            audioItem = audioPlaylist.getItem(position);
                            if (audioItem != null) {
                                String contentText = getNowPlayingText(audioItem);
                                if (contentText.length() == 0) {
                                    contentText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // pendingItem has to be set before showDialog, because onPrepareDialog for
                // LOAD_DIALOG reads it to start fetching the track info.
                case 6:
                    if (audioPlaylist != null) {
                        AudioItem audioItem = audioPlaylist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(LOAD_DIALOG);
                        }
                    }
                    break;
                // Downloads only items that are downloadable and not live streams, through the
                // bound cache service if present, otherwise by an intent that starts the cache
                // service with the AUTOPLAY extra set to true.
                case 11:
                    if (audioPlaylist != null) {
                        AudioItem audioItem = audioPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous group, except that the intent path sets AUTOPLAY to false.
                case 12:
                    if (audioPlaylist != null) {
                        AudioItem audioItem = audioPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13:
                    if (audioPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = audioPlaylist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the track at the position.
                case 14:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pausing acts only when this list is the service's and the row is its current
                // track, so pausing any other row does nothing.
                case 16:
                    if (audioService != null && audioPlaylist != null) {
                        boolean isSamePlaying = audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(position);
                        if (isSamePlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && audioPlaylist != null) {
                        boolean isSamePlaying = audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(position);
                        if (isSamePlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarting the current track seeks the service to 0 and resets the cache's saved
                // progress; for another track only the saved progress is reset, which needs the
                // cache service. The rows are redrawn when either happened.
                case 18:
                    if (audioService != null && audioPlaylist != null) {
                        boolean isSamePlaying = audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(position);
                        boolean needsRefresh = false;
                        if (isSamePlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(audioPlaylist.getUri(position), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(audioPlaylist.getUri(position), 0);
                                needsRefresh = true;
                            }
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy through the bound service, or by starting the cache
                // service with a DELETE intent when it isn't bound.
                case 19:
                    if (audioPlaylist != null) {
                        AudioItem audioItem = audioPlaylist.getItem(position);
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
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles the result of requesting the runtime WRITE_EXTERNAL_STORAGE permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound codes from requestStorageAndSet, and the position
        // comes from pendingPosition, which must still hold the value stored before the prompt.
        // The pending request is cleared afterwards whatever the outcome, including for codes
        // handled by the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Sets the specified audio file to be the default sound for the specified type of sound.
     * @param position the position in the playlist of the file to set as a sound
     * @param type the type of sound to set the file as; either {@link RingtoneManager#TYPE_RINGTONE},
     *             {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}
     */
    private void setAsSound(int position, int type) {
        // Checks in turn that external storage is mounted, that a playlist and a valid item exist,
        // that the item isn't a live stream and, for a ringtone, that the device has telephony;
        // only then does SetRingtoneService receive the item, the playlist folder and the sound
        // type. Each failed check shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (audioPlaylist != null) {
                if (audioPlaylist.isValidIndex(position)) {
                    audioItem = audioPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs voice support.
                        if (isVoiceCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills in the track info dialog fields from the item and its metadata.
     * @param audioItem the item whose information is shown
     * @param trackMetadata the stream metadata, if any
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        // TrackMetadata.empty() serves as the "no metadata" value and is compared by identity, so
        // only a real metadata object fills the stream section. With metadata the title becomes
        // the item title, two line separators and the stream's song title, so "Radio" and "Song"
        // show as "Radio", a blank line, then "Song".
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Builds the stream-server section as five lines: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // by its string resource.
            trackInfoShoutcast =
                    ((trackMetadata.online != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + lineSeparator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections; only
        // title, stream info and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for the specified item.
     * @param audioItem the item whose information is shown
     * @param trackMetadata the stream metadata, if any
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Clears the task and pending item at once, so onSaveInstanceState no longer records a
        // fetch in progress, and posts the dialog swap to the main-thread handler, which lets this
        // be called from any thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next LOAD_DIALOG
                    // request creates it anew; the scroll offset is reset so new info starts at
                    // the top, and showingTrackInfo must be true before showDialog because
                    // onPrepareDialog fills the view only when it is set.
                    removeDialog(LOAD_DIALOG);
                    setTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }});
        }
    }

    /**
     * Applies the toolbar color to the music controls.
     * @param menuColor the menu color, or -1 to use the color of the toolbar theme
     */
    private void applyToolbarColor(int menuColor) {
        // -1 selects the toolbar theme's text color; without a toolbar theme activeColor keeps its
        // previous value, initially 0xdfffffff. The inactive color is then derived from the active
        // one, or equals it when no theme is set.
        if (menuColor != -1) {
            activeColor = menuColor;
        } else {
            int defaultTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
            }
        }

        inactiveColor = activeColor;

        int defaultTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, defaultTheme), activeColor);
        }

        // Play, pause, prev, next and the three text labels all use the active color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView styledView = (TextView) findViewById(R.id.track_title);
        if (styledView != null) {
            styledView.setTextColor(activeColor);
        }

        styledView = (TextView) findViewById(R.id.time_current);
        if (styledView != null) {
            styledView.setTextColor(activeColor);
        }

        ImageView styledImageView = (ImageView) findViewById(R.id.prev);
        if (styledImageView != null) {
            styledImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        styledImageView = (ImageView) findViewById(R.id.next);
        if (styledImageView != null) {
            styledImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Draw the shuffle and repeat buttons in the inactive color.
        styledImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (styledImageView != null) {
            styledImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        styledImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (styledImageView != null) {
            styledImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        styledView = (TextView) findViewById(R.id.time_total);
        if (styledView != null) {
            styledView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289636_activity_title);
        // The music controls come from a stub; setInflatedId(-1), which is View.NO_ID, lets the
        // inflated root keep its own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to buttons present in the inflated controls; missing buttons
        // are skipped.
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
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // The list is assumed present in audio_main; several methods later use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean stop = false;
        // Restores the dialog and refresh state written by onSaveInstanceState under the same
        // keys; a fetch in progress or an open info dialog sets stop, which changes the age limit
        // passed to loadPlaylist.
        if (savedInstanceState != null) {
            // Retrieve the state of the track info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Retrieve the last HTML that didn't have the metadata.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // If we're trying to get the track info, retrieve data about the track.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            stop = (pendingItem != null || showingTrackInfo);
            // Retrieve the state of the track info dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is pushed to the title view at once so it shows before the service
            // reports anything.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAnimating = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshOnStart = false;
        // When the manager isn't already loading, an expandable playlist is requested from its
        // saved file, while a fixed one is built right here from the resource arrays and shown at
        // once.
        if (!Audio289636_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289636_track_types, R.array.Audio289636_track_files);
            if (playlistExpandable) {
                refreshAnimating = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day limit onRestart passes.
                long maxAge = 24 * 60 * 60 * 1000;
                // While track info is being fetched or shown, a maximum age of 0 is passed
                // instead.
                if (showingTrackInfo || stop) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289636/playlist_772900_703316_289636";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio289636_track_files,
                        R.array.Audio289636_track_titles,
                        R.array.Audio289636_track_descriptions,
                        R.array.Audio289636_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                audioPlaylist = resourceExpander.build();
                updateList();
            }
        } else {
            // The manager is already loading: on a fresh start the expandable flag is computed
            // here, while a restored instance keeps its saved flags; if the manager is expanding,
            // the refresh animation starts, or is marked pending until the menu exists.
            if (savedInstanceState == null) {
                refreshAnimating = playlistExpandable = Playlist.isExpandable(this, R.array.Audio289636_track_types, R.array.Audio289636_track_files);
            }
            if (Audio289636_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme-based colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog discards them, so only listeners and fixed content belong here; per-showing
     * data is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(Audio289636.this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so saved state no longer
                                // marks the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case LOAD_DIALOG:
                // An indeterminate progress dialog shown while the info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling stops the running task, forgets the pending item and removes
                        // the dialog so a later request creates a fresh one and starts a new
                        // fetch; with no task running, the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(LOAD_DIALOG);
                        }
                    }
                });
                break;
            default: dialog = super.onCreateDialog(id); break;
        }

        return dialog;
    }

    /**
     * Fills in the track info dialog or starts getting the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing: for TRACK_INFO_DIALOG it copies the track info fields into
        // the view, and for LOAD_DIALOG it starts the background task that fetches them, so each
        // showing of the progress dialog starts a new fetch.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each optional section (artist, album, year, stream info, description) has a heading,
            // a divider line and a text view, all hidden when its field is null or empty; the
            // title always shows, with track_has_no_title as fallback.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Hide the artist views if the track info artist is missing.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                }

                // Hide the album views if the track info album is missing.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                }

                // Hide the year views if the track info year is missing.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
                }

                // Hide the SHOUTcast views if the track info SHOUTcast text is missing.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                }

                // Hide the description views if the track info description is missing.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll to the remembered position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == LOAD_DIALOG) {
            AudioItem pending = pendingItem;
            if (pending != null) {
                // Live streams fetch metadata from the stream URI, unless the URI equals
                // lastBadHtml, in which case the info is shown at once with empty metadata.
                if (pending.type.isLiveStream()) {
                    if (isNewHtml(pending.uri)) {
                        pendingItem = pending;
                        MetadataTask.DownloadListener callback = new Audio289636MetadataListener(this, pending);
                        trackInfoTask = new MetadataTask(callback);
                        ((MetadataTask) trackInfoTask).execute(new String[]{ pending.uri });
                    } else {
                        showTrackInfo(pending, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = pending;
                    TrackInfoCallback listener = new Audio289636TrackInfoListener(this, pending);
                    // Assets are opened by path inside the playlist folder when there is one; for
                    // example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                    if (pending.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String fileName = pending.uri;
                            String folder = audioPlaylist != null ? audioPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio289636BasicInfoRunnable(this, pending));
                            }
                        }
                    } else {
                        // Non-asset items are read by a file task given the URI.
                        trackInfoTask = new FileInfoTask(listener);
                        ((FileInfoTask) trackInfoTask).execute(new String[]{ pending.uri });
                    }
                }
            } else {
                // With no pending item an error toast is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio289636InfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Share becomes an always-visible action with its icon when shareInMenu is set and is removed
     * otherwise. The refresh item is kept only while refreshAnimating is set; if an animation was
     * requested before the menu existed, it starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (refreshAnimating) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items matching the stored shuffle and repeat modes each time the menu is
     * about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels the info task and forgets the pending item, stops the blink timer and drops the
        // service reference; unbinding has already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        stopBlink();

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        // Refresh saves the list position first, then asks the manager to rebuild the playlist,
        // which also starts the refresh animation.
        if (id == R.id.refresh) {
            savePosition();

            // Start the management service and pass it an intent to get a new version of the playlist.
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items change the mode only when a playlist exists.
            if (audioPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (audioPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (audioPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else if (id == R.id.share) {
            // Share prefers the service's current track text, skipping the no_track message, and
            // adds the URI for remote items; without a service track it uses the local current
            // item, and with neither it falls back to the app name. The service text is used
            // whether or not the service is playing this screen's list.
            String contentText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    contentText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (contentText.length() > 0) contentText += " ";
                    contentText += audioItem.uri;
                }
            } else if (audioPlaylist != null && audioPlaylist.getCurrentIndex() != -1) {
                contentText = getNowPlayingText(audioPlaylist.getCurrentItem());
            }
            if (contentText.length() == 0) {
                contentText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
            startActivity(sendIntent);
            processed = true;
        }

        return (processed) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The position is saved on every pause so updateList can restore the scroll position
        // later.
        super.onPause();
        // Always save the current position of the list.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Reloads or expands the playlist when the activity is restarted, depending on the state of the playlist manager.
     */
    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed: one the manager has expanded is expanded
        // again, and a saved one is reloaded with the one-day limit of 86,400,000 ms; other
        // statuses leave the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio289636_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
     * Marks that a non-configuration instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks retention; the base class supplies the returned object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of the track info dialog, the refresh action, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match those read in onCreate; the scroll offset is taken from the
        // live dialog view so the info dialog keeps its place.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAnimating);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Retrieve the default play mode from preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service.
        if (!serviceBound && !bindingPending) {
            // bindingPending prevents a second bind while one is already requested; it is cleared
            // only in onStop, together with serviceBound.
            bindingPending = true;
            // Binding hands this intent to the service's onBind rather than onStartCommand, so the
            // START action here doesn't itself start playback.
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so these two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so every start registers each one once.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Called before the service connects, this disables the seek bar; onServiceConnected runs
        // it again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on stop unless the manager is already
        // saving it.
        if (playlistExpandable && !Audio289636_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true); cacheRefreshTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // check; a bind that is still pending is unbound too, so no connection callback arrives
        // after stop.
        if (serviceBound || bindingPending) {
            unbindService(serviceConnection); serviceBound = false; bindingPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver); playlistReceiver = null;
        }

        // The cached views are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Fired when a swatch is available for the toolbar.
     * @param color the color of the swatch
     * @param menuColor the color for the menu
     */
    @Override
    protected void onToolbarSwatchReady(int color, int menuColor) {
        // -1 means no swatch color, so the controls keep their background; the menu color is
        // applied in any case.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(menuColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maximumAgeInMillis maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maximumAgeInMillis) {
        // Results arrive as the broadcasts PlaylistManagerReceiver listens for; on
        // PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.LOAD", null, this, Audio289636_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289636_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMillis);
        startService(intent);
    }

    /**
     * The receiver for updates from the playlist management service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no playlist or its playlist matches
                // the current audioPlaylist; a null service gives false. It has to be computed
                // before audioPlaylist is replaced below.
                boolean isSamePlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(audioPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static holder, takes the stored modes and
                // is synced with the service so its current index follows the playing track.
                Playlist intentPlaylist = Audio289636_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    audioPlaylist = intentPlaylist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(audioPlaylist);

                    updateList();
                    refreshModes();
                    // A loaded list is written back to its file at once; an expanded one isn't
                    // saved here because expandPlaylist asks the manager to save after expanding.
                    savePlaylistFile();
                    if (isSamePlaying) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If this list is active but paused, blinking is stopped so the time stays
                    // steady.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(audioPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio289636_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    audioPlaylist = intentPlaylist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(audioPlaylist);

                    updateList();
                    refreshModes();
                    if (isSamePlaying) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even if no playlist came back.
                stopRefreshAnimation();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus; only ERROR_EXPANDING ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the playlist from the manager with the playlist of the service. If the service plays another
     * playlist with the same tracks, the current index of the new playlist is set to the item the service is playing.
     */
    private void syncPlaylist(Playlist playlist) {
        // When the service list equals audioPlaylist only the playback state is copied; a service
        // list that doesn't match the new one ends the method without touching the service;
        // otherwise the service's current item is located in the new list and made current there.
        // With no service playlist the new list is handed over as it is.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist.equals(audioPlaylist) == false) {
                    if (servicePlaylist.matches(playlist) == false) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is searched for by item and then by
                    // URI. For example, a track at index 3 of the old list and at 5 of the new one
                    // makes 5 the new current index; if it isn't found the index stays unchanged.
                    if (currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                        // Find the item of the audio service in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = playlist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so its rows show the right
                // status.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The receiver for updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's list, so
         * another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra must be the name of a PlaybackState constant, otherwise
                    // valueOf throws.
                    handleStateChanged(AudioService.PlaybackState.valueOf(stateName));

                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is applied only once the bar has been looked up, since onStop
                    // clears the reference.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while the service is stopped, a non-empty text
                    // is blanked unless no_track is already shown, matching what
                    // handleStateChanged does for Stopped.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setStatusText(nowPlaying);

                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * The receiver for updates from the "Set as Ringtone" service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The receiver for updates from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The background task that checks the cache state of the items in the playlist and refreshes the list view when done.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads on its background thread.
         */
        Audio289636 activity;

        /**
         * Updates the cache state of the items in the playlist and returns true if the list needs to be redrawn.
         *
         * @param p Not used
         * @return true if the cache items were updated and the list needs to be redrawn
         */
        @Override
        protected final Object doInBackground(Object[] p) {
            boolean changed = false;
            if (activity.audioPlaylist != null && activity.cacheService != null) {
                // These network flags decide whether downloaded files may stay and whether queued
                // items are fetched automatically.
                boolean keepLocalFiles = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaybackActive = activity.audioPlaylist.matches(activity.audioService.getPlaylist());
                    // When this list isn't the service's, AudioItem.empty() is the item compared
                    // against, so no row counts as current.
                    AudioItem item = isPlaybackActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.audioPlaylist.size();
                    for (int position = 0; position < size; position++) {
                        // Cancellation is checked before each item so a cancelled task stops
                        // early.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.audioPlaylist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(item);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded mark is dropped when local copies aren't allowed or
                                // the cached file no longer exists.
                                if (cacheItem.downloaded && (!keepLocalFiles || !activity.isCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only if automatic downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // other items still marked playing or streaming are reset to
                                // STOPPED unless they are the service's current track.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaybackActive || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED to match the
                            // service; a stopped service leaves its state unchanged.
                            if (isPlaybackActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked.
                    int size = activity.audioPlaylist.size();
                    for (int position = 0; position < size; position++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.audioPlaylist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && (!keepLocalFiles || !activity.isCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.audioPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The Boolean result tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the list if the cache state changed.
         * @param o The result of the task execution
         */
        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            boolean changed = ((Boolean)o).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the refresh animation on the menu item if it has been added. If the menu item has not been added,
     * sets a flag so that the animation starts once the menu has been created.
     */
    private void startRefreshAnimation() {
        // The refresh item is expanded to show the animation; without the item yet, refreshPending
        // makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops the refresh animation on the menu item if it has been added, and clears the pending flag.
     */
    private void stopRefreshAnimation() {
        // Clears refreshPending so a menu created later won't start an animation that is no longer
        // wanted.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it afterwards.
     */
    private void expandPlaylist() {
        // A playlist carrying only the path, source, modes and class name is placed in the
        // manager's static holder, the intent carries the ids of the four track resource arrays,
        // and SAVE_AFTER_EXPANDING asks for the file to be written. The animation runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289636_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289636/playlist_772900_703316_289636";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio289636_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289636_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289636_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289636_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289636_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289636_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets or updates the list adapter, restores the list position, and starts playback if requested.
     */
    private void updateList() {
        // The adapter is created once and afterwards only given the new playlist; the scroll
        // position stored by savePosition under "listIndex" is restored, defaulting to 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, audioPlaylist, R.layout.audio_list_row_audio289636));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioPlaylist);
                }
            }
            // Retrieve the index of the list view.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // An automatic start plays the first track only if the service is stopped, or paused
            // on another list, and the flag is cleared afterwards.
            if (refreshOnStart && audioPlaylist != null && audioService != null) {
                boolean isSamePlaying = (audioPlaylist.matches(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaying)) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Returns true if the HTML differs from the HTML that most recently failed to contain metadata.
     * @param html the HTML to compare to the last bad HTML
     * @return true if the HTML is not null and differs from the last bad HTML
     */
    private boolean isNewHtml(String html) {
        // Null never counts as new, so a null URI starts no metadata fetch.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Returns true if the cached file for the specified URI exists.
     * @param uriString the URI of the item to check
     * @return true if the cached file exists
     */
    private boolean isCachedFile(String uriString) {
        boolean hasFile = false;
        // Looks for the file at the cache service's path for the URI; with no cache service or an
        // empty URI the answer is false.
        if (cacheService != null && uriString != null && uriString.length() > 0) {
            hasFile = (new File(cacheService.getFilePath(uriString))).exists();
        }
        return hasFile;
    }

    /**
     * Saves the current list position and the state of the playlist in preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (audioPlaylist != null) {
                        editor.putString("playerState", audioPlaylist.playbackState.name());
                        editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a short Toast message, reusing the same Toast.
     * @param string the text message to show on the Toast
     */
    private void showToast(String string) {
        // One Toast is reused, so quick toggles replace the shown text instead of queueing several
        // toasts; null or empty text shows nothing.
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }
}
