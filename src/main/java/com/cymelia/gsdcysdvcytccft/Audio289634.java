/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and sends all playback to AudioService. Commands go out as intents started on the
 * bound service's class. State comes back through broadcasts that AudioServiceReceiver applies to
 * the seek bar, title and buttons. A playlist that can expand is loaded, expanded and saved by
 * Audio289634_PlaylistManager, and PlaylistManagerReceiver installs each result and hands it to
 * the service. onStart binds both services and registers the receivers, and onStop undoes all of
 * it, so every call that touches a service checks for null first. Shuffle and repeat modes live in
 * shared preferences, the track-info dialog is filled by background tasks, and setting a track as
 * a system sound passes through a write-settings check and a storage-permission check.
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

/**
 * The activity is registered as the adapter's click listener, the adapter's context-menu listener
 * and the click listener for every control button. Rows and buttons therefore all report to this
 * one object, which keeps the local playlist and the service's playlist in step.
 */
public class Audio289634 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    // Location for preference setting.
    private static final String PREFS_LOCATION = "com.cymelia.gsdcysdvcytccft.AudioActivity";

    // Preference keys for the shuffle and repeat modes.
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Both modes are stored as enum constant names, such as "SHUFFLE" or "ONE_TRACK", and parsed
     * back with valueOf in getShuffleMode and getRepeatMode. valueOf throws on a name it does not
     * know, so a stored value has to stay a valid constant name.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Request codes used to request permissions.
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * These codes are used three ways: as the pendingType value, as the requestCode passed to
     * requestPermissions, and as the case labels in onRequestPermissionsResult.
     * requestSoundPermission switches on the literals 1, 2 and 3, so the numbers must match those
     * literals.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    // Filename for audio playlist.
    private static final String PLAYLIST_FILENAME = "Audio289634_playlist.json";

    // Maximum age of a saved playlist before it is expanded again (one day).
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    // Activity ID for analytics.
    private static final String ACTIVITY_ID = "Audio";

    // Base ID for analytics events.
    private static final String EVENT_ID = ACTIVITY_ID.toLowerCase() + "_event";

    // Preferences used to save current list index.
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    /**
     * savePosition writes all three keys to the activity's private preferences, and refreshList
     * reads listIndex back to restore the scroll position.
     */
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String FIRST_TRACK_PREFERENCE = "currentTrack";

    // Dialog ids for showing file information and getting file information.
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * These ids use the managed showDialog/removeDialog mechanism. onCreateDialog builds a dialog
     * once per id, and onPrepareDialog runs before every show. For the progress dialog,
     * onPrepareDialog is where the lookup task is chosen and started.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Saved instance state bundle keys.
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keeps lastBadHtml across recreation, so a stream whose metadata fetch already failed is not
     * fetched again after a rotation.
     */
    private static final String BUNDLE_LAST_BAD_URL = "LastBad7Html";
    /**
     * Holds the item whose info was being fetched. If it is present on restore, onCreate treats
     * the info dialog as open and loads the saved playlist with a maximum age of 0 instead of one
     * day.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the info dialog's ScrollView. It is written only while the dialog is
     * showing and is read back with a default of 0.
     */
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * The two refresh flags and the expandable flag are restored, so the refresh action and its
     * spinner come back in the state they had before recreation.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;

    // Helper used to check whether the parent activity can be reached.
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // Background color of the music controls.
    private int swatchColor;

    // Text currently shown as the track title.
    private String statusText;

    // AudioService instance.
    private AudioService audioService;

    // For receiving broadcasts from the audio service.
    private AudioServiceReceiver audioReceiver;

    // Flag which indicates if audio cache service is bound.
    private boolean cacheBound;

    // AudioCacheService instance.
    private AudioCacheService cacheService;

    // For receiving broadcasts from SetRingtoneService.
    private SetRingtoneReceiver ringtoneReceiver;

    // For receiving broadcasts from audio playlist manager service
    private PlaylistManagerReceiver playlistReceiver;

    // Used to check cache status of tracks.
    private CacheCheckTask cacheTask;

    // Track info.
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it with a posted scrollTo. Every path that stores new track info
     * sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows. A null or empty value hides that section's
     * heading, divider and text. storeTrackInfo, TrackInfoCallback or the restored bundle fill
     * them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to pick
     * the lookup task. It is cleared when results arrive, when the progress dialog is canceled, or
     * in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup is kept so that canceling the progress dialog or destroying the activity
     * can cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write made from any thread is seen by the next needsMetadata check.
     */
    volatile String lastBadHtml;

    // True when the playlist is an auto expandable playlist.
    private boolean playlistExpandable;

    // True if the first track should be played once the playlist is shown.
    private boolean needsRefresh;

    // True if object is currently being retained.
    private boolean retained;

    // List of tracks.
    protected RecyclerView recyclerView;

    // Layout manager.
    protected LinearLayoutManager layoutManager;

    // Refresh action. Used to start/stop refresh indicator.
    private MenuItem refreshItem;

    // True if refresh indicator should be started when item created.
    private boolean startProgressWhenReady;

    // True if need to show refresh action item.
    private boolean refreshActionPending;

    // True when showing a track info
    boolean showingTrackInfo;

    // The current playlist.
    private Playlist playlist;

    // Cache service session
    private CacheLoader cacheSession;

    // Seekbar for playback position.
    private SeekBar seekBar;

    // TextView for current time.
    private TextView currentTimeView;

    // TextView for total time.
    private TextView totalTimeView;

    // TextView for track title.
    private TextView titleView;

    // Play and pause buttons.
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily here and again in updatePlayButtons. Exactly one of them
     * is visible at a time, chosen by whether this playlist is the one playing.
     */
    private ImageButton pauseButton;

    // Default value passed to AppNameHelper for the share text.
    int appNameResId = -1;

    // Fields for handling selected audio items.
    private int pendingType = -1;
    /**
     * A value of -1 in either field means no sound request is pending. onActivityResult resumes
     * the flow only when both are set, and the cancel and negative dialog paths reset both.
     */
    private int pendingPosition = -1;

    // The selected player type (streaming or local).
    private PlayerType playerType = PlayerType.STREAM;

    // Toast used to display messages.
    private Toast toast = null;

    // Color used in media controls
    private int accentColor = 0xdfffffff;
    /**
     * Both start as a partly transparent white and are replaced in applyTheme. inactiveColor tints
     * the shuffle and repeat indicators when their mode is off, and accentColor tints them when it
     * is on.
     */
    private int inactiveColor = 0xdfffffff;

    // Flag which indicates if audio service is bound.
    private boolean serviceBound = false;

    // If initial bind is to service.
    private boolean serviceBinding = false;

    // Options available in the context menu and the options menu.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled controls the toolbar share action in onCreateOptionsMenu.
     * shareMenuEnabled controls the per-track share entry in the context menu.
     */
    private boolean shareActionEnabled = true;

    // Used to blink the current time when service paused
    private boolean blinkOn = false;

    // Used to post updates to the UI thread.
    private final Handler handler = new Handler();

    // The rotation value of the current display.
    private int rotation = -1;

    // Connection to service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The service is taken from the binder's serviceRef. The two playlists are then
        // reconciled: an empty service playlist receives this one with autoplay off, and a service
        // playlist that matches replaces the local copy, so both sides share one object and one
        // current index.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // audioService must already be set at this point, because updateSeekBar enables the
            // bar only when this activity's playlist is the one the service holds.
            updateSeekBar();

            // A connection made while this playlist is paused in the service starts the blink
            // right away, because no Paused broadcast will arrive to do it.
            if (isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink the current time.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist in the service, or an empty one, means nothing else is playing, so
                // this list is installed without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A service playlist that does not match is left alone, so another screen's
                    // playback keeps running and this screen's controls stay inactive.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the shared object so that rows reflect the
                        // current index and playback state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh starts the first track now that the service is available. The
                // flag is then cleared so a later reconnect does not restart playback.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Modes come from preferences, so the indicators show the saved choice even if the
            // service's playlist holds a different one.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // here that checks only for null can still reach the old instance.
            serviceBound = false;
        }
    };

    // Connection to cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called on every bind from onStart. The cache service is pointed at this activity's
            // fixed cache file before any download or status call uses it.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            String cacheFileName = "Audio289634_cache.dat";
            cacheService.setCurrentCacheFile(cacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheSession is dropped together with the binding. cacheService keeps its reference,
            // so cache calls that check only for null may still use it.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the visibility, so the time is visible on one tick and
                    // hidden on the next. The tick interval belongs to BlinkTimer.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    // Used to periodically update seek bar and time when playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable can outlive the binding. Without a service there is nothing to read, so
            // it stops and does not repost.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no usable position. The bar is set to -1
                // and the label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);  // no track has been loaded, or error loading track.
                    setCurrentTime("0:00");
                }

                // It reposts itself once a second only while the service reports playing, so it
                // stops on its own after a pause or stop. Only updateSeekBar and this runnable
                // post it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //**********************************************************************************************
    // Public methods.
    //**********************************************************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_ID;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this screen's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Called when a track in the list is clicked.
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices are ignored. A valid row both starts playback through playTrack and
        // moves the playlist's current index to that row.
        if (itemIndex >= 0) {
            // Start playing the track.
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Show the context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id encodes the action and the item id carries the track index, and
        // onContextItemSelected decodes both. Example: choosing the ringtone entry on row 3 adds
        // item (group 1, id 3), which later leads to requestSoundPermission or
        // requestWriteSettings with index 3.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info needs a real item, so the entry is added only when getItem returned
                // one. Without an item the generic menu title is used.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. isPhoneCapable treats a missing
            // TelephonyManager as capable.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Called when returning from the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses to open the system write-settings
        // screen. The permission is checked again with canWriteSettings rather than by reading
        // resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access now granted, the stored request moves on to the
                // storage-permission step, using the same type and row.
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSoundPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Navigate back to the activity that launched Audio289634
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when the user clicks a button.
    @Override
    public void onClick(View button) {
        if (button != null) {
            // Handle user clicks based on target.
            int target = button.getId();
            // The local playlist is always handed to the service before play, and the playlist's
            // current index is played, or 0 when there is no playlist. If the service is not bound
            // yet, the click does nothing.
            if (target == R.id.play) {
                if (audioService != null) {
                    // Start audio playback service to handle playback
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The action string comes from the service and the intent targets its class,
                    // so startService delivers the command to the bound instance and also keeps
                    // the service running after unbinding.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (target == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (target == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (target == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves, and the rows are redrawn
                // with no playback started.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (target == R.id.next) {
                // Same as previous: the service handles next when this playlist is active.
                // Otherwise the playlist advances locally with the MANUAL reason and only the rows
                // are redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (target == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL is
                // treated as on and switches to SEQUENTIAL. The toast text is passed along.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (target == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its
                // own toast through setRepeatMode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    // Called when an option is selected in the context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the track index stored by onCreateItemContextMenu. An id of -1 skips the
        // switch and the selection goes straight to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            // Groups 1 to 4 and 6 match the entries added in onCreateItemContextMenu. Groups 11 to
            // 19 are handled here as well, and any other group falls through to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs both system write-settings access and storage
                        // permission. When write access is missing, the explanation dialog runs
                        // first and onActivityResult then continues to requestSoundPermission.
                        if (canWriteSettings()) {
                            requestSoundPermission(RINGTONE_REQUEST_CODE, itemIndex);
                        }
                        else {
                            requestWriteSettings(RINGTONE_REQUEST_CODE, itemIndex);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(NOTIFICATION_REQUEST_CODE, itemIndex);
                        }
                        else {
                            requestWriteSettings(NOTIFICATION_REQUEST_CODE, itemIndex);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(ALARM_REQUEST_CODE, itemIndex);
                        }
                        else {
                            requestWriteSettings(ALARM_REQUEST_CODE, itemIndex);
                        }
                    }
                    break;
                case 4:
                    // Share the track.
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String itemText = describeItem(audioItem);
                                // If describeItem yields an empty string, the share text falls
                                // back to the listening_to text built from the app name.
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Only the item is recorded here. Showing the progress dialog triggers
                            // onPrepareDialog, which chooses and starts the lookup task for this
                            // item.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Live streams and items that cannot be downloaded are skipped. With the
                        // cache service bound, the download starts directly; otherwise a DOWNLOAD
                        // intent starts the service with AUTOPLAY set to true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Same checks as download-and-play, but the intent path sets AUTOPLAY to
                        // false, so the track is only cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Canceling a download needs the bound cache service. No intent path exists
                    // here, so an unbound service means nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups play the chosen row exactly as a tap on that row does.
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the track if it is the current one.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // Pausing applies only when this playlist is the service's and the row is
                        // its current track. For any other row the selection is still reported as
                        // handled.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Rewind the track.
                    if (audioService != null && playlist != null) {
                        boolean playlistUpdated;
                        // The current track of the active playlist is seeked to 0 and its cached
                        // progress cleared. Any other row has only its cached progress reset,
                        // which requires the cache service. The rows are redrawn only if one of
                        // these happened.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            playlistUpdated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            playlistUpdated = true;
                        }
                        else {
                            playlistUpdated = false;
                        }
                        if (playlistUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes the item directly. Otherwise a
                                // DELETE intent starts the service with the item's URI.
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its checks meant nothing was done.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio289634_activity_title);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Inflate the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                // Simply remove it from visibility
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup view for use with linear layout manager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);  // set for performance since changes in content do not change the layout size of the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is resolved once and is later used for share texts when a track
        // gives no description.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean showInfo;
        // Restores track-info and refresh state. Any saved status text is shown through
        // setTrackTitle so the title bar matches it before any service broadcast arrives.
        if (savedState != null) {
            boolean showingInfo = showingTrackInfo = savedState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(BUNDLE_LAST_BAD_URL);
            pendingItem = (AudioItem) savedState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A pending lookup counts as showing info, which changes the playlist age used just
            // below.
            showInfo = pendingItem != null ? true : showingInfo;
            trackInfoTitle = savedState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionPending = savedState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            showInfo = false;
        }
        needsRefresh = false;

        // There are three paths. If the manager is idle and the playlist can expand, a saved copy
        // is loaded asynchronously and the list fills when PLAYLIST_LOADED arrives. If the manager
        // is idle and the playlist cannot expand, it is built synchronously from the resource
        // arrays. If the manager is busy, only the refresh state is restored and its broadcast is
        // awaited.
        if (!Audio289634_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289634_track_types, R.array.Audio289634_track_files);
            if (playlistExpandable) {
                // Mark refresh action pending so the refresh indicator will be show and refresh button should be shown.
                this.refreshActionPending = true;

                // Load previous version of playlist using playlist manager.
                long maxAge = !showingTrackInfo && !showInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // The static playlist is built from four parallel resource arrays (files, titles,
                // descriptions, types) and takes its modes from preferences, so the list can be
                // shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio289634/playlist_772900_703316_289634";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
                        R.array.Audio289634_track_files, R.array.Audio289634_track_titles,
                        R.array.Audio289634_track_descriptions, R.array.Audio289634_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = this.getClass().getName();
                playlist = tracksExpander.build();

                refreshList();
            }
        }
        else {
            // Without saved state the expandable flag is computed again from the resources. With
            // saved state, the restored value is kept.
            if (savedState == null) {
                refreshActionPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio289634_track_types, R.array.Audio289634_track_files);
            }
            // Only an expansion in progress starts the spinner. A load in progress does not, even
            // though it also stops onCreate from starting work.
            if (Audio289634_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set volume control stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places the ad view into the content ad layout, if the layout has one.
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Update color.
        applyTheme(-1);
    }

    // Called when a dialog is being created.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    // Called when dialog OK button is clicked.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not counted as open when state is saved later.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    // Called when dialog is canceled.
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Canceling matters only while a task is running. The task is
                                // canceled, the item dropped and the managed dialog removed, so
                                // the next request builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Called to create the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its own icon when enabled. Otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh indicator if loading or expanding playlist  or need refresh action.
        if (refreshActionPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer, cancels any info lookup and drops the service reference.
        // Unbinding already happened in onStop.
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

    // Called when an options menu selection has been made.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because refreshList scrolls back to it once
                // the expanded playlist replaces the current one.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The repeat entries count as handled only when a playlist exists. Without one they
            // reach the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                // The service's now-playing text comes first, followed by the URI when the item is
                // remote. Otherwise the local current item is described, and if both give nothing
                // the app name is used. Example: now playing "Song A" on a remote item gives
                // listening_to("Song A"), a space, then its URI.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives these
            // selections after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop counts as handled even without a bound service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Triggered if activity is paused
    @Override
    protected void onPause() {
        // Saves the scroll position, playback state and current index every time the activity
        // leaves the foreground. retained is cleared because a configuration change sets it again
        // later.
        super.onPause();

        // Save current list position.
        savePosition();
        retained = false;
    }

    // Called before a dialog is shown.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            // Runs on every show, so the fields are refilled from the trackInfo strings each time,
            // including after recreation.
            if (showingTrackInfo && trackInfoView != null) {
                // Set title.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the no-title text rather than hidden, so the
                    // title section is always visible.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Set artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream-info and description sections share one rule: an
                // empty value hides the heading, divider and text, and any other value shows all
                // three.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                else {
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
                }

                // Set album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                else {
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
                }

                // Set year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                else {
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
                }

                // Set shoutcast info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                else {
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
                }

                // Set description.
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is shown.
                        // It is posted so that it runs after the dialog lays out its new content.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The field is copied to a local so the error runnable posted below still has the item
            // after the field is cleared.
            AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // Streams whose earlier fetch failed skip the network and go straight to the
                    // dialog with empty metadata.
                    if (needsMetadata(pendingItem.uri)) {
                        // Retrieve metadata for item.
                        this.pendingItem = pendingItem;
                        MetadataCallback callback = new MetadataCallback(this, pendingItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        // The task reports back through MetadataCallback, which either shows the
                        // info or records the failure in lastBadHtml.
                        metadataTask.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Retrieve information about the track.
                            String fileName = pendingItem.uri;
                            // Builds the asset path from the playlist folder. Folder "music" with
                            // uri "a.mp3" gives "music/a.mp3", and a null or empty folder gives
                            // "a.mp3".
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            String path = assetsFolder != null && !"".equals(assetsFolder) ?
                                    assetsFolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // An asset that will not open still gets an info dialog. The item's
                            // own title and description are shown with empty metadata, and the
                            // work is posted so this prepare call finishes first.
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.pendingItem = null;
                            final AudioItem errorItem = pendingItem;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                storeTrackInfo(errorItem, TrackMetadata.empty());
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_SHOWING_TRACK_INFO);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        // Items that are neither streams nor assets are read from their URI by
                        // FileInfoTask, using the same callback as assets.
                        FileInfoTask urlInfoTask = new FileInfoTask(callback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item to look up, for example after a restore without one, the progress
                // dialog removes itself on the next pass of the message loop.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                );
            }
        }
    }

    // Called after the options menu is created.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the items for the current repeat mode and shuffle mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // Marks the submenu entry that matches the stored shuffle mode. SEQUENTIAL selects
                // off, and any other mode selects on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId;
                // Unknown repeat values check the off entry, matching the OFF fallback used
                // elsewhere.
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Since request code is fixed, the request code is used to specify parameter.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the sound type, and the row comes from pendingPosition, which
        // requestSoundPermission stored before asking.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending values
        pendingType = -1;
        // The pending fields are reset after every result, including denial and codes this
        // activity did not request.
        pendingPosition = -1;
    }

    // Called after activity is stopped and gets restarted.
    @Override
    protected void onRestart() {
        // Only expandable playlists react here. The manager's status decides: EXPANDED starts a
        // fresh expansion, SAVED reloads the saved copy if it is at most a day old, and other
        // statuses do nothing.
        super.onRestart();

        // Reload or expand an auto expandable playlist.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289634_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    // Restores previous activity state after temporary shutdown.
    // Called after onStart but before onResume.
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    // Called when resuming the activity.
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Called when the activity is being retained across a configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause sets it
        // back to false.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called to save the state of the activity before onStop is called.
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // pendingItem is written only when present, so onCreate reads null otherwise and does not
        // restart a lookup.
        if (pendingItem != null) {
            savedState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        savedState.putString(BUNDLE_LAST_BAD_URL, lastBadHtml);
        savedState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise the bundle
        // holds no offset and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save current scroll position.
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                savedState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshActionPending);
        savedState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    // Called when activity is started.
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding prevents a second bind between bindService and onServiceConnected.
        // playTrack sets it too when it binds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind audio service.
            Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, independent of the
        // audio service flags.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register audio service receiver.
        if (audioReceiver == null) {
            // Register for intents from audio service.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone service receiver.
        if (ringtoneReceiver == null) {
            // Register for intents from ringtone service.
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager service receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update seekbar.
        updateSeekBar();
    }

    // Called after activity has been stopped.
    @Override
    protected void onStop() {
        super.onStop();

        // For auto expandable lists, save the playlist when its no longer needed.
        if (playlistExpandable && !Audio289634_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so they are looked up again. A null titleView also makes
        // updateSeekBar refresh the title from the service.
        titleView = null;
        seekBar = null;

        // Stop progress indicator if not already stopped.
        stopRefreshing();
    }

    // Called by parent activity when swatch is ready
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch of -1 means no color was chosen, so the controls keep their background.
        // applyTheme still runs with the body text color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // Update bottom of UI with swatch color.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(bodyTextColor);
    }

    //**********************************************************************************************
    // Protected methods.
    //**********************************************************************************************

    // Called when the user attempts to leave the app.
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //**********************************************************************************************
    // Private methods.
    //**********************************************************************************************

    // Build the "listening to" text for a track.
    private String describeItem(AudioItem track) {
        // Builds title (album, artist, genre) using only the parts present, then adds the URI for
        // remote items; with no title, the URI alone is used. Example: title "Song", album "LP",
        // genre "Jazz" gives "Song (LP, Jazz)". The text is always wrapped in listening_to.
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String genre = track.genre;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasAlbum || hasArtist || hasGenre) {
                    // Append album, artist and genre to title.
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                nowPlayingText = title;

                // Also append the track's URL.
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            }
            else {
                // Use the track's URL if there is no title.
                String server = track.uri;
                if (server != null && server.length() > 0) {
                    nowPlayingText = track.uri;
                }
                else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Returns true if capable of working with phones.
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable. Only a device that reports PHONE_TYPE_NONE
        // is treated as unable to take ringtones.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Request permission to write settings (required to write sound settings).
    private void requestWriteSettings(final int type, int position) {
        // Get parameters for later if needed.
        pendingType = type;
        // The request is stored before the dialog so onActivityResult can resume it after the
        // system settings screen returns.
        pendingPosition = position;

        // Show dialog explaining requirement for permission to write settings.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE :
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE :
                                // Start request process
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen at this app's own
                                // entry. The result returns to onActivityResult under code 50.
                                requestIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            default :
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener = new
                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

        // The same click listener serves both buttons. The which argument tells positive from
        // negative.
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    // Returns true if can write settings.
    private boolean canWriteSettings() {
        // Before Android M (API 23) this permission is granted at install time, so only newer
        // versions need the runtime check.
        boolean canWriteSettings = true; // assume permission is granted if version is below marsh mallow (SDK 23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Request permission to save sound to external storage.
    private void requestSoundPermission(int type, int position) {
        // Get parameters for later if needed.
        pendingType = type;
        // The request is stored again, because the permission callback receives only the request
        // code and reads the row from pendingPosition.
        pendingPosition = position;

        // Alert user of requirement and request permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission
                (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permissions have not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog explaining requirement for permission to write sound to external storage.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // Start request process
                                        ActivityCompat.requestPermissions(Audio289634.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default :
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else {
                // Permission hasn't been granted, but a dialog explaining the requirement is no longer
                // needed, at least until permission is revoked. Just go ahead and request the permission.
                ActivityCompat.requestPermissions(this, new
                        String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Already have permission so go ahead and handle the request.
            switch (type) {
                // The literal cases match RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE and
                // ALARM_REQUEST_CODE. Any other type sets nothing.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending values
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // Show confirmation dialog.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, and dismissing the dialog goes to the cancel
        // listener, so every way out is handled by the caller's two listeners.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Apply color theme.
    private void applyTheme(int bodyTextColor) {
        // Get the accent color.
        if (bodyTextColor == -1) {
            // A bodyTextColor of -1 means the color is taken from the toolbar theme attribute. If
            // that attribute cannot be resolved, the previous accent color stays.
            int textID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textID != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textID));
            }
        }
        else {
            accentColor = bodyTextColor;
        }

        // The inactive color starts equal to the accent, and the theme then derives a dimmer
        // variant from the accent when it can.
        inactiveColor = accentColor;
        int textID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (textID != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textID), accentColor);
        }

        // Set the accent color.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        // Playback buttons and time texts always use the accent color. The shuffle and repeat
        // indicators start inactive until their update methods choose a tint.
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatindicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatindicator != null) {
            repeatindicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    // Return true if the current playlist is the active playlist.
    private boolean isCurrentPlaylistActive() {
        // Used throughout as the gate for service-driven UI: the service exists and holds a
        // playlist matching this one. Example: a second audio screen's playlist makes this return
        // false, so its broadcasts are ignored here.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Returns true if the cached file for the given key exists.
    private boolean isCachedFileAvailable(String key) {
        // Requires a bound cache service and a non-empty key. The check is whether the file exists
        // at the path the service reports for that key.
        return cacheService != null && key != null && key.length() > 0 &&
                new File(cacheService.getFilePath(key)).exists();
    }

    // Set the current position in the TextView.
    private void setCurrentTime(String timeExpression) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            // Set current time.
            currentTimeView.setText(timeExpression);
        }
    }

    // Get analytics event name.
    private static String getEventName() {
        // ACTIVITY_ID lower-cased plus "_event" gives "audio_event".
        return EVENT_ID;
    }

    // Start blinking the current time.
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stop blinking the current time and leave it visible.
    private void stopBlinking() {
        // The view is forced visible after stopping, so a stop during the hidden phase does not
        // leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Reset seek bar and current time.
    private void resetSeekBar() {
        // The seek bar is looked up only when the field is null, so after onStop clears it the
        // next reset finds it again.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    //**********************************************************************************************
    // BroadcastReceiver classes.
    //**********************************************************************************************

    // Receiver for messages from audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for current playlist
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // rejects any other value.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the incoming title and the pause button and resets the
                    // position to 0:00 before any time is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the duration and position and restarts
                        // progressUpdater, which had stopped reposting while not playing.
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the time blinks and the play button is shown.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so playing and paused markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Real text that arrives while the service
                // is stopped and a real title is already shown becomes blank, so the title stays
                // cleared after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver for messages from ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for messages from audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }

    // Receiver for messages from audio playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another playlist.
                boolean playNow = audioService == null ?
                        false : audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);

                // Remember current modes since these may not have been transferred to the saved playlist yet
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve playlist from manager.
                Playlist managerPlaylist = Audio289634_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and the service untouched.
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded copy is saved again so the stored file carries the modes just
                    // applied.
                    savePlaylist();

                    // setPlaylist may already have installed this playlist. Setting it again makes
                    // sure a service with no playlist receives it.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A playlist that is paused in the service starts blinking here, just as on
                    // service connect.
                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the current time.
                        startBlinking();
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the current playlist.
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another playlist.
                boolean playNow = audioService == null ?
                        false : audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);

                // Remember current modes since these may have been changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are kept across expansion the same way as for a load. Unlike a load,
                // the playlist is not saved here, because the expand intent asks the manager to
                // save.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve playlist from manager.
                Playlist managerPlaylist = Audio289634_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The new list is handed to the service only under the same condition as for a
                    // load. The spinner stops whether or not a playlist came back.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh indicator.
                stopRefreshing();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand a playlist to the audio service, keeping the track that is currently playing/paused.
    private void setPlaylist(Playlist playlist) {
        // Installs a playlist in the service while keeping its current track. Without a bound
        // service, or with a null playlist, nothing happens.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this activity's own playlist object, there is no
                // index to carry over.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playlist with different contents belongs to another screen and is
                    // left alone.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Only set to currently playing/paused track if its not already playing/paused.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or does not point at the item actually
                    // playing, that item is found in the new list, first with indexOf and then by
                    // URI. Example: the service plays URI X, which is at index 2 of the new list,
                    // so the new list's current index becomes 2.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = playlist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the playlist, so rows and
                // savePosition see it.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // Backup playlist when auto expanding playlist.
    private void savePlaylist() {
        // Start Audio289634_PlaylistManager service to save playlist.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.action.SAVE", null,
                this, Audio289634_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent, so it must be set before startService.
        Audio289634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Asynchronously load a saved playlist.
    private void loadPlaylist(long maxAgeMs) {
        // Start playlist manager service to load playlist.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.action.LOAD", null,
                this, Audio289634_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager receives the age limit in milliseconds: one day from onRestart, and one day
        // or 0 from onCreate.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    // Expand the playlist using the playlist manager.
    private void expandPlaylist() {
        // Start playlist manager service to expand playlist.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio289634_PlaylistManager.class);
        // The expander holds only the path, source, modes and class name. The manager receives the
        // four resource array ids in the intent and expands from them.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio289634/playlist_772900_703316_289634";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();

        Audio289634_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289634_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289634_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289634_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289634_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    // Refresh playlist.
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and updated afterwards, so scroll state and
            // listeners survive a playlist swap.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio289634));
            }
            else {
                // Update adapter data set.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                // Because && binds tighter than ||, playback starts from track 0 when the service
                // is stopped, or when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    // Start playing current playlist from the first position.
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    // Play the track at the specified position in the selected list.
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the hand-off, so the playlist given to the service already
            // points at the chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so nothing plays until refreshList has attached
        // one and the service is bound.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
            startService(playIntent);
            // titleView is cleared so the next updateSeekBar sets the title from the service's
            // now-playing text.
            titleView = null;
            // If the service is not bound, it is bound with the play intent and updateSeekBar runs
            // on connect. Otherwise the bar is updated right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update seek bar.
                updateSeekBar();
            }
        }
    }

    // Backup current position in list and stream.
    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as row
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Write preference for list index.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE, listIndex);
                    if (playlist != null) {
                        // The playback state is stored by its enum name, so playlist.playbackState
                        // must not be null here.
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(FIRST_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Start or stop refreshing indicator.
    private void startRefreshing() {
        // Before the menu exists there is no item to expand, so the request is kept in
        // startProgressWhenReady and onCreateOptionsMenu starts the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Stopping always clears the deferred flag, even without a menu item, so a later menu
        // creation does not start a stale spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Show dialog box displaying info about the track.
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task fields are cleared right away. The dialog work is posted to the handler,
        // because this method is also reached from the metadata callback.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Get rid of getting info dialog (if present).
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // Store track information for later display.
                            storeTrackInfo(item, metadata);
                            trackInfoScrollY = 0;

                            // Display dialog with track info.
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOWING_TRACK_INFO);
                            needsMetadata(item.uri);
                        }
                    }
            );
        }
    }

    // Store track information for later display.
    private void storeTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by identity. Only a real metadata object adds the song
        // title and the stream status lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Station" and song "Song" give "Station", two line
                // separators, then "Song". An empty song title leaves just "Station".
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (any non-zero online counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank on this path, so onPrepareDialog hides those
        // sections for streams and failed asset reads.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Determine if metadata needs to be retrieved (i.e. it has not already failed before).
    private boolean needsMetadata(String html) {
        // A null URL never needs metadata. Otherwise only the last URL that failed is skipped.
        return html != null && !html.equals(lastBadHtml);
    }

    // Update tracks based on current state.
    final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because the background code reads the activity's playlist,
         * services and view through it.
         */
        Audio289634 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified;
            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded flag is cleared unless isCacheAllowed holds and the cached file
                // still exists. Queued items start downloading only when isDownloadAllowed holds.
                boolean removeUnused = NetworkState.isCacheAllowed();
                boolean startQueued = NetworkState.isDownloadAllowed();

                // Mark any items that are currently playing as streaming / playing / paused.
                if (activity.audioService != null) {
                    // Check to see if entire playlist is on.
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() stands in, so no row
                    // matches the playing item.
                    AudioItem audioItem = playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cache items for both playing and non-playing tracks.
                    int n = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isAudioItem = item.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(key)) {
                                // Cache item exists, so determine its new state and also if file has since been deleted.
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded && !(removeUnused && activity.isCachedFileAvailable(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (startQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isAudioItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The active current item gets STREAMING or PLAYING while playing and
                            // PAUSED while paused. In any other state its status is left as it
                            // was.
                            if (playlistActive && isAudioItem) {
                                // Set status for item since its selected.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only check to see if cached files have been deleted.
                    int n = activity.playlist.size();
                    modified = false;
                    // Without the audio service only the downloaded flags are checked, and no row
                    // is marked as playing.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).downloaded &&
                                    !(removeUnused && activity.isCachedFileAvailable(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // The rows are redrawn only if some cache state changed and the task was not canceled.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                // Update data in case current status for items has changed.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Receives stream metadata for a live stream.
    private class MetadataCallback implements MetadataTask.DownloadListener {
        Audio289634 activity;
        AudioItem pendingItem;

        MetadataCallback(Audio289634 activity, AudioItem pendingItem) {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void onError(String html, int code) {
            // A failed fetch stores the stream URL in lastBadHtml, so needsMetadata returns false
            // next time and the dialog opens with empty metadata without another request.
            // Remember the stream so its metadata isn't requested again.
            activity.lastBadHtml = pendingItem.uri;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            // Passes the fetched metadata on to showTrackInfo, which clears the task fields and
            // posts the dialog.
            activity.showTrackInfo(pendingItem, metadata);
        }
    }

    // Receives the tags read from an asset or a file.
    private class TrackInfoCallback implements com.cymelia.gsdcysdvcytccft.TrackInfoCallback {
        Audio289634 activity;
        AudioItem pendingItem;

        TrackInfoCallback(Audio289634 activity, AudioItem pendingItem) {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo audioTags) {
            // The task fields are cleared right away, and the dialog update is posted to the
            // activity's handler to run on its thread.
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Get rid of getting info dialog (if present).
                                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                // Store track information for later display.
                                String title = pendingItem.title;
                                String album = "";
                                String artist = "";
                                String year = "";
                                // With tags, their title replaces the item title, even when empty,
                                // in which case onPrepareDialog shows the no-title text. Without
                                // tags, the item title is kept and the other fields are blank.
                                if (audioTags != null) {
                                    title = audioTags.title;
                                    album = audioTags.album;
                                    artist = audioTags.artist;
                                    year = audioTags.year;
                                }
                                activity.trackInfoTitle = title;
                                activity.trackInfoAlbum = album;
                                activity.trackInfoArtist = artist;
                                activity.trackInfoYear = year;
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = pendingItem.description;
                                activity.trackInfoScrollY = 0;

                                // Display dialog with track info.
                                activity.showingTrackInfo = true;
                                activity.showDialog(DIALOG_SHOWING_TRACK_INFO);
                            }
                        }
                );
            }
        }
    }

    // Set the text shown as the track title.
    private void setTrackTitle(String statusText) {
        // The text is saved in statusText before the view is touched, so it reaches the instance
        // bundle even when no title view exists.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    // Set the total time for the file in the TextView.
    private void setTotalTime(String timeExpression) {
        // Looked up once and cached. Unlike titleView and seekBar, onStop does not clear it.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            // Set total time.
            totalTimeView.setText(timeExpression);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears the field and the layout
        // may hold a new view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while another playlist is active, the bar is disabled and
            // keeps its last values.
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and seek positions use
                    // the same units that TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the view is not cached yet,
                    // for example after onStop or playTrack cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");                        // no track has been loaded, or error loading track.
                    }

                    // The progress updater is started only while playing, and it stops reposting
                    // on its own once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean isFromUser) {
                                // Only changes made by the user seek, and only when this playlist
                                // is active. The time label follows the drag either way.
                                if (isFromUser && audioService != null) {
                                    // Only seek if the change comes from the user.
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(i);
                                    }
                                    setCurrentTime(TimeFormatter.format(i));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // The buttons follow the service's state, and updatePlayButtons shows play
                // whenever this playlist is not active.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Get shuffle mode.
        Playlist.ShuffleMode shuffleMode = null;
        // prefs.getString defaults to SEQUENTIAL, so a mode is always found when preferences
        // exist. The playlist and service fallbacks run only if getSharedPreferences returns null.
        SharedPreferences prefs = getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            // No preferences specified so get it from the playlist or current audio player.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode.
        Playlist.RepeatMode repeatMode = null;
        // Same pattern as for shuffle: the default OFF means the stored value wins whenever
        // preferences exist.
        SharedPreferences prefs = getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            // No preferences specified so get it from the playlist or current audio player.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Update shuffle indicator.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            // SHUFFLE keeps the current drawable and only changes the tint to the accent color.
            // SEQUENTIAL and unknown modes reset the icon and tint it inactive.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the shuffle mode and stores it as the default.
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // The local playlist is reordered at once when shuffle is turned on. Turning it off only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // No need to shuffle again if the service playlist has the same items as the playlist.
                boolean alreadyShuffled = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator.
        updateShuffleIndicator(mode);

        // Set default shuffle mode in preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
        // The mode is stored as the default for every later getShuffleMode call, so it also
        // governs playlists loaded or expanded afterwards.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show message.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    // Update repeat indicator.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            // ONE_TRACK uses its own icon. OFF and ALL_TRACKS share the plain repeat icon and are
            // told apart only by tint.
            switch (mode) {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the repeat mode and stores it as the default.
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // Set repeat mode in current service.
        if (audioService != null) {
            // The service gets the new mode first, so playback already in progress follows it. The
            // local playlist and preferences are updated after.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator.
        updateRepeatIndicator(mode);

        // Set default repeat mode in preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show message.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    // Show or hide play / pause buttons depending on player state.
    private void updatePlayButtons(boolean isPlaying) {
        // If current playlist isn't active, make sure play is shown and pause is hidden.
        if (!isPlaying || !isCurrentPlaylistActive()) {
            isPlaying = false;
        }

        // Get play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toast a status message, reusing a single toast.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single toast is reused, so quick repeated taps replace its text instead of
            // stacking messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Starts the ringtone service to set the selected track as a sound.
    private void setAsSound(int itemIndex, int type) {
        // External storage must be mounted first. Otherwise a toast names the sound type that
        // could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the audio item for which the sound is to be set.
                AudioItem audioItem;
                // Out-of-range rows are treated like a missing item and get the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds, and a ringtone needs telephony. In either
                    // case the user is told why.
                    if (audioItem.type.isLiveStream()) {
                        // Item is a live stream, so it can't be used.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone because phone is not capable.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set item as sound in a separate service since this may take awhile.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService, which works outside the activity.
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundName;
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value. setAsSound passes only these three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }
}
