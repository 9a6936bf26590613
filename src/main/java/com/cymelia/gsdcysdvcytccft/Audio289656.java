/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, shuffle and repeat requests to a bound AudioService, mostly as
 * action intents passed to startService. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers, and onStop undoes all of it, so the service fields can be
 * null at many points and nearly every use checks them first. Playback changes come back as
 * AudioServiceReceiver broadcasts that drive the seek bar, time labels, title and play/pause
 * buttons, while PlaylistManagerReceiver adopts playlists that Audio289656_PlaylistManager has
 * loaded or expanded. Shuffle and repeat modes are kept in shared preferences and copied into both
 * the local and the service playlist. Row context menus offer track info dialogs, sharing, cache
 * downloads, and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
 * Serves as the click listener for its own transport buttons and as both listener interfaces of
 * PlaylistAdapter, so adapter rows call back into onItemClick and onCreateItemContextMenu on this
 * instance.
 */
public class Audio289656 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * True while the track info dialog (id 2) should be on screen. It is saved with the instance
     * state so onPrepareDialog can refill the dialog after recreation, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets
     * it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, filled by setTrackInfo and carried across recreation in the
     * saved bundle. A null or empty value hides that row together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate looks it up once, and the
     * share fallbacks pass it to AppNameHelper.getAppName.
     */
    int appNameResId = -1;
    /**
     * Last toolbar swatch colour received, also used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it,
     * showTrackInfo and a cancel clear it, and it is parcelled into the saved state so a recreated
     * activity starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running background fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose last metadata fetch reported error code -1 or -3; isNewTrackInfo then opens
     * the dialog without fetching again. Being volatile, a write made on another thread becomes
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is restored after recreation and compared with the
     * no_track placeholder when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and playlist position that wait
     * on a permission; -1 in both means nothing is pending. Set by the two request methods and
     * cleared once the request is granted, refused or cancelled.
     */
    private int pendingRequest = -1;
    private int pendingIndex = - 1;

    /**
     * Builds the analytics event name from the lowercased type, so the result is always
     * "audio_event".
     */
    private static String getEventName()
    {
        return "Audio" .toLowerCase() + "_event";
    }

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader cacheSession;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Request to start the first track once both the playlist and the service are ready.
     * onServiceConnected and setupAdapter act on it and clear it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Whether the playlist comes from Audio289656_PlaylistManager instead of being built directly
     * from resource arrays. It chooses between loadPlaylist and the static builder in onCreate,
     * and gates the work in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh item should expand while the menu did not exist yet;
     * onCreateOptionsMenu expands it once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Tint for enabled controls. The mask only lowers the alpha of white, giving 0xDFFFFFFF, until
     * applyColors replaces it with the toolbar text colour.
     */
    private int activeColor = 0xFFFFFFFF & 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when off. It starts equal to the active tint, and applyColors
     * then derives a dimmed colour from the toolbar theme.
     */
    private int inactiveColor = 0xFFFFFFFF & 0xDFFFFFFF;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound is set once onServiceConnected runs, and serviceBinding marks a bindService
     * call still waiting for an answer. Together they keep onStart from binding twice and tell
     * onStop whether an unbind is due.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set and cleared by cacheConnection and reset in onStop after unbinding.
     */
    private boolean cacheBound;
    /**
     * Cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for which row context menu entries and toolbar share action are offered; all start
     * enabled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the blink runnable applies on its next tick; it flips each time.
     */
    private boolean blinkVisible;

    /**
     * One helper shared by all instances, created in the static initializer and used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, the UI
     * thread. Fetch callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A single reused toast, so a quick second mode change replaces the shown message instead of
     * queueing a new toast.
     */
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is available.
     */
    private int rotation = -1;

    static
    {
        activityHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * A metadata fetch is tried only for a non-null URI that differs from lastBadHtml. While
     * lastBadHtml is null every non-null URI passes.
     */
    private boolean isNewTrackInfo(String html)
    {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Receives the AudioService and reconciles it with this screen's playlist. Binding is
     * asynchronous, so anything that needs the service right after onStart happens here.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {

            // The service object is taken from the ServiceBinder's serviceRef; from here on the
            // other methods can reach it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A screen opened over paused playback of this playlist starts blinking the time label
            // at once, matching what the Paused state broadcast does.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks is given this playlist without autoplay. A service
                // already holding a matching list wins instead: the local field and the adapter
                // adopt the service's instance so both share one current index and state.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A start requested before the service was bound is carried out now, from the
                // first track.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes now that the service can be
            // consulted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {

            // Takes the cache service from the binder and selects this screen's cache file name
            // before any cache calls are made through it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289656_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The cache session is tied to the connection, so it is dropped with it.
            cacheSession = null;
        }
    };

    // toggles the current time label to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Alternates the label between visible and invisible on each tick. Stopping the timer
            // can leave it hidden, which is why the state handlers that stop it also force it
            // VISIBLE.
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
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It updates the bar and label, then
     * reposts itself through seekBar.postDelayed only while isPlaying() is still true, so the loop
     * ends by itself after a pause or stop. updateSeekBar starts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means no position is known; the bar is given -1, which it clamps to its
                    // minimum, and the label reads 0:00.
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio289656_activity_title);
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and the row position as the item id, which onContextItemSelected reads back. An
     * invalid position gets no entries; track info needs a non-null item, and the ringtone entry
     * also needs telephony per isPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public final String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected final boolean isParentReachable()
    {
        // Delegates to the shared ActivityHelper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected final boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsAccess. With access now granted and a request pending, the flow
        // moves on to the storage permission step; without it the pending request is dropped.
        // Other codes only reach the superclass.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingIndex != -1)
                {
                    requestStorageAccess(pendingRequest, pendingIndex);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final void onClick(View view)
    {
        // Dispatches by view id. Play, pause and stop go to the service only while it is bound;
        // previous and next ask the service when this playlist is the one it holds, and otherwise
        // only move the local current index and redraw the list.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist before the play intent, so the TRACK_INDEX
                    // extra indexes into it; without a local playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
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
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Anything other than SEQUENTIAL counts as on, so a click switches it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each click moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position and the group id selects the action. Each
        // recognised group reports handled even when its guards skip the work, so only unknown
        // groups, through default, and an id of -1 reach the superclass.
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) // position is -1 if the selection wasn't really a list item
        {
            Intent intent;
            Intent intentShare = null;
            AudioItem menuAudioItem;
            switch (item.getGroupId())
            {
                case 4:
                    // share
                    if (showShareOption)
                    {
                        if (playlist != null)
                        {
                            menuAudioItem = playlist.getItem(position);
                            if (menuAudioItem != null)
                            {
                                String text = "";
                                // The share text comes from describeItem, which adds the title,
                                // tags and, for remote items, the URI.
                                text = describeItem(menuAudioItem);

                                // When the item gives no description, a text built with
                                // AppNameHelper.getName for appNameResId is shared instead.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }
                                intentShare = new Intent(Intent.ACTION_SEND);
                                intentShare.setType("text/plain");
                                intentShare.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (intentShare != null)
                        {
                            startActivity(intentShare);
                        }
                    }
                    handled = true;
                    break;

                case 1:
                    // set as ringtone
                    if (showRingtoneOption)
                    {
                        // Changing system sounds needs write-settings access first. With it the
                        // flow goes straight to the storage permission step; without it the user
                        // is asked, and onActivityResult resumes with the saved type and position.
                        if (canWriteSettings())
                        {
                            requestStorageAccess(1, position);
                        }
                        else
                        {
                            requestWriteSettingsAccess(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    // set as notification sound
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAccess(2, position);
                        }
                        else
                        {
                            requestWriteSettingsAccess(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    // set as alarm sound
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAccess(3, position);
                        }
                        else
                        {
                            requestWriteSettingsAccess(3, position);
                        }
                    }
                    handled = true;
                    break;

                // Cancels a running download of the row's URI; it only works while the cache
                // service is bound.
                case 13:
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            menuAudioItem = playlist.getItem(position);
                            if (menuAudioItem != null)
                            {
                                cacheService.cancelDownload(menuAudioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    // download and play
                    if (playlist != null)
                    {
                        menuAudioItem = playlist.getItem(position);
                        // Only items that report isDownloadable and are not live streams are
                        // downloaded. A bound cache service is called directly; otherwise the same
                        // request goes out as a DOWNLOAD intent, so it also works before the bind
                        // completes.
                        if (menuAudioItem != null && menuAudioItem.isDownloadable() && ! menuAudioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // The third argument and the AUTOPLAY extra are true here and
                                // false for group 12; that is the only difference between the two.
                                cacheService.download(menuAudioItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", menuAudioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    // download only
                    if (playlist != null)
                    {
                        menuAudioItem = playlist.getItem(position);
                        if (menuAudioItem != null && menuAudioItem.isDownloadable() && ! menuAudioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(menuAudioItem.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", menuAudioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    // delete
                    if (playlist != null)
                    {
                        menuAudioItem = playlist.getItem(position);
                        if (menuAudioItem != null)
                        {
                            // Same choice as for downloads: a direct call while bound, otherwise a
                            // DELETE intent to the cache service.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(menuAudioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", menuAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    // track info
                    if (playlist != null)
                    {
                        menuAudioItem = playlist.getItem(position);
                        if (menuAudioItem != null)
                        {
                            // The item is remembered before showDialog(3), because onPrepareDialog
                            // reads it from this field to start the fetch.
                            trackInfoItem = menuAudioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // Groups 14 and 15 both start playback of the row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:
                    // pause
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist currentList = audioService.getPlaylist();
                            // Pausing acts only when the service holds a matching playlist and
                            // this row is its current track, so a pause chosen on another row does
                            // nothing.
                            if (playlist.matches(currentList))
                            {
                                if (playlist.isCurrentIndex(position))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // stop
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist currentList = audioService.getPlaylist();
                            if (playlist.matches(currentList))
                            {
                                if (playlist.isCurrentIndex(position))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    // rewind to the start
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        Playlist currentList = audioService.getPlaylist();
                        // On the service's current track the player seeks to 0 and the cached
                        // progress is zeroed; on any other row only the cached progress is zeroed,
                        // which needs the cache service. The list is redrawn only when one of
                        // these happened.
                        if (playlist.matches(currentList) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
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

                default:
                    // not for us
                    return super.onContextItemSelected(item);
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Sets up views and decides how the playlist arrives. An expandable playlist is loaded
        // asynchronously by Audio289656_PlaylistManager and arrives through
        // PlaylistManagerReceiver; a static one is built here from resource arrays and shown at
        // once. Saved state is read before that decision because the decision reads it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289656_activity_title);

        // The controls layout is inflated into the stub before the button lookups, since the
        // buttons live in it. An inflated id of -1 leaves the inflated root with the id from its
        // own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            if ((musicStub.inflate() == null))
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ((playButton != null))
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ((pauseButton != null))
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

        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Resolved only once; the field keeps its value for the activity's lifetime.
        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was running or the info dialog was open; used below to pick the
            // maximum playlist age.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once instead of waiting for the next
            // broadcast.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // While the manager is already loading, no second load starts. A fresh launch still works
        // out whether the list is expandable, which decides the refresh action, and the refresh
        // item is expanded while expansion runs. The result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if (Audio289656_PlaylistManager.isLoading(this))
        {
            // Playlist is in the process of loading
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289656_track_types, R.array.Audio289656_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio289656_PlaylistManager.isExpanding(this))
            {
                // Playlist is currently being expanded
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289656_track_types, R.array.Audio289656_track_files);
            if (playlistExpandable)
            {
                // Playlist is expandable, let's try reloading it, or if all else fails, re-expanding it
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While track info is showing or
                // being restored, 0 is passed instead.
                long maxAgeMilliseconds = (showingTrackInfo || restoringTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Playlist is static, we'll load it straight away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path that expandPlaylist uses, built from fixed parts.
                expander.path = "Audio289656/" + "playlist_" + "772900" + "_" + "703316" + "_" + "289656";
                expander = expander.withResources(this, R.array.Audio289656_track_files, R.array.Audio289656_track_titles, R.array.Audio289656_track_descriptions, R.array.Audio289656_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected final Dialog onCreateDialog(int id)
    {
        // Two managed dialogs: 3 is an indeterminate progress dialog shown while track info is
        // fetched, and 2 is the info dialog itself. Both get their content in onPrepareDialog,
        // which runs before each display, so dialog 2's view is kept in trackInfoView.
        Dialog result;
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // Cancelling stops the fetch and forgets the item; removeDialog discards
                        // the managed instance instead of only hiding it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps the dialog from
                                // reopening after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the toolbar with the share icon when enabled, and
        // removed from the menu otherwise.
        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while a refresh action is wanted; a spinner requested before
        // the menu existed is expanded now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected final void onDestroy()
    {
        // Stops the blink timer, cancels any fetch and drops the item and service references.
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

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items leave handled false, so the superclass still sees them; the repeat items
        // count as handled only when a playlist exists.
        boolean handled = false;
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list scroll position is saved first, so setupAdapter can return to it after
                // re-expansion replaces the adapter's playlist.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text, skipping the "no track" placeholder, and
            // adds the public URL. Without a prepared service it describes the local current item.
            // When neither gives text, the AppNameHelper name is used.
            case R.id.share:
                String text = "";
                StringBuilder builder;
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        builder = new StringBuilder();
                        builder.append(getString(R.string.listening_to, title));
                        text = builder.toString();
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        // A space separates title and URI only when a title was added; with no
                        // usable title the text is just the URI.
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // didn't handle it here, let the superclass handle it
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause()
    {
        // Stores the list scroll position and playback state in preferences, and ends the
        // retained-instance window that onRetainCustomNonConfigurationInstance opened.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected final void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2 it copies the trackInfo fields into the inflated view; for dialog 3 it
        // starts the background fetch that ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                titleText.setText(trackInfoTitle);
                            }
                            else
                            {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistTitleTextTop = trackInfoView.findViewById(R.id.artist_heading);
                        View artistTitleTextBottom = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field controls three views: heading, divider line and
                        // text. Empty or null hides all three with GONE, so no gap is left; the
                        // album, year, stream and description blocks follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistTitleTextTop != null)
                            {
                                artistTitleTextTop.setVisibility(View.VISIBLE);
                            }
                            if (artistTitleTextBottom != null)
                            {
                                artistTitleTextBottom.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistTitleTextTop != null)
                            {
                                artistTitleTextTop.setVisibility(View.GONE);
                            }
                            if (artistTitleTextBottom != null)
                            {
                                artistTitleTextBottom.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumTitleTextTop = trackInfoView.findViewById(R.id.album_heading);
                        View albumTitleTextBottom = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumTitleTextTop != null)
                            {
                                albumTitleTextTop.setVisibility(View.VISIBLE);
                            }
                            if (albumTitleTextBottom != null)
                            {
                                albumTitleTextBottom.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumTitleTextTop != null)
                            {
                                albumTitleTextTop.setVisibility(View.GONE);
                            }
                            if (albumTitleTextBottom != null)
                            {
                                albumTitleTextBottom.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearTitleTextTop = trackInfoView.findViewById(R.id.year_heading);
                        View yearTitleTextBottom = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearTitleTextTop != null)
                            {
                                yearTitleTextTop.setVisibility(View.VISIBLE);
                            }
                            if (yearTitleTextBottom != null)
                            {
                                yearTitleTextBottom.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearTitleTextTop != null)
                            {
                                yearTitleTextTop.setVisibility(View.GONE);
                            }
                            if (yearTitleTextBottom != null)
                            {
                                yearTitleTextBottom.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastTitleTextTop = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastTitleTextBottom = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastTitleTextTop != null)
                            {
                                shoutcastTitleTextTop.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTitleTextBottom != null)
                            {
                                shoutcastTitleTextBottom.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastTitleTextTop != null)
                            {
                                shoutcastTitleTextTop.setVisibility(View.GONE);
                            }
                            if (shoutcastTitleTextBottom != null)
                            {
                                shoutcastTitleTextBottom.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionTitleTextTop = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionTitleTextBottom = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionTitleTextTop != null)
                            {
                                descriptionTitleTextTop.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTitleTextBottom != null)
                            {
                                descriptionTitleTextBottom.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after the new text is
                                // laid out; an immediate scrollTo would be clamped against the old
                                // content height.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    scroll.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionTitleTextTop != null)
                            {
                                descriptionTitleTextTop.setVisibility(View.GONE);
                            }
                            if (descriptionTitleTextBottom != null)
                            {
                                descriptionTitleTextBottom.setVisibility(View.GONE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // A final local copy is captured by the callbacks, because trackInfoItem is
                // cleared before they run.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // get metadata for the shoutcast stream
                        if (isNewTrackInfo(item.uri))
                        {
                            trackInfoItem = item;
                            MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener()
                            {
                                @Override
                                public void onError(String html, int code)
                                {
                                    // Only codes -1 and -3 mark the URI as bad; other failures
                                    // leave it open for another try.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = html;
                                }

                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata)
                                {
                                    // Stream results carry metadata but no file tags, so the
                                    // TrackInfo argument is null.
                                    showTrackInfo(item, metadata, null);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty(), null);
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        // Files and assets are read for tags; metadata stays empty, so
                        // setTrackInfo keeps only the item's own title.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, TrackMetadata.empty(), info);
                            }
                        };
                        if (item.isAsset())
                        {
                            // local asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                // Asset names are relative to the playlist folder when it has one:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && ! "" .equals(audioFolder))
                                {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(assetName);
                                assetTask.execute(assetFD);
                            }
                            catch (IOException exception)
                            {
                                // If the asset cannot be opened, the task never runs; the dialog
                                // is still swapped on the UI thread to show the item's own title
                                // and description.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty(), null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // stored file
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item, for example after a cancel, the progress dialog is removed
                    // on a later pass of the UI thread, after the pending show has completed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes each time the menu opens, so they
        // follow changes made from the on-screen buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null)
            {
                item = shuffleModeMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = repeatModeMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types that requestStorageAccess used as permission
        // request codes, so a grant sets the pending position as that sound. Pending state is
        // cleared afterwards in every case, denial included.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    protected final void onRestart()
    {
        // Back from the background, an expandable playlist is re-expanded when the manager reports
        // EXPANDED, or reloaded with the 24-hour age limit when it reports SAVED; other statuses
        // keep the current list.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio289656_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void onResume()
    {
        super.onResume();
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Keys must match those read in onCreate. The scroll offset is read from the live dialog
        // only while it shows; otherwise no offset is written and onCreate's default of 0 applies.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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

    @Override
    protected final void onStart()
    {
        // Binds both services and registers the receivers; each receiver is created only while its
        // field is null, and onStop unregisters and nulls it, so every start pairs with one stop.
        // The closing updateSeekBar reflects a service that is already bound.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind is skipped while a connection exists or is pending, so a second onStart cannot
        // create a second binding.
        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            Intent serviceStartIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected final void onStop()
    {
        // Saves an expandable playlist unless a save is already running, cancels the cache pass,
        // unbinds both services and unregisters the receivers.
        super.onStop();

        if (playlistExpandable)
        {
            if (! Audio289656_PlaylistManager.isSaving(this))
            {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound when the connection has completed or a bind is still waiting.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping titleView makes updateSeekBar refresh the title from the service next time,
        // since it does so only while titleView is null; seekBar is looked up again there too.
        titleView = null;
        seekBar = null;

        // The refresh item is collapsed and the deferred spinner flag cleared, so a later menu
        // build does not expand it again.
        hideRefreshItem();
    }

    @Override
    protected final void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // A toolbar colour of -1 means no swatch colour, and the background is left alone; the
        // text colour is always passed on, where -1 means use the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected final void onUserLeaveHint()
    {
    }

    @Override
    protected final void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        boolean result;
        // Checks only that the service holds a playlist matching this one, not that it is playing:
        // a paused or stopped matching list also yields true.
        result = audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return result;
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the four resource arrays named in the
        // extras and to save it to Audio289656_playlist.json afterwards. The list carrying path,
        // modes and class name is handed over through the static setCurrentPlaylist before the
        // intent starts, and the result returns as a PLAYLIST_EXPANDED broadcast.
        Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio289656_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289656/" + "playlist_" + "772900" + "_" + "703316" + "_" + "289656";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = Audio289656.this.getClass().getName();
        Audio289656_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289656_track_files);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289656_track_titles);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289656_track_descriptions);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289656_track_types);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289656_playlist.json");
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshItem();
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to read the saved JSON file, passing maxAge in milliseconds. Success
        // returns as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver fall back to
        // expandPlaylist.
        Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.LOAD", null, this, Audio289656_PlaylistManager.class);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289656_playlist.json");
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void setCurrentTime(String timeText)
    {
        // The label is looked up lazily and cached, so it works whether called before or after the
        // controls are inflated.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ((currentTimeView != null))
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ((totalTimeView != null))
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the label cannot be found, so the text survives to the
        // saved state.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ((titleView != null))
        {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only when playing and this playlist is
        // the service's, play otherwise.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo info)
    {
        // Ends a fetch. Task and item are cleared at once, then the progress dialog is swapped for
        // the info dialog on the handler's thread, because fetch callbacks may arrive from
        // elsewhere.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo info)
    {
        // Missing or empty metadata, tested by identity against TrackMetadata.empty(), keeps the
        // item title and clears the stream block. Otherwise the song follows a blank line, so item
        // "Radio" and song "Hit" give "Radio", two line separators, then "Hit"; the stream block
        // lists status, listeners, peak, maximum and bitrate on separate lines.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String title = metadata.getSongTitle();
            String lineFeed = System.getProperty("line.separator");
            if (title.length() > 0)
            {
                trackInfoTitle = item.title + lineFeed + lineFeed + title;
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineFeed
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineFeed
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineFeed
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineFeed
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are the file's tags. A stream, or tags that could not be read,
        // leave them blank, and onPrepareDialog hides those rows.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless this playlist matches the service's, so playback of any
         * other list leaves these controls alone. State changes drive the seek bar, buttons and
         * blinking label; the other actions update position or title, or show an error as the
         * title.
         */
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;

            if (isCurrentPlaylistPlaying())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateExtra = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The STATE extra must hold a PlaybackState constant name; valueOf rejects
                    // anything else with an exception.
                    switch (AudioService.PlaybackState.valueOf(stateExtra))
                    {
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Preparing:
                            if (audioService != null)
                            {
                                // While a track prepares, the title comes from the service and the
                                // bar and label restart at 0.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused is the only state that starts the blink; Playing, Preparing
                            // and Stopped stop it and make the label visible.
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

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
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping blanks the title, unless it already shows the no_track
                            // placeholder.
                            if (statusText != null)
                            {
                                if (! statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so their per-track state follows
                    // playback.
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
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. Non-empty text while stopped
                    // is blanked, unless the title currently shows the placeholder or statusText
                    // is null, in which case the new text is shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null)
                                {
                                    if (! statusText.equals(getString(R.string.no_track)))
                                    {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's static current playlist, reapply the stored
         * modes, sync it into the service and rebind the adapter. LOADED also saves state and
         * restarts blinking for paused playback; EXPANDED collapses the refresh item. NOT_LOADED
         * falls back to expansion, and an ERROR with status ERROR_EXPANDING collapses the refresh
         * item.
         */
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean playerNeedsSync;
            if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced: true when the service has no
                // list or holds one matching the old local list, in which case the service
                // switches to the new instance.
                playerNeedsSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio289656_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved back through the manager together with the
                    // reapplied modes.
                    savePlaylistState();
                    if (playerNeedsSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playerNeedsSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio289656_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerNeedsSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setupAdapter()
    {
        // The first call creates the PlaylistAdapter with this activity as all three listeners;
        // later calls swap in the new playlist, keeping listeners and adapter. Then it scrolls to
        // the listIndex saved by savePosition, default 0, and handles a pending start.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289656));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                // The first track starts only when the service is stopped, or paused on another
                // playlist; playback that is running, or paused on this playlist, is left alone.
                // pendingRefresh is cleared either way.
                if (!audioService.isStopped() && (! audioService.isPaused() || playlistIsPlaying))
                {
                    // it's not wanted to play it (later)
                }
                else
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void showRefreshItem()
    {
        // Before the menu is built there is no item to expand, so only startProgressWhenReady is
        // set and onCreateOptionsMenu does the expanding.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void applyColors(int textColor)
    {
        // -1 means use the toolbar theme's text colour; when the theme attribute is missing, the
        // earlier activeColor stays. inactiveColor starts equal to it and is dimmed through the
        // theme when possible. Transport icons and labels take the active tint, shuffle and repeat
        // the inactive one until their update methods choose per mode.
        if (textColor == - 1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // get the disabled color from the toolbar theme
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playPicture = (ImageView) findViewById(R.id.play);
        if (playPicture != null)
        {
            playPicture.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pausePicture = (ImageView) findViewById(R.id.pause);
        if (pausePicture != null)
        {
            pausePicture.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null)
        {
            titleLabel.setTextColor(activeColor);
        }
        TextView timeCurrentLabel = (TextView) findViewById(R.id.time_current);
        if (timeCurrentLabel != null)
        {
            timeCurrentLabel.setTextColor(activeColor);
        }
        ImageView prevPicture = (ImageView) findViewById(R.id.prev);
        if (prevPicture != null)
        {
            prevPicture.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextPicture = (ImageView) findViewById(R.id.next);
        if (nextPicture != null)
        {
            nextPicture.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shufflePicture = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shufflePicture != null)
        {
            shufflePicture.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatPicture = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatPicture != null)
        {
            repeatPicture.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalLabel = (TextView) findViewById(R.id.time_total);
        if (timeTotalLabel != null)
        {
            timeTotalLabel.setTextColor(activeColor);
        }
    }

    private String describeItem(AudioItem item)
    {
        String title;
        // Builds the "listening to" text: the title, a parenthesised comma list of whichever of
        // artist, album and year are non-empty, then the URI for remote items. Title "Song",
        // artist "A", no album and year "1999" give "Song (A, 1999)". Without a title the URI is
        // used, and a null item gives an empty string, still wrapped in listening_to.
        if (item != null && (title = item.title) != null && title.length() > 0)
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
                title = title + " (";
                if (hasArtist)
                {
                    title = title + artist;
                    if (hasAlbum)
                    {
                        title = title + ", " + album;
                    }
                    if (hasYear)
                    {
                        title = title + ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    title = title + album;
                    if (hasYear)
                    {
                        title = title + ", " + year;
                    }
                }
                else if (hasYear)
                {
                    title = title + year;
                }
                title = title + ")";
            }
            if (item.isRemote())
            {
                if (title.length() > 0)
                {
                    title = title + " ";
                }
                title = title + item.uri;
            }
        }
        else if (item != null)
        {
            title = item.uri;
            if (title == null || ! (title.length() > 0))
            {
                title = "";
            }
        }
        else
        {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        // Write-settings access needs user approval only from Android 6.0 (API 23); older versions
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // True unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as a
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int position)
    {
        // The local current index moves first, even when no service is bound; the item is then
        // read from the adapter, so nothing is sent when the adapter is missing or has no item at
        // that position.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar take the title from the service.
                titleView = null;
                // If not yet bound, the play intent itself is used to bind, and onServiceConnected
                // then finishes the setup.
                if (! serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void savePlaylistState()
    {
        // The playlist is published through the manager's static setter before the SAVE intent,
        // because the intent carries only the file name.
        Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.SAVE", null, this, Audio289656_PlaylistManager.class);
        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289656_playlist.json");
        Audio289656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call; it is enabled only while the service holds this
        // playlist. Max, position, total time and, if titleView is null, the title all come from
        // the service, and progressRunnable starts when it is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 means none is known, and 0:00 is shown instead.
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
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // User drags seek only when this playlist is the service's; the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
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

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads REPEAT_MODE from the same preferences file setRepeatMode writes, with OFF as
        // default. The stored string must name a RepeatMode constant, or valueOf throws.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads PLAYLIST_MODE from the preferences file setShuffleMode writes, with SEQUENTIAL as
        // default; the stored string must name a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void syncPlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, carrying over its position. When the service list is
        // another object than the local playlist field, it must match newPlaylist or nothing
        // changes; the service's current item is then found in newPlaylist, first as an item and
        // then by URI, and made current. If the old current index still holds the service's item,
        // that index is kept, so index 3 stays 3.
        if (audioService != null && newPlaylist != null)
        {
            int index;
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.reset();
                if (! oldPlaylist.equals(playlist))
                {
                    if (oldPlaylist.matches(newPlaylist))
                    {
                        index = oldPlaylist.getCurrentIndex();
                        if (index == -1 || ! AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null)
                            {
                                index = newPlaylist.indexOf(serviceItem);
                                if (index == -1)
                                {
                                    index = newPlaylist.indexOfUri(serviceItem.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index))
                        {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                // The service's playback state is copied onto the new list, so row states stay
                // correct after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to both lists. Turning shuffle on shuffles the local list, then the
        // service list unless hasSameOrder reports it already matches the freshly shuffled local
        // order. The mode is stored under PLAYLIST_MODE with commit, which writes synchronously.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || ! serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Sends the mode to the service, sets it on the local list, redraws the indicator and
        // stores it under REPEAT_MODE with commit.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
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

    private void showToast(String message)
    {
        // Empty or null messages show nothing; otherwise the one toast is given the text and shown
        // again.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if ((button != null))
        {
            // Shuffle on keeps the current drawable with the active tint; sequential, or any other
            // value, resets the icon and applies the inactive tint.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if ((button != null))
        {
            // ALL_TRACKS and OFF use the same repeat icon and differ only in tint; ONE_TRACK uses
            // the repeat-one icon. On ALL_TRACKS the second setColorFilter replaces the first, so
            // the active tint is what shows.
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    private String getTypeName(int type)
    {
        String s;
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, which becomes 0 when no row is fully visible and
            // -1 comes back, plus the playlist's playback state name and current index, in this
            // activity's own preferences; setupAdapter reads listIndex back.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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

    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Builds and shows an OK/Cancel dialog. Both buttons go to okListener, which tells them
        // apart by the button code it receives; cancelListener handles back or an outside tap.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    private void requestWriteSettingsAccess(int type, int index)
    {
        // Type and position are remembered first. OK opens the system write-settings screen for
        // this package with request code 50, which onActivityResult handles; Cancel falls through
        // to default and, like a dismissal, clears the pending request.
        pendingRequest = type;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // launch request for write settings access
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // ignore
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });

    }

    private void requestStorageAccess(int type, int index)
    {
        // Second step of setting a sound: the storage permission. Without it, the system request
        // uses the ringtone type (1 to 3) as request code so onRequestPermissionsResult knows
        // which sound to set, after an explanation dialog when the system says one is due. With
        // it, setRingtone runs at once and the pending state is cleared.
        pendingRequest = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user and request the permission
                // again once the user has confirmed it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request write external storage access
                                        ActivityCompat.requestPermissions(Audio289656.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // ignore
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // pendingRequest and pendingIndex are reset to -1 in
                // onRequestPermissionsResult()
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    private void setRingtone(int index, int type)
    {
        // Needs mounted external storage and a valid playlist item. Live streams are refused for
        // every type, and ringtones are refused on devices without telephony, while notification
        // and alarm sounds still go through. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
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
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();

        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Background pass over the playlist that reconciles cache entries with the files on disk
         * and with the player's state. It reads the activity through this field, stops early when
         * cancelled, and its Boolean tells onPostExecute whether any entry changed.
         */
        Audio289656 activity;

        protected final Boolean doInBackground(Object... params)
        {
            boolean result;
            int count;
            int i;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Network rules are read once per pass, so every row is judged by the same answer.
                boolean streamEnabled = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, its item is replaced by
                    // AudioItem.empty() for the comparisons below.
                    AudioItem serviceItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    result = false;
                    count = activity.playlist.size();
                    for (i = 0; i < count && ! isCancelled(); ++ i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is cleared unless the cache is allowed, the
                                // URL is non-empty and the cached file exists; a deleted file or a
                                // network state that disallows the cache therefore resets it.
                                if (cacheItem.downloaded && !(streamEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists()))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started again only when downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (! audioItem.type.isLiveStream())
                                        {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current item is reset to STOPPED.
                                    if (! serviceHasPlaylist || ! isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its mark. result becomes true on each set,
                            // even when the value did not change.
                            if (serviceHasPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded-file check runs.
                    result = false;
                    count = activity.playlist.size();
                    for (i = 0; i < count && ! isCancelled(); ++ i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(streamEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists()))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    result = true;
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
                    AudioCacheService cacheService = activity.cacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only when the pass finished uncancelled and changed something.
         */
        protected final void onPostExecute(Boolean result)
        {
            if (! isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

}
