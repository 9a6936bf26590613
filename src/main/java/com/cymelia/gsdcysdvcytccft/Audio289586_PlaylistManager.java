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
 * This service is always started via an intent.
 * It loads, expands and saves the current playlist in the background.
 */
public class Audio289586_PlaylistManager extends IntentService {
    /**
     * Playlist that is currently loaded/being loaded or that has recently been expanded
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Playlist loader - we'll keep track of this in case we need to cancel
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Playlist expander - we'll keep track of this in case we need to cancel
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set if we've been cancelled
     */
    private volatile boolean cancelled;
    /**
     * Current playlist loading status (also cached in shared preferences)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets an identifier
     */
    public Audio289586_PlaylistManager() {
        super("Audio289586_PlaylistManager");
    }

    /**
     * Returns the current playlist
     *
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the saved playlist status from shared preferences.
     *
     * @param context - context used to read the shared preferences
     * @return saved playlist status
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the file name and "STATUS" key written by saveStatus. The stored value must
        // be a PlaylistStatus constant name, since valueOf throws IllegalArgumentException for any
        // other string.
        final SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Stores the current playlist
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the PlaylistManager service in the process of expanding a playlist?
     *
     * @param context - context used to read the shared preferences
     * @return true if status = EXPANDING
     */
    static boolean isExpanding(final ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager service in the process of loading or expanding a playlist?
     *
     * @param context - context used to read the shared preferences
     * @return true if status = LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager service in the process of saving or expanding a playlist?
     *
     * @param context   - context used to read the shared preferences
     * @return true if status = SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
    * Service lifecycle methods
    * */

    /**
     * The service is starting, due to a call to startService()
     * */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The service is ending
     * */
    @Override
    public void onDestroy() {
        // A loader made by savePlaylist is not marked cancelled here, so a save that is still
        // running is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
    * Thread lifecycle methods
    * */

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * All requests are handled on a single worker thread -- they may take as
     * long as necessary (and will not block the application's main loop), but
     * only one request will be processed at a time.
     * <p/>
     *
     * @param intent Identifies the current task to be done
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /*
            * ACTION_LOAD
            * */

            if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.LOAD".equals(action)) {
                // Status is written before the work starts, so isLoadingOrExpanding reports
                // LOADING from any component while the file is read.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours. A value of 0 or less turns the staleness check in
                // loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // 24 hours
                // A null or empty filename fails at once with ERROR_LOADING; loadPlaylist is never
                // called.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A CANCEL handled in onStartCommand on the main thread can arrive while the
                    // load runs, so the flags are checked only after it returns.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist. The status stays FRESH, as
                            // set by loadPlaylist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        } else {
                            // Reached with status STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist. The
                            // status name goes out as an extra.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                /*
                * ACTION_EXPAND
                * */

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist held in the static field, so a LOAD must have
                // succeeded first; otherwise this ends in ERROR_EXPANDING.
                final Playlist initialPlaylist = getCurrentPlaylist();
                String initialPlaylistName = null;
                String filename = null;
                boolean save = false;
                if (initialPlaylist != null) {
                    initialPlaylistName = initialPlaylist.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResourceId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResourceId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResourceId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    // Covers a cancel that arrived before expansion started.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistName);
                    } else if (initialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before expand runs, so onStartCommand can cancel
                            // it part way through.
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descs = resources.getStringArray(descsResourceId);
                                final String[] types = resources.getStringArray(typesResourceId);
                                expander.annotation = initialPlaylist.annotation;
                                expander.creator = initialPlaylist.creator;
                                expander.image = initialPlaylist.image;
                                expander.info = initialPlaylist.info;
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistName);
                    } else if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                        // Saving follows the EXPANDED broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistName);
                    }
                } else {
                    // No playlist had been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                /*
                * ACTION_SAVE
                * */

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));

                /*
                * ACTION_CANCEL
                * */

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.CANCEL".equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Entry point of the service - all intents pass through this method
     *
     * @param intent
     * @param flags
     * @param startId
     * @return super.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL handled
        // only in onHandleIntent would wait until the running job finished.
        if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // tell any running background processes such as those we've started in onHandleIntent that they're cancelled
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }

        // The CANCEL intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
    * Utility methods
    * */

    /**
     * Loads a playlist from file and saves the resulting status
     *
     * @param filename
     * @param maxAgeMillis - handle stale files - forces loader to not load the file if it's older than this
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL in onStartCommand can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the start of the load. With maxAgeMillis 86400000, a file
                // stamped 10 hours earlier is FRESH, one stamped 25 hours earlier is STALE, and a
                // timestamp in the future gives a negative age, which also counts as STALE.
                final long t = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, null is returned and the status stays LOADING; if
                // it has an error, null is returned and the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = t - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to file then broadcasts status
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field. With status SAVING, onDestroy leaves it
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Only the successful path returns here. Bad input and IOException both fall
                // through to ERROR_SAVING.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the playlist status to persistent storage
     *
     * @param status
     */
    private void saveStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
        this.status = status; // and remember in member variable
        final SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on this worker thread, so loadStatus in another
                // component sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent
     *
     * @param filename
     * @param playlistName - only used when status = CANCELLED_EXPANDING or ERROR_EXPANDING
     */
    private void broadcastError(final String filename, final String playlistName) {
        final Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289586.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the last saveStatus call, so callers set the status before calling
        // this.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistName != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        sendBroadcast(intent);
    }
}
