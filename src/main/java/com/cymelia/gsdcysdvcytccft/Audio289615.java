/*
 * An Android screen that lists one audio playlist, drives playback through a bound AudioService
 * and offers per-track actions: track info, ringtone, notification or alarm sound, sharing, and
 * cache download, cancel, reset and delete. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio289615_PlaylistManager, whose results arrive as broadcasts
 * to PlaylistManagerReceiver; each new playlist is matched against what the service already plays
 * (adoptPlaylist) and then handed to the RecyclerView adapter. Service bindings and the three
 * receivers are set up in onStart and released in onStop. Playback changes reach the UI through
 * AudioServiceReceiver and a once-a-second progressUpdater posted on the seek bar. Shuffle and
 * repeat modes are stored in a shared preferences file and read back on each query, and setting a
 * track as a sound is a chain of asynchronous permission steps that keeps the pending request type
 * and track index in fields between steps.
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

import com.cymelia.gsdcysdvcytccft.AudioService.PlaybackState;
import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;
import com.cymelia.gsdcysdvcytccft.PlaylistAdapter.ContextMenuListener;
import com.cymelia.gsdcysdvcytccft.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so onClick, onItemClick and
 * onCreateItemContextMenu all run on this one instance.
 */
public class Audio289615 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppNameHelper, and the share paths pass it back to AppNameHelper.getAppName.
     */
    int appNameResId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Request type 1, 2 or 3 waiting for a permission; -1 means none. The value doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position the pending request applies to; -1 means none. Every path that abandons or
     * completes a request puts both pending fields back to -1 together.
     */
    private int pendingTrackIndex = -1;
    /**
     * The refresh menu item, kept only when needRefreshAction holds; it is null until
     * onCreateOptionsMenu runs, which is why showRefreshAction may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction is called before the menu exists; onCreateOptionsMenu replays the
     * request, and it is saved in instance state so a recreation keeps the spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and otherwise the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel clears it;
     * onPrepareDialog fills the dialog only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; onServiceConnected may swap it for the service's own instance when
     * the two match, after which both sides share current index and state.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Tint for active controls until applyToolbarTheme replaces it with a colour from the toolbar
     * theme or toolbar swatch.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarTheme
     * derives it from controlColor.
     */
    private int indicatorColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True only between onServiceConnected and onStop or a disconnect; together with
     * bindingAudioService it stops onStart and playTrackAt from binding twice and tells onStop
     * whether to unbind.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind again while the first bind is still in flight.
     */
    private boolean bindingAudioService = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    private static boolean enabledByDefault = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Toggled on each blinkTimer tick; the tick applies the current value to the time label and
     * then flips it.
     */
    private boolean timeVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
     * built directly from resources; onRestart and onStop only do manager work when it is true.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played as soon as both a playlist and the service are present;
     * whichever of onServiceConnected or refreshAdapter acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object itself, so this cast only works
            // while the service runs in the same process as the activity.
            Audio289615.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio289615.this.audioServiceBound = true;
            // Refreshed at once so the seek bar, times and title reflect whatever track the
            // service already has loaded.
            Audio289615.this.updateSeekBar();
            if (Audio289615.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio289615.this.isPlayingPlaylist()) {
                // A track from this list left paused starts the blinking time display again as soon
                // as the screen reconnects.
                if (Audio289615.this.blinkTimer != null) {
                    Audio289615.this.blinkTimer.start();
                }
            }
            // Reconciles the two playlists: an empty service receives this screen's list, while a
            // service already holding a matching list keeps its instance and this screen adopts
            // it.
            if (Audio289615.this.playlist != null && Audio289615.this.audioService != null) {
                PlaylistAdapter playlistAdapter;
                Playlist playlist = Audio289615.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // Start index 0 and auto-play off hand the list over without starting
                    // playback; playback starts only from playTrackAt or the play button.
                    Audio289615.this.audioService.setPlaylist(Audio289615.this.playlist);
                    Audio289615.this.audioService.startIndex = 0;
                    Audio289615.this.audioService.setAutoPlay(false);
                } else if (Audio289615.this.playlist.matches(playlist)) {
                    // Taking the service's instance means current index and playback state seen by
                    // the adapter are the ones the service updates; the adapter is re-pointed at
                    // the same object.
                    Audio289615.this.playlist = playlist;
                    Audio289615.this.audioService.startIndex = 0;
                    Audio289615.this.audioService.setAutoPlay(false);
                    playlistAdapter = (PlaylistAdapter) Audio289615.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A pending auto-play is honoured here when the playlist arrived before the
                // service connection did.
                if (Audio289615.this.autoPlayPending) {
                    Audio289615.this.playTrackAt(0);
                    Audio289615.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            Audio289615.this.updateShuffleIndicator(Audio289615.this.getShuffleMode());
            Audio289615.this.updateRepeatIndicator(Audio289615.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService field keeps its last reference
            // until onDestroy sets it to null.
            Audio289615.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio289615.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio289615.this.cacheServiceBound = true;
            // Names the data file the cache service uses for this screen's cache records.
            Audio289615.this.audioCacheService.setCurrentCacheFile("Audio289615_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio289615.this.cacheServiceBound = false;
            // Any cache session is dropped along with the connection.
            Audio289615.this.cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label in the state timeVisible held and then flips the flag;
            // starting from false the label goes invisible, next tick visible, and so on, giving a
            // one-phase-per-tick blink.
            boolean visible = false;
            if (Audio289615.this.currentTimeView != null) {
                if (Audio289615.this.timeVisible) {
                    Audio289615.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio289615.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio289615 audioActivity = Audio289615.this;
                if (!Audio289615.this.timeVisible) {
                    visible = true;
                }
                audioActivity.timeVisible = visible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop; updateSeekBar starts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio289615.this.audioService != null) {
                int position;
                if (Audio289615.this.seekBar != null) {
                    position = Audio289615.this.audioService.getPosition();
                    // A position of -1 means the service has no position to report; the label then
                    // shows 0:00 instead of a formatted -1.
                    if (position != -1) {
                        Audio289615.this.seekBar.setProgress(position);
                        Audio289615.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio289615.this.seekBar.setProgress(position);
                        Audio289615.this.setCurrentTime("0:00");
                    }
                    if (Audio289615.this.audioService.isPlaying()) {
                        Audio289615.this.seekBar.postDelayed(Audio289615.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Background task fetching info for dialog 3; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state under
     * GettingTrackInfo so a fetch survives recreation.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line text of stream status, listener counts and bitrate built by showTrackInfo for
     * live streams; empty for other items, which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri in hasNewHtml; when they are equal the metadata fetch is
     * skipped and an empty info dialog is shown.
     */
    volatile String lastBadHtml;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's live playback state; it returns a Boolean telling whether any record changed,
     * and onPostExecute refreshes the list only then. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio289615 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is inspected and the
            // result is false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
            } else {
                // Both network and storage permissions are sampled once per run, so every item in
                // a run is judged against the same values.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                String uri;
                int count;
                int i;
                boolean isCurrent;
                AudioItem item;
                CacheItem cacheItem;
                CacheState cacheState;
                if (this.activity.audioService != null) {
                    // The current item only counts when the service is playing this same playlist;
                    // otherwise AudioItem.empty() is compared, so a track from another list is not
                    // treated as current here.
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    i = 0;
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    while (i < count && !isCancelled()) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is demoted when caching is not
                                    // allowed, the uri is empty, or no file exists at the cache
                                    // path; for example a track whose file was removed from
                                    // storage goes back to not downloaded.
                                    if (!(storageAvailable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getFilePath(uri)).exists())) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Queued items start downloading once downloads are allowed,
                                // except items that are not downloadable or are live streams,
                                // which stay queued.
                                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this playlist is reset to STOPPED,
                                    // so at most the real current track shows as active.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped. changed
                            // is set even when the status already had that value, so a run during
                            // playback always triggers a list refresh.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no service bound only the downloaded-file check runs; queued downloads
                    // and play states are left alone.
                    count = this.activity.playlist.size();
                    i = 0;
                    while (i < count && !isCancelled()) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getFilePath(uri)).exists())) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // Boxed because the task is declared with raw types; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The adapter is refreshed only for a finished, uncancelled run that changed
            // something, avoiding redraws when the pass found nothing.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for one item: the title with any of artist, album and year in parentheses,
     * the uri appended for remote items, or just the uri when there is no title, all wrapped in
     * the listening_to string. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999); if remote, a space and the uri follow.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts are listed and the comma separators appear only between
                // present parts, so album alone gives (Album) and year alone gives (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound-setting chain, after write-settings access is confirmed. The
     * request is recorded first so the rationale dialog and the permission callback can find it;
     * if storage permission is already granted the sound is set at once.
     */
    private void requestStorageAccess(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while write-storage
        // permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                            // declining or any other outcome drops the pending request.
                            case -2:
                                Audio289615.this.pendingRequestType = -1;
                                Audio289615.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The request type is passed as the request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio289615.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio289615.this.pendingRequestType);
                                return;
                            default:
                                Audio289615.this.pendingRequestType = -1;
                                Audio289615.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio289615.this.pendingRequestType = -1;
                        Audio289615.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types 1, 2 and 3 map to sound types 1, 2 and 4, the values getTypeName
            // accepts and the ringtone, notification and alarm values of RingtoneManager; any
            // other request type does nothing but still clears the pending fields.
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAge is in milliseconds and is
     * passed through unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.LOAD", null, this, Audio289615_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289615_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the track-info flow: it clears the running task and pending item, then on the
     * UI thread removes progress dialog 3, fills the trackInfo fields and opens dialog 2, whose
     * contents onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio289615.this.removeDialog(3);
                    // The empty metadata instance is treated like null, so items without stream
                    // data show only their title and no stream section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio289615.this.trackInfoTitle = audioItem.title;
                        Audio289615.this.trackInfoShoutcast = "";
                    } else {
                        String title;
                        String separator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // With a current song title the dialog shows the item title, a blank
                            // line and then the song; for example Station, blank line, Artist -
                            // Song.
                            title = audioItem.title + separator + separator + trackMetadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        Audio289615.this.trackInfoTitle = title;
                        // A non-zero online value counts as online; the listener, peak, max and
                        // bitrate lines follow on separate lines.
                        Audio289615.this.trackInfoShoutcast = trackMetadata.online != 0 ? Audio289615.this.getString(R.string.metadata_status_online) : Audio289615.this.getString(R.string.metadata_status_offline);
                        Audio289615 audioActivity = Audio289615.this;
                        audioActivity.trackInfoShoutcast = audioActivity.trackInfoShoutcast + separator + Audio289615.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        audioActivity = Audio289615.this;
                        audioActivity.trackInfoShoutcast = audioActivity.trackInfoShoutcast + separator + Audio289615.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        audioActivity = Audio289615.this;
                        audioActivity.trackInfoShoutcast = audioActivity.trackInfoShoutcast + separator + Audio289615.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        audioActivity = Audio289615.this;
                        audioActivity.trackInfoShoutcast = audioActivity.trackInfoShoutcast + separator + Audio289615.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Artist, album and year are always cleared here, so those dialog sections
                    // stay hidden after this path.
                    Audio289615.this.trackInfoArtist = "";
                    Audio289615.this.trackInfoAlbum = "";
                    Audio289615.this.trackInfoYear = "";
                    Audio289615.this.trackInfoDescription = audioItem.description;
                    Audio289615.this.trackInfoScrollY = 0;
                    Audio289615.this.showingTrackInfo = true;
                    Audio289615.this.showDialog(2);
                }
            });
        }
    }


    /**
     * Active shuffle is drawn with controlColor and sequential or any other mode with the dimmer
     * indicatorColor; only the inactive cases reset the icon drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when there is no local list or
            // hasSameOrder reports a different order; when the service holds the very same
            // instance, the local shuffle already reordered it and a second shuffle is avoided.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getShuffleMode call reads the new
                // value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE; the stored value is what getRepeatMode returns later.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant passed as
     * which; dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is on and the service is playing this screen's
     * playlist; in every other case the play button is shown. obj is used only as a non-null flag
     * for that condition.
     */
    private void updatePlayPauseButtons(boolean playing) {
        Object obj = 1;
        if (!(playing && isPlayingPlaylist())) {
            obj = null;
        }
        // Buttons are looked up lazily because the controls come from a ViewStub and may be
        // absent.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (obj != null) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (obj != null) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so no check is needed
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * First step of the sound-setting chain when the system settings permission is missing.
     * Confirming opens the system page with request code 50, and onActivityResult continues into
     * requestStorageAccess when access was granted.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio289615.this.pendingRequestType = -1;
                        Audio289615.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings page open directly on this app's
                        // toggle.
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        Audio289615.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio289615.this.pendingRequestType = -1;
                        Audio289615.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio289615.this.pendingRequestType = -1;
                Audio289615.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * position. If the service already holds a list and that list is neither equal to the current
     * local one nor matching the new one, the method returns and the service keeps its other list.
     */
    private void adoptPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (servicePlaylist.matches(playlist)) {
                        int index;
                        // The service list's own index is trusted only when its item is the
                        // service's current item; otherwise the current item is searched in the
                        // new list by item and then by uri. Example: service playing the fifth
                        // track, found at index 4, so the new list's current index becomes 4.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        } else {
                            index = currentIndex;
                        }
                        // An index of -1 or out of range leaves the new list's current index
                        // unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // Copying the service's playback state lets the adapter draw the current row as
                // playing or paused straight away.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            // The list is handed over with start index 0 whether or not the service had a list
            // before.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so rapid messages replace the visible text instead of
     * queuing separate toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means no colour was supplied, so the toolbar theme's text colour is used when
     * the theme attribute resolves. indicatorColor is then derived as the theme's inactive form of
     * controlColor and every control is tinted; shuffle and repeat both get the inactive tint
     * until their update methods run again.
     */
    private void applyToolbarTheme(int color) {
        if (color != -1) {
            this.controlColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        this.indicatorColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and the phone ringtone (type 1) is refused on devices without telephony; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and its results go
     * to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                // An out-of-range index gives a null item and the could-not-get-item toast.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear this one.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at a list position. The local current index moves first, then the service is
     * given this playlist with auto-play off and a play intent carrying TRACK_INDEX. recyclerView
     * must already be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch it again and write the
            // service's now-playing text.
            this.trackTitleView = null;
            if (this.audioServiceBound) {
                updateSeekBar();
            } else {
                this.bindingAudioService = true;
                // When not bound yet, the play intent is reused for binding; onServiceConnected
                // then refreshes the seek bar. Flag 1 is Context.BIND_AUTO_CREATE.
                bindService(intent, this.audioServiceConnection, 1);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the saved state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager. The template playlist with
     * path, source, modes and class name is stored statically on the manager before the service
     * starts, because the intent carries only resource IDs and the file name. The spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289615_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Audio289615/playlist_772900_703316_289615";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio289615_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289615_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289615_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289615_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289615_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289615_playlist.json");
        // Asks the manager to write the expanded list to the playlist file itself, which is why
        // the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or re-points it at the current playlist, restores the saved
     * scroll row, then honours a pending auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter playlistAdapter;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio289615));
            } else {
                playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // listIndex is the first fully visible row stored by savePlaylistState; 0 when
                // nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts track 0 when the service is stopped, or paused on a different
                // list; a service paused on this same list is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference wins: a missing key gives OFF, and the playlist or service modes are
     * consulted only when getSharedPreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        RepeatMode repeatMode = sharedPreferences != null ? RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        ShuffleMode shuffleMode = sharedPreferences != null ? ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, and, when there is
     * a playlist, its playback state name and current index, into this activity's private
     * preferences. Nothing is saved before layoutManager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and the service's playlist
     * matches it; most UI updates are skipped otherwise.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Stopping the timer alone could leave the label hidden mid-blink, so it is made visible
     * again.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PHONE_TYPE_NONE is 0, so a device reporting no phone radio has no phone service; a missing
     * TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view to show progress; without the menu item yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenActionReady = false;
            return;
        }
        this.startProgressWhenActionReady = true;
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Resets progress to 0 and the label to 0:00 without touching the total time or title.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar on each call and enables it only while the service plays this screen's
     * playlist. With a track loaded it sets max to the duration, the current and total times, and
     * starts the progress loop when playing; without a track it only resets progress.
     */
    private void updateSeekBar() {
        int time;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when the cached title view was cleared, as
                    // playTrackAt and onStop do, so routine refreshes keep text set by broadcasts.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    time = this.audioService.getPosition();
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = this.audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on every refresh; drags from the user seek the
                // service only when it is playing this playlist, but the label always follows the
                // thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio289615.this.audioService != null) {
                            if (Audio289615.this.isPlayingPlaylist()) {
                                Audio289615.this.audioService.seekTo(progress);
                            }
                            Audio289615.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons are updated only on the enabled path; a disabled seek bar
                // leaves them as they were.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is stored there before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.SAVE", null, this, Audio289615_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289615_playlist.json");
        Audio289615_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Both modes are read through the preference-first getters, so indicators follow the stored
     * values.
     */
    private void updateShuffleAndRepeatIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored. The analytics calls' results are not used
     * here.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the list position, which
     * onContextItemSelected reads back. Group 6 (track info) is offered only for a non-null item,
     * and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289615_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the
        // material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings page: with access granted and a
     * request pending, the chain continues to storage permission; without access the request is
     * dropped. The parent is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingTrackIndex == -1)) {
                    requestStorageAccess(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes transport and indicator taps. Play hands the local playlist to the service and plays
     * its current index (0 without a playlist); pause and stop go to the service only when bound.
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
                    getAnalyticsEvent();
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
                // When the service is playing this list, previous and next go to the service;
                // otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
                    if (nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles context-menu actions, where the group id selects the action and the item id is the
     * list position. Every listed group returns true even when its guards skip the action; other
     * groups and items with id -1 go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Sound-setting actions go through write-settings access first and storage
                        // permission second, and each step records the request type and position.
                        if (canWriteSettings()) {
                            requestStorageAccess(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareTrackEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String description = buildTrackDescription(item);
                                // Falls back to a listening_to text with the app name when the
                                // built description is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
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
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Group 6 only records the item and opens progress dialog 3;
                            // onPrepareDialog starts the matching info task.
                            this.pendingInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download only downloadable, non-live items, through the
                        // bound cache service or by starting it with an intent; 11 asks for
                        // auto-play afterwards and 12 does not.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the chosen row is the current track
                    // of the list the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Restart (18) on the current playing track also seeks the service to 0;
                        // for any other row only the cache's saved progress is reset, which needs
                        // the cache service. The list redraws only when something was reset.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Delete (19) goes through the bound cache service, or a DELETE intent
                            // when not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores saved UI state, then obtains the playlist: if the
     * manager is already loading it waits for its broadcast, if expandable it requests a load,
     * otherwise it builds the list directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle((int) R.string.Audio289615_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID as the inflated id lets the inflated controls keep the id their layout
            // declares.
            viewStub.setInflatedId(-1);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track-info work is being restored when an info fetch was pending or the dialog was
            // showing.
            restoringTrackInfo = this.pendingInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.autoPlayPending = false;
        // A load already under way is not restarted; only a fresh start recomputes expandability,
        // and the spinner is shown again if the manager is expanding.
        if (Audio289615_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio289615_track_types, R.array.Audio289615_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio289615_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio289615_track_types, R.array.Audio289615_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;
                // 86400000 ms is 24 hours; while track info is being restored the load is
                // requested with 0 instead.
                if (!(this.showingTrackInfo || restoringTrackInfo)) {
                    maxAge = 86400000;
                }
                requestPlaylistLoad(maxAge);
            } else {
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.path = "Audio289615/playlist_772900_703316_289615";
                PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Audio289615_track_files, R.array.Audio289615_track_titles, R.array.Audio289615_track_descriptions, R.array.Audio289615_track_types);
                loadedExpander.source = PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                this.playlist = loadedExpander.build();
                refreshAdapter();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours are applied until onToolbarSwatchReady supplies swatch colours.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog built from a fresh inflated view, whose reference
     * onPrepareDialog fills; closing it either way clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while info is fetched, and cancelling it cancels the task and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio289615.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio289615.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio289615.this.trackInfoTask != null) {
                            Audio289615.this.trackInfoTask.cancel(true);
                            Audio289615.this.trackInfoTask = null;
                            Audio289615.this.pendingInfoItem = null;
                            Audio289615.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item is kept only when needed, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops blinking, cancels any info fetch and drops the service reference after the parent's
     * teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
    }

    /**
     * handled starts true and is cleared for items this screen does not fully consume; the parent
     * sees the item only when handled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the new list arrives.
                savePlaylistState();
                requestPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // With a service track the text is the now-playing line, unless it equals
                // no_track, plus the uri for remote items; with no service track it is built from
                // the local current item; when still empty it names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries apply the mode and still pass the item on to the parent.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll row and playback state on every pause, so refreshAdapter can restore the
     * row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding each section's heading, rule and text
     * when its value is empty, then restoring the saved scroll offset. Dialog 3 starts the info
     * task that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog lays out its new text;
                        // scrolling at once would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio289615.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                // Live streams with a uri that hasNewHtml accepts fetch stream metadata; otherwise
                // the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        AudioItemDownloadListener audioItemDownloadListener = new AudioItemDownloadListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(audioItemDownloadListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingInfoItem = audioItem;
                    AudioItemInfoListener audioItemInfoListener = new AudioItemInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioItemInfoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty; for example folder music and uri a.mp3 give music/a.mp3.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When openFd fails the fetch is abandoned and a reset runnable for
                            // the item is posted to the UI thread.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AudioItemResetRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(audioItemInfoListener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // Opening dialog 3 with no pending item only posts an error toast.
                this.handler.post(new Audio289615InfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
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
                menuItem = repeatSubMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type set in requestStorageAccess; a first result of 0
     * (PERMISSION_GRANTED) sets the matching sound type for the pending position. The pending
     * fields are cleared in every case, including foreign request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and then re-expands if the
     * last status was EXPANDED, or reloads with a 24-hour max age if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289615_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored offset is saved. The pending item is parcelled only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode, binds the audio service unless bound or binding, binds the cache
     * service on every start, and registers each receiver once. The first updateSeekBar usually
     * finds no service yet and disables the bar until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!(this.audioServiceBound || this.bindingAudioService)) {
            this.bindingAudioService = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the START action; the same value is sent by the play
            // button.
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, 1);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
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
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels any cache pass,
     * unbinds both services and unregisters the receivers. The cached title view and seek bar are
     * dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio289615_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.bindingAudioService) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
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
        // Collapsing here also clears the deferred spinner flag.
        hideRefreshAction();
    }

    /**
     * -1 means no swatch background colour; the foreground colour is passed on, where -1 likewise
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling on this screen.
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, takes
     * the stored modes, is reconciled with the service and redrawn. A missing saved list triggers
     * an expansion from resources, an ERROR_EXPANDING status hides the spinner, and PLAYLIST_SAVED
     * needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService = true;
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: the new list is pushed to the service
                // only when a service is bound and it either has no list or its list matches the
                // old local one, so a service playing another screen's list is not taken over.
                if (Audio289615.this.audioService == null
                        || Audio289615.this.audioService.getPlaylist() != null && !Audio289615.this.audioService.getPlaylist().matches(Audio289615.this.playlist)) {
                    assignToService = false;
                }
                RepeatMode repeatMode = Audio289615.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio289615.this.getShuffleMode();
                Playlist loadedPlaylist = Audio289615_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio289615.this.playlist = loadedPlaylist;
                    Audio289615.this.playlist.repeatMode = repeatMode;
                    Audio289615.this.playlist.shuffleMode = shuffleMode;
                    Audio289615.this.adoptPlaylist(Audio289615.this.playlist);
                    Audio289615.this.refreshAdapter();
                    Audio289615.this.updateShuffleAndRepeatIndicators();
                    // A loaded list is written back through the manager right away; for expanded
                    // lists the manager saves on its own.
                    Audio289615.this.savePlaylist();
                    if (assignToService) {
                        Audio289615.this.audioService.setPlaylist(Audio289615.this.playlist);
                        Audio289615.this.audioService.startIndex = 0;
                    }
                    Audio289615.this.updateSeekBar();
                    // When the service is paused on this list, the blinking time resumes so the
                    // screen matches that state.
                    if (Audio289615.this.audioService != null && Audio289615.this.isPlayingPlaylist()
                            && Audio289615.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Audio289615.this.startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources instead.
                Audio289615.this.requestPlaylistExpand();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio289615.this.audioService == null
                        || Audio289615.this.audioService.getPlaylist() != null && !Audio289615.this.audioService.getPlaylist().matches(Audio289615.this.playlist)) {
                    assignToService = false;
                }
                RepeatMode repeatMode = Audio289615.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio289615.this.getShuffleMode();
                Playlist expandedPlaylist = Audio289615_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio289615.this.playlist = expandedPlaylist;
                    Audio289615.this.playlist.repeatMode = repeatMode;
                    Audio289615.this.playlist.shuffleMode = shuffleMode;
                    Audio289615.this.adoptPlaylist(Audio289615.this.playlist);
                    Audio289615.this.refreshAdapter();
                    Audio289615.this.updateShuffleAndRepeatIndicators();
                    if (assignToService) {
                        Audio289615.this.audioService.setPlaylist(Audio289615.this.playlist);
                        Audio289615.this.audioService.startIndex = 0;
                    }
                }
                Audio289615.this.hideRefreshAction();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio289615.this.hideRefreshAction();
                            break;
                        default:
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
     * Reacts to service broadcasts only while the service plays this screen's playlist; broadcasts
     * about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio289615.this.isPlayingPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf needs the STATE extra to be a PlaybackState name; a missing extra
                    // makes it throw.
                    switch (PlaybackState.valueOf(stateName)) {
                        // Preparing writes the new title, shows pause and resets progress; Stopped
                        // resets progress, shows play and clears the title unless it shows
                        // no_track; Playing refreshes the seek bar, which also restarts the
                        // progress loop; Paused shows play and starts blinking.
                        case Preparing:
                            if (Audio289615.this.audioService != null) {
                                Audio289615.this.setTrackTitle(Audio289615.this.audioService.getNowPlayingText());
                            }
                            Audio289615.this.updatePlayPauseButtons(true);
                            Audio289615.this.stopBlinking();
                            if (Audio289615.this.seekBar != null) {
                                Audio289615.this.seekBar.setProgress(0);
                            }
                            Audio289615.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio289615.this.resetProgress();
                            Audio289615.this.updatePlayPauseButtons(false);
                            Audio289615.this.stopBlinking();
                            if (Audio289615.this.statusText != null
                                    && !Audio289615.this.statusText.equals(Audio289615.this.getString(R.string.no_track))) {
                                Audio289615.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio289615.this.updateSeekBar();
                            Audio289615.this.updatePlayPauseButtons(true);
                            Audio289615.this.stopBlinking();
                            break;
                        case Paused:
                            Audio289615.this.updatePlayPauseButtons(false);
                            Audio289615.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is redrawn so rows show the new playback
                    // state.
                    RecyclerView.Adapter adapter = Audio289615.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio289615.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289615.this.seekBar.setProgress(position);
                        Audio289615.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track string; a non-empty one is
                    // blanked while the service is stopped and the title is not no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio289615.this.audioService != null && Audio289615.this.audioService.getPlaybackState() == PlaybackState.Stopped
                                && Audio289615.this.statusText != null
                                && !Audio289615.this.statusText.equals(Audio289615.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio289615.this.getString(R.string.no_track);
                    }
                    Audio289615.this.setTrackTitle(nowPlaying);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                        && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title with the service's message; TRACK_CHANGED
                    // needs no handling here.
                    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio289615.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
