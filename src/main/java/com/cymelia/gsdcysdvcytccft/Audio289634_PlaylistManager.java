/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a file into a
 * playlist, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. ACTION_CANCEL is intercepted in onStartCommand on the main thread,
 * so it can reach a job that is already running. Every state change goes through setStatus, which
 * writes it to SharedPreferences for the static readStatus helpers, and results are announced by
 * broadcasts. The static currentPlaylist links the jobs: LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it, so EXPAND and SAVE need a playlist loaded or set first.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads and expands playlists.
 *
 */
public class Audio289634_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds one status string under SHARED_PREFS_KEY_STATUS,
     * written by setStatus and read by readStatus.
     */
    public static final String SHARED_PREFS_KEY = "com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager";
    public static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private static final String BROADCAST_ACTION_BASE = "com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    private static final String ACTION_BASE = "com.cymelia.gsdcysdvcytccft.Audio289634.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String EXTRA_BASE = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * A loaded file older than this is reported STALE instead of being returned; INTERVAL_DAY is
     * 86,400,000 ms.
     */
    public static final long MAX_AGE_MILLISECS_DEFAULT = AlarmManager.INTERVAL_DAY;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist is kept after this service instance stops and the next instance's
     * EXPAND or SAVE can read it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Only ever set to true, by ACTION_CANCEL; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current job, kept in fields so the main thread can cancel
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // This is the default constructor--it's necessary so the service can be created.
    public Audio289634_PlaylistManager() {
        super("Audio289634_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels loading, unless a save is in progress, and cancels any
     * running expansion before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches the job the
        // worker is running; the cancel intent is still queued and then ignored in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels whatever loader or expander is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle actions in IntentService from background threads.
     * This is called on a worker thread so it's okay to do loading work here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so a null or empty filename goes
                // LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less turns off the staleness test in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // if playlist has been canceled, don't bother setting it as current...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The field is replaced before sendBroadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist; status stays FRESH, as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so later changes to the static field do not affect this
                // expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // A missing extra gives 0, and each ID is passed straight to getStringArray.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is chained only for a non-empty filename; savePlaylist checks for
                    // null and empty again.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // if playlist has been canceled, don't bother setting it as current...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResID);
                                // Id and name go to the constructor; these four fields are copied
                                // so the expanded playlist keeps the source metadata.
                                expander.info = playlist.info;
                                expander.creator = playlist.creator;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypesArray).build();
                            }
                        }
                    }
                    // The status test stops a second cancel broadcast when the one above was
                    // already sent.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        // Order here: EXPANDED, then the broadcast with the new id, then an
                        // optional save that moves status through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING through
                // savePlaylist's guard.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads playlist from file.
     *
     * @param filename     name of file to load
     * @param maxAgeMillis maximum age (in milliseconds) of cached copy to be used
     * @return loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load, not after it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and keeps the LOADING status; a failed load
                // returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default max age 86,400,000: a timestamp 90,000,000 ms
                    // before now gives age 90,000,000, which is over the limit, so STALE and null;
                    // a timestamp later than now gives a negative age and is STALE too.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Saves playlist in the background.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING report.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees the save loader, and it leaves that
            // loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    // Set only after save returns without throwing; an IOException leaves it false
                    // so the error is reported below.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status to new value and save it in SharedPreferences file so
     * callers can determine status of Manager.
     *
     * @param newStatus new status of Audio289634_PlaylistManager
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated for in-process readers; commit writes synchronously on the worker
        // thread, so readStatus sees the value once this method returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the status field's current value, so callers set status before calling; null filename
     * or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(i);
    }
}
