/*
 * Runs playlist work one queued intent at a time on the IntentService worker thread: loading a
 * playlist file from disk, expanding the current playlist from string-array resources, and saving
 * it, with outcomes reported through broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, an inline expand branch, or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, both in a field and in SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context without binding. SAVE and
 * EXPAND act on whatever the static current playlist holds at that moment, so a successful LOAD or
 * a setCurrentPlaylist call must come first. A CANCEL intent takes effect in onStartCommand on the
 * main thread, where it sets a flag and cancels the loader and expander while the worker may still
 * be busy.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio Background Service that manages the Playlist storage and expansion. Largely operates
 * on a FIFO processing pattern (one request at a time) of expensive tasks that are best run in
 * the background.
 *
 * Downstream activities can use methods like isLoading(), isExpanding() or isSaving()
 * to check whether this service is busy processing. They can then register broadcast
 * listeners to handle events that are broadcast when the service finishes its tasks
 */
public class Audio289675_PlaylistManager extends IntentService {

    // The currently loaded/expanded playlist
    private static volatile Playlist currentPlaylist;

    // Persists stored/expanded playlists to disk (and loads them)
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Set by onStartCommand when a CANCEL arrives and read by onHandleIntent on the worker thread;
     * volatile makes that cross-thread write visible. Nothing in this class sets it back to false,
     * so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Created anew for each EXPAND request and kept in a field so that onStartCommand and
     * onDestroy, running on the main thread, can reach it and cancel it.
     */
    private volatile com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to tell receivers why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Must have a default constructor
    // Since this service is an IntentService it gets run on a separate worker thread
    public Audio289675_PlaylistManager() {
        // The name given to super names the single worker thread that runs onHandleIntent.
        super("Audio289675_PlaylistManager");
    }

