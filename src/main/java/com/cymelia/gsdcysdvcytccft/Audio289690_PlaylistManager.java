/*
 * Runs playlist load, expand and save requests one at a time on a background worker. The working
 * playlist sits in a static field shared by every instance, and progress is kept in a
 * SharedPreferences status entry that static helpers can read from any component. LOAD reads a
 * file through a loader and keeps the result only if it is fresh enough; EXPAND builds a new
 * playlist from the current one plus four string-array resources and may then save it; SAVE writes
 * the current playlist to a file. Each outcome is reported by broadcast, with the status written
 * before the matching broadcast is sent. A CANCEL request acts as it arrives rather than waiting
 * in the queue, flagging the running loader or expander.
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

public class Audio289690_PlaylistManager extends IntentService {

    /**
     * Static, so a playlist loaded or expanded by one service instance stays available after that
     * instance is destroyed; EXPAND and SAVE both start from it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it for its
     * STATUS extra, while static callers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this instance's life and makes later queued work report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, from either a load or a save, so onStartCommand and onDestroy
     * on the main thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last expander created by EXPAND; it is left in place afterwards, so its cancelled state also
     * counts in the cancellation check of a later LOAD on this instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio289690_PlaylistManager() {
        super("Audio289690_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. When the
     * loader is cancelled, the status is left as set by the caller (LOADING); when it failed, the
     * status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMS) {
        // Stays null on every path except a fresh, successful load.
        Playlist loadedList = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // A playlist is not fresh if its timestamp (age) is more than the age specified, either less than 0 or GT max
                // ... therefore, if maxAgeMS is less than or equal to 0, this test is ignored
                long nowMS = System.currentTimeMillis();
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                loader.load(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMS = nowMS - loader.timestamp;
                    // Accepts the playlist when the age lies in 0..maxAgeMS inclusive; with the
                    // one-day default, a file stamped two hours earlier (age 7200000) is fresh,
                    // while a timestamp in the future gives a negative age and is treated as
                    // stale.
                    if (maxAgeMS <= 0L || (!(playlistAgeMS < 0L) && !(playlistAgeMS > maxAgeMS))) {
                        loadedList = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedList;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component can query it
     * without a running service; UNKNOWN when nothing has been stored. The stored string must be
     * an enum constant name, which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            theStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new loader wrapping the playlist, then broadcasts PLAYLIST_SAVED with the
     * path; any failure sets ERROR_SAVING before the error broadcast, so its STATUS extra reads
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filePath) {

        if (playlist == null || filePath == null || (filePath != null && "".equals(filePath))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null path reaches broadcastError as null, so that error broadcast carries no
            // FILENAME extra.
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means a CANCEL arriving now targets the save loader, though
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filePath);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * Updates both the field and the preferences entry; commit() writes synchronously, so a
     * receiver that calls getStatus after the following broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three checks read the persisted status, so they reflect the last state written by any
     * instance, even one that has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is marked cancelled, and only when no
            // save is in progress.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion in progress is cancelled on destroy whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; the action selects LOAD,
     * EXPAND or SAVE, and CANCEL or any other action does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first so isLoadingOrExpanding reports true for the whole
                // load; a cancelled loader leaves it in place until the check below.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000ms, i.e. ONE DAY
                // loadPlaylist() will use the maxAgeMS parameter to decide whether we can use the loaded playlist
                long maxAgeMS = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMS);
                    // Checked before the result, since a cancelled load returns null and would
                    // otherwise be reported as not loaded; this turns the LOADING left by a
                    // cancelled loader into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast, so a receiver can read it at once.
                            setCurrentPlaylist(loadedPlaylist);
                            intent2.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intent2);
                        }

                    } else {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND, or
                        // ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(intent2);
                    }
                } else {
                    // A null or empty file name never reaches the loader; the error broadcast
                    // carries FILENAME only for the empty string, not for null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistName = null;
                String fileName = null;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                // Expansion needs an existing current playlist, such as one set by an earlier
                // LOAD; without one the status goes straight to ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistName = currentPlaylist.id;
                    // All four ids must be supplied: a missing extra defaults to 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // The save flag is read for a null file name too, since only the empty string
                    // is excluded; savePlaylist then rejects the null path with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL received earlier in this instance's life reports cancellation at
                    // once and skips building; the final branch below tests the same flag, so no
                    // ERROR_EXPANDING follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // lines below copy its annotation, creator, image and info, so the
                            // expanded playlist keeps that metadata while expand() adds tracks
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.annotation = currentPlaylist.annotation;
                                expander.creator = currentPlaylist.creator;
                                expander.image = currentPlaylist.image;
                                expander.info = currentPlaylist.info;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expand() takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    } else if (playlist != null) {
                        // EXPANDED is stored and broadcast with the new playlist's id before any
                        // save, which then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intent2.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a missing current playlist or file name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filePath);

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so
     * CANCEL takes effect while an earlier intent is still being handled on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id ends the service, which leads to onDestroy and its
                // cancellation of pending loader and expander work.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
