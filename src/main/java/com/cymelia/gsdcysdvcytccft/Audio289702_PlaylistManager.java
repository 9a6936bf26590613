/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome through broadcasts and a status stored in shared preferences. LOAD reads a file through
 * a PlaylistLoader and rejects it when it is older than a maximum age; a successful load becomes
 * the static current playlist. EXPAND rebuilds that current playlist from four string-array
 * resources and can chain into a save, while SAVE writes the current playlist to a file. Status
 * changes go through setStatus, which updates the field and the preference, so the static helpers
 * can query progress from any context. CANCEL is intercepted in onStartCommand on the main thread
 * and flags the running loader or expander.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289702_PlaylistManager
extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; broadcastError copies it into its intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, and marked cancelled from the main thread by onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Static, so it is shared by every instance and outlives the service; it is set by a
     * successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static volatile Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled = false;

    public Audio289702_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio289702_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the read is cancelled, fails or is too old. On cancel the stored
     * status is left as the caller set it, so it usually stays LOADING; on failure it is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Holds the current time at first, then becomes the elapsed time once the loader's
                // timestamp is subtracted.
                long age = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Cancellation is checked before failure, so a cancelled read returns null without
                // touching the stored status.
                if (this.loader.isCancelled()) return playlist;
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with the default maxAge of 86400000 and a file stamped 90000000 ms ago,
                // age exceeds maxAge and the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE.
                age -= this.loader.timestamp;
                // A non-positive maxAge accepts a playlist of any age
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is only built after the age check passes.
                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; setStatus writes to the same file and key.
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager", 0);
        PlaylistStatus result = playlistStatus;
        if (sharedPreferences == null) return result;
        result = playlistStatus;
        if (!sharedPreferences.contains("STATUS")) {
            return result;
        }
        // valueOf throws for a string that is not a constant name, but setStatus only ever stores
        // name() values.
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist being saved; onDestroy leaves it alone while status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // SAVED is stored before the PLAYLIST_SAVED broadcast, so receivers that call
            // getStatus already see it.
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(intent);
            return;
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Writes the same preference that the static getStatus reads, so other components can
        // follow progress without binding.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager", 0);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", playlistStatus.name());
        // commit writes synchronously, so the value is persisted before any broadcast that
        // follows.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field, so callers set the error status before calling this.
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio289702_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the persisted status, not this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = Audio289702_PlaylistManager.getStatus(wrapper);
        if (playlistStatus == PlaylistStatus.LOADING) return true;
        if (playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = Audio289702_PlaylistManager.getStatus(wrapper);
        if (playlistStatus == PlaylistStatus.SAVING) return true;
        if (playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled here; only a pending or running load is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own method, whereas the loader's state is set
        // directly.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms is 24 hours; any value of 0 or less disables the age
            // check in loadPlaylist.
            long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Any cancellation signal wins over the result, so even a successfully loaded playlist
            // is discarded and reported as CANCELLED_LOADING.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist == null) return;
                intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only on a successful load; failures leave the
                // previous one in place.
                Audio289702_PlaylistManager.currentPlaylist = playlist;
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            }
            intent = new Intent();
            intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
            // after a cancelled read.
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(intent);
            return;
        } else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on the current playlist, so a LOAD or an earlier EXPAND must
            // have succeeded first.
            Playlist playlist = Audio289702_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Resource ids default to 0 when the extra is missing, and getStringArray throws
            // Resources.NotFoundException for id 0.
            int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            // An empty filename disables the chained save, but a missing filename does not, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            // A cancel that arrived before this point stops the work before any resources are
            // read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else {
                expanded = null;
                if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist so the expanded one
                            // keeps its annotation, image, creator and info.
                            this.expander.annotation = playlist.annotation;
                            this.expander.image = playlist.image;
                            this.expander.creator = playlist.creator;
                            this.expander.info = playlist.info;
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled expansion is reported
            // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
                intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the current playlist lets a later SAVE write the expanded version.
                Audio289702_PlaylistManager.currentPlaylist = expanded;
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.sendBroadcast(intent);
            }
            if (!saveAfterExpanding) return;
            // The save runs on the same worker thread right after the PLAYLIST_EXPANDED broadcast,
            // so receivers first see EXPANDED and then SAVING.
            this.savePlaylist(expanded, filename);
            return;
        } else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING on bad input.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio289702_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            return;
        } else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL can reach work
        // already running on the worker thread; super still queues the intent, and onHandleIntent
        // ignores it.
        if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // expander still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
