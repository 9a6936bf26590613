/*
 * A background service that loads, expands and saves one playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL action intents, and reports each outcome as a broadcast. IntentService runs the
 * queued intents one at a time on a worker thread, while CANCEL is acted on earlier in
 * onStartCommand on the main thread. Every step records a PlaylistStatus both in a field and in a
 * private SharedPreferences entry, which the static isLoading, isExpanding and isSaving helpers
 * read back. The playlist itself lives in a static field, so EXPAND and SAVE work on whatever a
 * previous LOAD, EXPAND or setCurrentPlaylist left there.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 IntentService for managing playlist processing operations.
 */
public class Audio289617_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by updateStatus and read on the main thread by onDestroy, hence
     * volatile; broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy may set its state to CANCELLED
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    public Audio289617_PlaylistManager() {
        super("Audio289617_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opens and is fresh; status is set to STALE, FRESH, NOT_FOUND or
     * ERROR_LOADING, or left as it was if the loader ends cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisecs) {
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load(), so time spent reading the file is not counted
                // in its age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    // Example with the default limit of 86,400,000 ms: a file last modified 25
                    // hours earlier gives fileAge 90,000,000, which exceeds the limit, so the
                    // status becomes STALE and null is returned. A timestamp in the future gives a
                    // negative age and is also STALE; a limit of zero or less turns the check off.
                    long fileAge = currentTimeMillis - lastModified;
                    // Don't load the playlist if a maximum age was specified, and the file's
                    // age is either negative or older than the specified maximum age.
                    if (maxAge_millisecs > 0 && (fileAge < 0 || fileAge > maxAge_millisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = playlistLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returned as UNKNOWN when no status has ever been written to the preferences file that
        // updateStatus uses.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save a complete playlist to the specified filename. Updates the status to
        // indicate whether the operation(s) succeeded or not.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Kept in the field so that a CANCEL arriving during the save can reach it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            // Nothing to save with; leave the status as it is.
        }
        else {
            try {
                playlistLoader.save(this, filename);

                // SAVED is recorded before the PLAYLIST_SAVED broadcast, so a receiver that calls
                // readStatus sees the final state.
                updateStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(
                        "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every state change passes through here, so the field and the stored copy always agree after
     * it returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (settings != null) {
            prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast a message containing the current error status, and optionally the filename and
        // playlist ID.
        Intent localIntent = new Intent();
        localIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at call time, which is why every caller runs updateStatus
        // before this.
        localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(localIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand counts as loading, too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand also counts as saving, so during an EXPAND all three helpers return true.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader whose status is SAVING is left to finish, while an active expander is cancelled
        // in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // Default maximum age is 1000 * 3600 * 24 = 86,400,000 ms, one day, which still
                // fits in an int before widening to long.
                long maxAge_millisecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 3600 * 24);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge_millisecs);
                    // Cancellation is checked first, so even a playlist that did load is discarded
                    // and never published once any cancel signal is set.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast includes
                        // the status so receivers can tell these apart.
                        Intent localIntent = new Intent();
                        localIntent.setAction(
                                "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
                                status.name());
                        localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(localIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast, so a receiver can
                            // fetch the new playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Resources res;
                Playlist playlist = currentPlaylist;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    int res_Files = intent.getIntExtra(
                            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);;
                    int res_Titles = intent.getIntExtra(
                            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int res_Descriptions = intent.getIntExtra(
                            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int res_TrackTypes = intent.getIntExtra(
                            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then records ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;

                    // A CANCEL already received stops the expand before it starts, and the check
                    // further down is skipped because its final branch tests !cancelled.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null && (res = getResources()) != null) {
                        newPlaylist = null;
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            // Each id must name a string array resource, since getStringArray
                            // throws Resources.NotFoundException otherwise.
                            String[]    files = res.getStringArray(res_Files),
                                        titles = res.getStringArray(res_Titles),
                                        descriptions = res.getStringArray(res_Descriptions),
                                        trackTypes = res.getStringArray(res_TrackTypes);

                            // Carries the source playlist's metadata over to the expanded one;
                            // only the track lists come from the resources.
                            playlistExpander.annotation = playlist.annotation;
                            playlistExpander.image = playlist.image;
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.info = playlist.info;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during expand() takes priority over any result it produced, so the
                    // current playlist remains unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    "com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, as in LOAD, so
                            // receivers see the expanded version.
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            sendBroadcast(localIntent);
                        }

                        // When saving follows, the status moves from EXPANDED through SAVING to
                        // SAVED or ERROR_SAVING, all within this one intent.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPAND needs a current playlist; without one it fails without naming a
                    // playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded here, but savePlaylist replaces it with ERROR_SAVING if no
                // playlist is current or the filename is missing.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL can stop work already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289617.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService for queuing;
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
