/*
 * Runs playlist load, expand and save jobs on a background worker thread, driven by action
 * intents, and reports each outcome with a broadcast. Each job's progress is written both to a
 * volatile field and to a private SharedPreferences file, so the static helpers can read the
 * status from any ContextWrapper. The loaded or expanded playlist sits in a static field shared
 * with callers. Expand and save act on whatever that field holds, so a load or a
 * setCurrentPlaylist call must come first. Cancel intents are caught in onStartCommand before they
 * are queued, and they flag the running loader or expander.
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
 * As an IntentService, this handles queued intents one at a time on a single worker thread, so the
 * load, expand and save branches never run at the same time within one instance.
 */
public class Audio289652_PlaylistManager extends IntentService {
    // load playlist action constants
    public static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.LOAD";
    /**
     * Read by the load, expand and save actions, and echoed back in the loaded, saved and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_LOADED_BROADCAST = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // expand playlist action constants
    public static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.EXPAND";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * These four extras are read as string-array resource ids; a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // save playlist action constants
    public static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // cancel background task constants
    public static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.action.CANCEL";
    // status and error constants
    private static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ERROR_BROADCAST = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager.broadcast.ERROR";
    // the name of the private preferences file that stores the status
    private static final String PREF_FILE = "com.cymelia.gsdcysdvcytccft.Audio289652.PlaylistManager";
    /**
     * Holds the enum name, which getStatus parses back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is what expand and save operate on.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * The loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and cancel them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset once set, so any later load or expand queued in the same instance reports a
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audio289652_PlaylistManager() {
        super("Audio289652_PlaylistManager");
    }

    // static utilities
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored name is not a
     * constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, not the instance field, so it works without a reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // @see android.app.Service#onCreate()
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // @see android.app.Service#onDestroy()
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader doing the save, so it is skipped here to
        // avoid marking a save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    // @see android.app.IntentService#onHandleIntent(android.content.Intent)
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // default to 24 hours
                // A null or empty filename sets ERROR_LOADING and sends an error broadcast without
                // attempting a load.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns. The expander field may
                    // still be left over from an earlier expand in this instance, which is why its
                    // state is checked too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        // failed to load playlist
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(statusIntent);
                    } else {
                        // loaded playlist
                        if (null != playlist) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist; the FRESH status was
                            // already set by loadPlaylist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(statusIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    playlistId = playlist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. For example, with the flag true and
                    // no filename, savePlaylist receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean cancelledBeforeStart = false;
                    if (cancelled) {
                        cancelledBeforeStart = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander gets the id and name through its constructor, and the
                            // remaining metadata is copied from the source playlist just below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {
                                String[] fileNames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so an expansion that was
                    // cancelled partway reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (cancelledBeforeStart) {
                        // already reported above
                    } else if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null == expandedPlaylist) {
                        // Failed to expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // read the expanded version.
                            currentPlaylist = expandedPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(statusIntent);
                        }
                        // Saving happens only after the EXPANDED broadcast, so the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // detect cancel intent here to avoid queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so it can reach a job
            // already running on the worker thread. The cancel intent is still passed to super and
            // reaches onHandleIntent, where it does nothing.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail, and is fresh;
     * otherwise it returns null with the status set to explain why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the load is cancelled, the status stays LOADING here; onHandleIntent then
                // sets CANCELLED_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing to return
                } else {
                    final long age = now - loader.timestamp;
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // the age is 90000000, which exceeds maxAge, so the result is STALE and null.
                    // A timestamp in the future gives a negative age, which is also stale unless
                    // maxAge is zero or less.
                    if (maxAge <= 0 || (0 <= age && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist, which is what onDestroy checks.
     * Both the invalid-argument path and the IOException path fall through to the error broadcast
     * at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent statusIntent = new Intent();
                statusIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(statusIntent);
                // Returning here skips the ERROR_SAVING status and the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, not apply, so the write finishes before the next broadcast and a receiver
     * calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must call setStatus before this method. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ERROR_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(statusIntent);
    }
}
