/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Every step writes its PlaylistStatus both to a
 * field and to private SharedPreferences under "STATUS", so the static helpers can report progress
 * from any ContextWrapper without a service instance. Outcomes go out as broadcasts carrying
 * filename, playlist id or status extras. The static currentPlaylist links the actions: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main
 * thread, which flags the loader and expander the worker is using.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289653_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;

    public Audio289653_PlaylistManager() {
        super("Audio289653_PlaylistManager");

        // Only the field starts at UNKNOWN; the persisted value is left as it was until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale file or error. A cancelled open leaves the status as
     * the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader goes into the field before loading, so a CANCEL arriving in
        // onStartCommand marks this loader and not an earlier one.
        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                // Age is measured from this moment. With the default maxAgeMillis of 86400000 and
                // a file modified two days ago, the age is about 172800000, which is greater than
                // the maximum, so the result is STALE. A timestamp in the future gives a negative
                // age and is also STALE. A maxAgeMillis of zero or less skips the check entirely.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);

                // A failure records ERROR_LOADING before the combined check. A cancellation alone
                // sets nothing, so the status stays LOADING.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // just to be clear
                    playlist = null;
                }
                else {
                    long fileModifiedAgeMillis = now - playlistLoader.timestamp;

                    if (maxAgeMillis > 0 &&
                        (fileModifiedAgeMillis < 0 || fileModifiedAgeMillis > maxAgeMillis)) {
                        // playlist too old, don't read it
                        playlist = null;

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component. It returns
     * UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager",
                                                           MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Static and volatile, so it outlives each service instance within the process and writes from
     * the worker thread are visible to other threads.
     */
    private static volatile Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves only a non-null playlist with a non-empty filename. Every other path, including an
     * IOException from save, leaves saved false and ends in ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (null != playlist && null != filename && 0 != "".compareTo(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field like a loading loader, but onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (null == playlistLoader) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                saved = true;

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();

                broadcast.setAction(
                        "com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // The filename may be null here; broadcastError then omits the FILENAME extra.
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is persisted before the broadcast that
     * usually follows, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager",
                                                       MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first and then broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();

        broadcastError.setAction("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastError.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastError.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastError);
    }

    /**
     * These helpers test the persisted value, which stays until the next setStatus, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private volatile boolean cancelRequested;

    @Override
    public void onDestroy() {
        // Only a loader that is pending or running is marked cancelled, and none while a save is
        // under way.
        if (PlaylistStatus.SAVING != status &&
            null != playlistLoader &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != playlistExpander &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;

                // LOADING is persisted before the filename is checked, so a missing or empty
                // filename goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename =
                    intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillis =
                    intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);

                if (null != playlistFilename && 0 != "".compareTo(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                    // Once a CANCEL arrives, cancelRequested stays true for the rest of this
                    // service instance. A cancelled expander left over from an earlier EXPAND also
                    // sends this load down the cancelled path.
                    if (cancelRequested ||
                        (null != playlistLoader && playlistLoader.isCancelled()) ||
                        (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFilename, null);
                    }
                    else {
                        if (null != playlist) {
                            // load succeeded
                            if (null != playlist) {
                                Intent broadcastLoaded = new Intent();

                                broadcastLoaded.setAction(
                                        "com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Updated before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;

                                broadcastLoaded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                                                         playlistFilename);

                                sendBroadcast(broadcastLoaded);
                            }
                        }
                        else {
                            // load didn't succeed
                            Intent broadcastNotLoaded = new Intent();

                            broadcastNotLoaded.setAction(
                                    "com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader was cancelled.
                            broadcastNotLoaded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
                                                        status.name());
                            broadcastNotLoaded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                                                        playlistFilename);

                            sendBroadcast(broadcastNotLoaded);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFilename, null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND uses currentPlaylist as its source. If it is null, the result is
                // ERROR_EXPANDING with an ERROR broadcast that has neither a filename nor an id.
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist srcPlaylist = currentPlaylist;

                if (null != srcPlaylist) {
                    String playlistId = srcPlaylist.id;

                    // Each missing resource-id extra defaults to 0.
                    int filesResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename =
                            intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, because "".equals(null) is
                    // false. If SAVE_AFTER_EXPANDING is true, savePlaylist then receives null and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(saveFilename) &&
                            intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    boolean cancelReported = false;

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, srcPlaylist.id);
                        cancelReported = true;
                    }
                    else if (null != srcPlaylist) {
                        Resources resources = getResources();

                        if (null != resources) {
                            // The expander is built from the source id and name; the metadata
                            // fields are copied below so the expanded playlist keeps them.
                            playlistExpander =
                                new Playlist.PlaylistExpander(srcPlaylist.id,
                                                              srcPlaylist.name);

                            if (null != playlistExpander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.annotation = srcPlaylist.annotation;
                                playlistExpander.creator = srcPlaylist.creator;
                                playlistExpander.image = srcPlaylist.image;
                                playlistExpander.info = srcPlaylist.info;

                                // Resolves the four arrays in this order and passes them to
                                // expand, which returns the builder for the expanded playlist.
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel requested before building has already been reported above, so it
                    // ends in CANCELLED_EXPANDING.
                    if (cancelReported) {
                        // already reported as cancelled
                    }
                    else if (null != playlistExpander && playlistExpander.isCancelled()) {
                        // Expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // The id is taken from the source playlist, because no expanded playlist
                        // is used on this path.
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (null != playlist) {
                                Intent broadcastExpanded = new Intent();

                                broadcastExpanded.setAction(
                                        "com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the source, so a later SAVE or
                                // EXPAND works on the expanded version.
                                currentPlaylist = playlist;

                                broadcastExpanded
                                        .putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
                                                  playlist.id);

                                sendBroadcast(broadcastExpanded);
                            }

                            // Runs after the EXPANDED broadcast, so listeners see EXPANDED first
                            // and then SAVING with SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // This will take care of setting STATUS
                                // properly (i.e. to SAVING/SAVED/ERROR_SAVING).
                                savePlaylist(playlist, saveFilename);
                            }
                        }
                        else {
                            // 'playlist' being built turned up null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its checks pass. If they fail, the status
                // goes from SAVING straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches an active
        // loader or expander right away instead of waiting behind queued work.
        boolean stopService = false;

        if (null != intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289653.PlaylistManager.action.CANCEL".equals(action)) {
                // OK try to stop
                cancelRequested = true;

                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                stopService = true;
            }
        }

        if (stopService) {
            // Asks the service to stop. onDestroy then cancels whatever loader or expander is
            // still pending or running.
            stopSelf();
        }

        // The superclass still queues the intent, including a CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
