/*
 * Plays a Playlist handed over through setPlaylist, one track at a time. Commands come as
 * startService intents; onStartCommand turns them into play(index) or stop(), and the bound
 * screens call the public getters and seekTo directly. play(index) releases the old MediaPlayer,
 * picks a source (asset descriptor, a cached file the cache receiver recorded, or the remote uri)
 * and prepares asynchronously. onPrepared then starts the track. The state field is written only
 * by setState, which copies it into the playlist and broadcasts STATE_CHANGED; completion advances
 * the playlist and plays on, and errors go through fail().
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Plays the playlist the screens hand over, one track at a time, with a MediaPlayer: assets
 * through their file descriptor (folder + "/" + uri), downloaded files by path, remote files and
 * live streams by URL. Commands arrive by startService; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // The names travel in the STATE extra, so they must not change.
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Command actions are this prefix plus PLAY, PAUSE, STOP, PREVIOUS or NEXT, built by the
     * getters below and matched in onStartCommand.
     */
    private static final String ACTION = "com.cymelia.gsdcysdvcytccft.audio.action.";
    /**
     * Broadcasts sent here are this prefix plus TRACK_CHANGED, STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED or ERROR.
     */
    private static final String BROADCAST = "com.cymelia.gsdcysdvcytccft.broadcast.";
    /**
     * The same extras prefix as FileDownloader, so the cache receiver reads FROM_URI, TO_PATH and
     * AUTOPLAY under it.
     */
    private static final String EXTRA = "com.cymelia.gsdcysdvcytccft.extra.";

    /** The track autoplay starts at. */
    public int startIndex;

    /**
     * Null until setPlaylist is called with a list.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A new instance for each play(); releasePlayer() frees it and sets it back to null.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set in play(): true for a non-asset track with no existing cached file, so the player reads
     * the remote uri.
     */
    private boolean streaming;

    // Files the cache has downloaded, by the uri they came from.
    private final HashMap<String, String> cachedFiles = new HashMap<>();

    /**
     * Records where each downloaded uri now lives, so a later play() of that uri uses the local
     * file.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A later report for the same uri replaces the path; play() still checks that the file
            // exists before using it.
            cachedFiles.put(uri, intent.getStringExtra(EXTRA + "TO_PATH"));
            // "download and play"
            if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && (playlist != null) && (playlist.indexOfUri(uri) != -1))
                play(playlist.indexOfUri(uri));
        }
    };

    /**
     * Callers send these actions with startService.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list over without starting anything. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The list takes the current state at once, so it agrees with the service before the next
        // setState.
        if (playlist != null)
            playlist.playbackState = state;
    }

    /** Autoplay starts the track at startIndex when nothing plays. */
    public void setAutoPlay(boolean autoPlay) {
        // Only a stopped service starts; while Preparing, Playing or Paused, autoplay does
        // nothing.
        if (autoPlay && isStopped())
            play(startIndex);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // A paused track still shows its title; only Stopped or no item gives the no_track text.
        return (isStopped() || (currentItem == null)) ? getString(R.string.no_track) : currentItem.title;
    }

    /** A track is loaded: playing or paused. */
    public boolean hasTrack() {
        // Preparing is left out because the player is not yet prepared, so duration and position
        // are not asked of it.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public int getDuration() {
        // -1 means no loaded track.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Only a seek made while a track is loaded is broadcast, with the requested position
            // in ms.
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // The flag keeps its last value after stop, so the stopped check masks it.
        return streaming && !isStopped();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache reports both fresh downloads and files it already had; both feed the receiver.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED_ACTION);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no late cache report can start a new track while the service
        // is torn down.
        unregisterReceiver(cacheReceiver);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens get the service object itself and call its public methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            // Resume happens only when paused on the same track at that index (same uri and
            // title). For example, paused on index 2, a PLAY with TRACK_INDEX 2 resumes, while 3,
            // or a missing extra (0), restarts from the start.
            if (isPaused() && (playlist != null) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else
                play(index);
        } else if (getPauseAction().equals(action)) {
            // A Preparing player is not paused.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action) && (playlist != null)) {
            // At the first track, previous() keeps the index unless ALL_TRACKS wraps, so play()
            // restarts the same track.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && (playlist != null)) {
            // MANUAL moves on even under ONE_TRACK; past the end without ALL_TRACKS the index
            // becomes -1 and play() stops.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Starts the item at index of the playlist from its start; an invalid index stops. */
    private void play(int index) {
        // Releasing first means an invalid index or a failed start leaves no old player running.
        releasePlayer();
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // Keeps the playlist's index on this track, so advance() and previous() step from it.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String cached = cachedFiles.get(currentItem.uri);
        // Assets never stream. For example, a track whose cached file was deleted since the cache
        // reported it streams from its uri again.
        streaming = !currentItem.isAsset() && ((cached == null) || !new File(cached).exists());
        // Sent before the state goes to Preparing.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // With folder "audio" and uri "a.mp3" this opens "audio/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed once setDataSource returns; the player does not need this descriptor
                    // object afterwards.
                    afd.close();
                }
            } else
                player.setDataSource(streaming ? currentItem.uri : cached);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset, a bad path or URL, and player state errors.
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        // Only a real transition broadcasts, so repeated stops are silent.
        if (!isStopped()) {
            setState(PlaybackState.Stopped);
            Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", "");
            broadcast(intent);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Frees the native player; the null marks that none is held.
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        // For example, fail("error 1") on a track titled Song gives "Unable to play Song: error
        // 1", and a null message gives "Unable to play Song".
        intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + currentItem.title + ((message != null) ? ": " + message : ""));
        broadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // PLAYER_TYPE is always 0 here; CURRENT_ITEM travels as a Parcelable AudioItem.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from the service carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the sound first, then reports Playing, then the title as the now-playing text.
        mp.start();
        setState(PlaybackState.Playing);
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title);
        broadcast(intent);
    }

    /** At the end of a track the playlist moves on by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK lets ONE_TRACK replay the same index; at the end of the list without
        // ALL_TRACKS the index is -1, so play() stops.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what);
        // Returning true marks the error handled, so the MediaPlayer does not call onCompletion
        // after it.
        return true;
    }
}