    /**
     * Static, so the value is shared by every instance and outlives the service itself; it stays
     * null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check. Otherwise returns
     * null, with status NOT_FOUND, ERROR_LOADING or STALE; a failed load also sets ERROR_LOADING,
     * and a cancelled one leaves the caller's LOADING status as it is.
     */
    private Playlist loadPlaylist(final String filename, final long maxCacheAgeMillis) {
        Playlist nplaylist = null;
        // A new loader is built on each call and stored in the field, not a local, so that a
        // CANCEL handled in onStartCommand can mark this same loader cancelled.
        playlistFile = new com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                // Try synchronous load from disk on the current worker thread
                long now = System.currentTimeMillis();
                // Blocks the worker thread until the read ends; now is taken before the load so
                // the age is measured from the moment the request started.
                playlistFile.load(this, filename);

                                // Loaded from DISK
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancel no status is written here, so the caller's LOADING remains and
                // onHandleIntent later spots the cancel through isCancelled.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                                        // Processing was cancelled or failed
                } else {
                    // Check Max Age (only when a positive max age is given)
                    long age = now - playlistFile.timestamp;
                    // Example with the default one-day limit of 86,400,000 ms: a file stamped 25
                    // hours ago gives age 90,000,000, which is over the limit, so the status is
                    // STALE and null is returned. A negative age (timestamp in the future) is also
                    // STALE, and a limit of zero or less skips the check.
                    if ((maxCacheAgeMillis > 0) && ((age < 0) || (age > maxCacheAgeMillis))) {
                        // Too old from a disk cache perspective - it's still valid just STALE
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Return this 'fresh' playlist
                        nplaylist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // otherwise the IOException handler would take it and a missing file would report
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Non-null only on the FRESH path; every other outcome returns null and leaves the reason
        // in status.
        return nplaylist;
    }

    // Returns current process status (if one exists)
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status has ever been stored.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        // Same preferences file and STATUS key that setStatus writes, so this reads the most
        // recent status from any component without holding a service instance.
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager",
                                         Context.MODE_PRIVATE);
        if (null != sharedPreferences)
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                                                                                   PlaylistStatus.UNKNOWN.name()));
            }

        return currentStatus;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        boolean bSaved = false;

        // A null playlist, a null filename or an empty filename skips the save entirely and falls
        // through to ERROR_SAVING with an error broadcast.
        if ((null != playlistToSave) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader(playlistToSave);
            if (null == playlistFile)
                return;
            try {
                // Block the worker thread to save playlist synchronously to disk
                playlistFile.save(this, filename);
                // Reached only when save returns without throwing, so SAVED and bSaved are set
                // only after the data has been written.
                setStatus(PlaylistStatus.SAVED);
                bSaved = true;

                // Notify client(s) that we have SAVED the playlist
                Intent intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Every path that does not reach bSaved = true, including a caught IOException, ends here.
        // The status is set before broadcastError because that method copies the status field into
        // the STATUS extra.
        if (!bSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Helper to set process status + store in SharedPreferences
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first so that a broadcast sent later on this thread reports the new
        // value.
        status = newStatus;

        final SharedPreferences sharedPreferences =
                        getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager",
                                                        Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            final Editor sharePrefEditor = sharedPreferences.edit();
            if (null != sharePrefEditor) {
                sharePrefEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so by the time a later
                // broadcast goes out, getStatus in any receiver already returns this value.
                sharePrefEditor.commit();
            }
        }
    }

    /**
     * STATUS always comes from the status field; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());

        if (null != filename)
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // True only while an EXPAND request is in progress.
        return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here, so callers see busy for both LOAD and EXPAND work.
        return ((PlaylistStatus.LOADING == currentStatus) ||
                (PlaylistStatus.EXPANDING == currentStatus));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand request can end with an automatic save.
        return ((PlaylistStatus.SAVING == currentStatus) ||
                (PlaylistStatus.EXPANDING == currentStatus));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
                // Cancel any on-going process (if possible)
        if ((PlaylistStatus.SAVING != status) &&
                (null != playlistFile) && (playlistFile.isPending() || playlistFile.isRunning())) {
            // The loader is marked cancelled only when the status is not SAVING, so a write to
            // disk that is in progress is left to finish.
            playlistFile.state = com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expansion is cancelled before the service is torn down.
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handle a request to process a command in a background thread. Results are
     * returned via broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so isLoading is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

                // A null or empty filename goes straight to ERROR_LOADING.
                if ((null != filename) && (!"".equals(filename))) {
                    final Playlist loadedPlaylist;

                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                                        // Loading may have been cancelled in the meantime
                    if (cancelled || ((null != playlistFile) && playlistFile.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {

                        // The cancel check covers the flag, this request's loader, and any
                        // expander left over from an earlier EXPAND. CANCELLED_LOADING replaces
                        // whatever loadPlaylist stored, and a playlist loaded anyway is not
                        // installed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (null != loadedPlaylist) {
                            // Issue broadcast if playlist file is loaded.
                            if (null != loadedPlaylist) {
                                Intent bintent = new Intent();
                                bintent.setAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver that calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                bintent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bintent);
                            }
                        } else {
                                                        // The playlist could not be loaded; the status tells why
                            Intent bintent = new Intent();
                            // STATUS here is NOT_FOUND, ERROR_LOADING or STALE.
                            bintent.setAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason stored by loadPlaylist so receivers can tell a
                            // missing file from an error or a stale cache.
                            bintent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                            bintent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bintent);
                        }
                    }
                                    } else {
                                        // Reports the missing filename as a load error.
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so isExpanding, isLoading and isSaving all return
                // true while this runs.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the source partway through the request.
                final Playlist loadedPlaylist = currentPlaylist;
                if (null != loadedPlaylist) {
                    final String expandedFromPlaylistId = loadedPlaylist.id;
                    // The four resource ids default to 0 when the extra is absent; each one is
                    // passed to getStringArray below, which throws Resources.NotFoundException for
                    // an id it cannot find.
                    final int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                                                                                                            0);
                    final int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                                                                                                        0);
                    final int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                                                            0);
                    final int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                                                            0);
                    final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    boolean bAutoSave = false;

                    // A null filename passes the empty-string test. If auto-save was requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if ((!"".equals(filename)) &&
                                intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                            false)) {
                        bAutoSave = true;
                    }

                    final Playlist expandedPlaylist;
                    // A CANCEL received before this point is reported at once with the source
                    // playlist id, and no expansion is attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;

                    } else if (null != loadedPlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander takes the source playlist's id and name; the metadata
                            // fields copied below carry annotation, creator, image and info into
                            // the expanded playlist.
                            expander = new com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                                                                    loadedPlaylist.name);
                            if (null != expander) {
                                String resourceFiles[] =
                                                resources.getStringArray(filesResId);
                                String resourceTitles[] =
                                                resources.getStringArray(titlesResId);
                                String resourceDescrptions[] =
                                                resources.getStringArray(descriptionsResId);
                                String resourceTrackTypes[] =
                                                resources.getStringArray(trackTypesResId);
                                expander.annotation = loadedPlaylist.annotation;
                                expander.creator = loadedPlaylist.creator;
                                expander.image = loadedPlaylist.image;
                                expander.info = loadedPlaylist.info;
                                                        // expand receives the four parallel arrays from the
                                                        // resource ids, and build produces the resulting
                                                        // playlist.
                                                        expandedPlaylist =
                                        expander.expand(resourceFiles, resourceTitles,
                                                                resourceDescrptions,
                                                                resourceTrackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else
                        expandedPlaylist = null;

                                        // A cancel that lands during expand is reported with the
                                        // id of the playlist the expansion started from.
                                        if ((null != expander) && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, expandedFromPlaylistId);
                    } else {
                                                // Broadcast RESULT
                        if (null != expandedPlaylist) {
                                                        setStatus(PlaylistStatus.EXPANDED);
                            if (null != expandedPlaylist) {
                                                                Intent bintent = new Intent();
                                bintent.setAction("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, and the PLAYLIST_ID extra carries the expanded
                                // playlist's id.
                                setCurrentPlaylist(expandedPlaylist);
                                bintent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(bintent);
                            }
                                                        // The auto-save runs after the EXPANDED broadcast,
                                                        // so the final stored status becomes SAVED or
                                                        // ERROR_SAVING instead of EXPANDED.
                                                        if (bAutoSave)
                                                                savePlaylist(expandedPlaylist, filename);

                        } else if (!cancelled) {
                            // Skipped when cancelled, because the cancel branch above has already
                            // set CANCELLED_EXPANDING and sent the error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedFromPlaylistId);
                        }
                    }
                } else {
                                    // With no current playlist there is nothing to expand, so the
                                    // error carries neither a filename nor an id.
                                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, null);
                            }

                        } else if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                                // Saves whatever the static current playlist holds; when it is
                                // null, savePlaylist reports ERROR_SAVING.
                                savePlaylist(currentPlaylist, filename);
                        } else if ("com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
                }
        }

        /**
         * Runs on the main thread for every start request, before the intent is queued, so a
         * CANCEL can act while the worker thread is still inside an earlier onHandleIntent.
         */
        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handle a request to cancel this service
        if ((null != intent) && "com.cymelia.gsdcysdvcytccft.Audio289675.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        // The flag is checked by onHandleIntent after the blocking load and before expanding.
        cancelled = true;

        if (null != playlistFile)
        playlistFile.state = com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Cancelling the expander lets the in-progress EXPAND branch detect it through
        // isCancelled; stopSelf then asks the system to end the service.
        if (null != expander) {
        expander.cancel();
        }

        // Stop this service
        this.stopSelf();
        }

        // super queues every intent, CANCEL included; a queued CANCEL later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
        }

}
