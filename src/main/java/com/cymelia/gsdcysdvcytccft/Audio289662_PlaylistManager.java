/*
 * Loads, expands and saves one playlist that is shared through a static field, and reports each
 * outcome as a broadcast. Work arrives as intents that onHandleIntent runs one at a time on the
 * service's worker thread. LOAD reads a file into the shared playlist if its timestamp is recent
 * enough. EXPAND rebuilds the shared playlist from four string-array resources and can then save
 * it, and SAVE writes the shared playlist to a file. Each step records a PlaylistStatus in a field
 * and in private shared preferences, which readStatus and the is... helpers poll. CANCEL is caught
 * in onStartCommand before queueing; it sets a flag, cancels the current loader or expander and
 * stops the service.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289662_PlaylistManager extends IntentService {

    // Constants.

    public static final String EVENT_PLAYLIST_EXPANDED =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast."
            + "PLAYLIST_EXPANDED";

    /**
     * Sent after a successful load with EXTRA_FILENAME only; receivers fetch the playlist itself
     * through getPlaylist, since sharedPlaylist is assigned before the broadcast.
     */
    public static final String EVENT_PLAYLIST_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast."
            + "PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS with the status recorded by loadPlaylist, such as STALE or NOT_FOUND,
     * plus EXTRA_FILENAME.
     */
    public static final String EVENT_PLAYLIST_NOT_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast."
            + "PLAYLIST_NOT_LOADED";

    public static final String EVENT_PLAYLIST_SAVED =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast."
            + "PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS taken from the status field at send time, plus EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID when the caller has one.
     */
    public static final String EVENT_ERROR =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent, LOAD uses 86400000 ms, that is 24 h, and a value of zero or
     * below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLIS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    /**
     * Each of these four extras is read as an int with default 0 and must name a string-array
     * resource.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has no effect when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private, so code outside this class cannot name these actions directly.
     */
    private static final String ACTION_LOAD =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.CANCEL";

    // Fields.

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread. It is never
     * cleared in this instance, so once set, any later LOAD or EXPAND handled by the same instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the load or save in progress.
     * savePlaylist reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance. LOAD, EXPAND and setPlaylist write it; EXPAND,
     * SAVE and getPlaylist read it.
     */
    private static volatile Playlist sharedPlaylist;

    public Audio289662_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio289662_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns a built playlist only when it is fresh. Otherwise it returns null, with the status
     * set to STALE, NOT_FOUND or ERROR_LOADING; after a cancelled loader, the status is left
     * alone.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before loading starts, so a CANCEL arriving during load can mark
        // this same loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began, not from when
                // it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                // 90000000, above the limit, so the status becomes STALE and null is returned.
                long age = now - loader.timestamp; // negative age means in the future
                // A timestamp later than now gives a negative age, which also counts as stale.
                // When maxAgeMillis is not positive, any age is accepted.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before IOException because FileNotFoundException is a subclass;
                // in the other order a missing file would be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that updateStatus writes, giving UNKNOWN if nothing
     * was written. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist ends at ERROR_SAVING with an error
        // broadcast, and no file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before writing so that onDestroy leaves this loader running rather
        // than marking it cancelled.
        updateStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader so its save method can write it to the file.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver calling readStatus sees it.
            updateStatus(PlaylistStatus.SAVED);
            final Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(EVENT_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component of the
     * process sees the new status. The preferences name must match the one in readStatus.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into EXTRA_STATUS, so every caller calls updateStatus first to
     * set the reason reported.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(EVENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the persisted status rather than the field, so callers outside the
     * service, and without an instance of it, can poll.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING is spared so a write is not abandoned partway. Only the flag is set,
        // and the loader is expected to notice it. An expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // just set a flag
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and overrides whatever
                    // status it recorded, so a load cut short by CANCEL reports CANCELLED_LOADING
                    // with the filename.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(EVENT_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sendBroadcast so a receiver that calls getPlaylist
                            // on this event gets the new playlist. The status stays FRESH as set
                            // in loadPlaylist.
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // passed along tells the receiver why.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever a previous LOAD or setPlaylist left in sharedPlaylist.
                // With none, it falls to ERROR_EXPANDING with an error broadcast that has no id.
                Playlist playlist = sharedPlaylist;
                Playlist expanded = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty check. The save then
                    // takes place, and savePlaylist rejects the null name with ERROR_SAVING.
                    saveAfterExpanding =
                            ! "".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Every one of the four ids must name a string-array resource;
                                // otherwise getStringArray throws Resources.NotFoundException, and
                                // the default of 0 names none.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.info = playlist.info;

                                expanded =
                                        expander
                                                .expand(files, titles, descriptions, trackTypes)
                                                .build();

                            }
                        }
                    }
                    // Checked before the expanded result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, so receivers and
                            // a following SAVE see the expanded version.
                            sharedPlaylist = expanded;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        // The !cancelled guard skips this error when the cancelled branch above
                        // has already broadcast CANCELLED_EXPANDING.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may at once replace SAVING with ERROR_SAVING when there is no
                // shared playlist or no filename.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, the cancel flag will have been set by the onStartCommand() method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that the
        // worker thread is doing now. stopSelf leads to onDestroy. Calling super still queues the
        // CANCEL intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
