/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. Every status change is written both to a field and to SharedPreferences
 * under "STATUS", so the static queries used by other components read the persisted value. The
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist has to come first for them to do any work. CANCEL is acted on in
 * onStartCommand on the main thread, flagging the running loader or expander, while queued intents
 * are handled one at a time in onHandleIntent.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289650_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set it also affects
     * every later intent that this service instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because these are assigned on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Broadcasts read this field, not the stored preference, when filling their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across service instances and with callers in the same process, and
     * it outlives a stopped service.
     */
    private static volatile Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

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

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio289650_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio289650_PlaylistManager() {
        super("Audio289650_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress save is deliberately left running, because the loader is only cancelled
        // when status is not SAVING; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String selFilename;
        String selPlaylistId;
        Playlist selPlaylist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                selFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (selFilename == null || "".equals(selFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(selFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(selFilename, maxAgeMillis);
                    // Besides the cancel flag, a cancelled expander left over from an earlier
                    // EXPAND also makes this load count as cancelled.
                    if (cancelled || (loader != null) && loader.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(selFilename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, selFilename);
                        } else { // Failed to load playlist
                            // Status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastNotLoaded(selFilename);
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so the playlist being expanded cannot change if
                // another caller replaces it mid-run.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    selPlaylistId = unexpanded.id;
                    // Missing resource-id extras default to 0.
                    final int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    selFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set the later
                    // savePlaylist call rejects it and broadcasts ERROR_SAVING.
                    final boolean selSaveFilename = !"".equals(selFilename)
                            && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    selPlaylist = null;
                    // A cancel seen before expansion starts is reported here, and the
                    // CANCELLED_EXPANDING check below then skips a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    } else if (unexpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL arriving during
                            // expand can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's metadata; only
                                // its tracks come from the four parallel resource arrays.
                                expander.annotation = unexpanded.annotation;
                                expander.creator = unexpanded.creator;
                                expander.image = unexpanded.image;
                                expander.info = unexpanded.info;
                                selPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding.
                    } else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled while it ran, so whatever expand produced is
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, selPlaylistId);
                    } else if (selPlaylist != null) {
                        // EXPANDED is broadcast before the optional save, which then moves status
                        // on to SAVING and finally SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(selPlaylist);
                        if (selSaveFilename) {
                            savePlaylist(selPlaylist, selFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, selPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or an empty or missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // running work at once instead of waiting behind it; the intent is still passed to super
        // and then ignored by onHandleIntent.
        if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

    /**
     * Returns the playlist only when it loaded without cancel or failure and is fresh enough;
     * otherwise it returns null and leaves a status describing why, except after a cancel, where
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, status is not changed here and null is
                // returned; a failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check, and a timestamp in
                    // the future (negative age) counts as stale. With the one-day default, a file
                    // saved 2 hours earlier has age 7,200,000 and is FRESH, while one saved 25
                    // hours earlier (90,000,000) is STALE and null is returned.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a CANCEL during the save can mark it cancelled;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException, since only a successful
        // save returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so a getStatus call made right
        // after sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // The static playlist is updated before sending, so receivers calling
            // getCurrentPlaylist get the one just loaded.
            currentPlaylist = playlist;
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            // Only the id is sent; receivers fetch the expanded playlist itself through
            // getCurrentPlaylist.
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
        // optional.
        if (filename != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
