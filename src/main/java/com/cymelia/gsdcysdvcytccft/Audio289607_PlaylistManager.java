/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by broadcast and by a status written to shared preferences.
 * onHandleIntent dispatches the LOAD, EXPAND and SAVE actions: LOAD reads a stored playlist
 * through loadPlaylist and publishes it only when fresh, EXPAND builds a larger playlist from the
 * current one plus four string-array resources and can then save it, and SAVE writes the current
 * playlist through savePlaylist. The static currentPlaylist is the shared state between requests.
 * CANCEL is acted on in onStartCommand on the main thread, so the volatile fields carry it to the
 * worker.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio289607_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
     * handled by the same instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; a successful fresh LOAD or an EXPAND
     * replaces it, and EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Holds the most recent loader, whether it was used for loading or saving, so onStartCommand
     * and onDestroy can mark it cancelled from the main thread; it is replaced per request and
     * never cleared.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Holds the most recent expander for the same cancellation paths; it stays set after EXPAND
     * finishes, so its cancelled state is still visible to later requests.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Lets other components poll progress without binding to the service; returns UNKNOWN when no
     * STATUS key has been stored yet, otherwise the enum name that setStatus last committed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first, then persisted; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure uses the same ERROR action, and receivers tell the cause apart by the STATUS
     * extra; the filename and id extras are added only when non-null, so expansion errors carry
     * just the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise the status is
     * SAVING while the write runs, which also keeps onDestroy from cancelling this loader. Success
     * ends in SAVED plus a PLAYLIST_SAVED broadcast with the filename; an IOException ends in
     * ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Returns a playlist only when the stored one loads and is fresh. If the loader ends cancelled,
     * status stays as the caller left it; if failed, it is ERROR_LOADING. Null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Read before the load, so age is measured from when this request started rather
                // than from when reading finished.
                long date = System.currentTimeMillis();
                store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {
                    // A non-positive maxAge accepts a stored playlist of any age.
                    long age = date - store.timestamp;
                    // With the default maxAge of 86,400,000 and a timestamp 90,000,000 ms before
                    // date, age exceeds maxAge and the result is STALE with null returned; a
                    // timestamp later than date gives a negative age, which is also STALE unless
                    // maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio289607_PlaylistManager() {
        super("Audio289607_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel overrides any load result; a
                    // cancelled expander left from an earlier EXPAND in this instance also counts.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only here, on a fresh load; stale,
                                // missing or failed loads leave it unchanged.
                                currentPlaylist = playlist;
                                bcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status (STALE, NOT_FOUND or ERROR_LOADING) tells
                            // receivers why nothing was loaded.
                            bcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                            bcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once so the whole expansion works from one base playlist even if the
                // static field changes meanwhile.
                final Playlist corePlaylist = currentPlaylist;
                String playlistId = null;
                boolean save = false;
                if (corePlaylist != null) {
                    playlistId = corePlaylist.id;
                    final int filesResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A missing (null) filename still passes this check, so the flag is read;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (corePlaylist != null) {
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, corePlaylist.id);
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(corePlaylist.id, corePlaylist.name);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Carry the core playlist's shared values over to the expanded one.
                                    expander.annotation = corePlaylist.annotation;
                                    expander.creator = corePlaylist.creator;
                                    expander.image = corePlaylist.image;
                                    expander.info = corePlaylist.info;
                                    playlist = expander
                                            .expand(filenames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                }
                // A cancelled expander takes precedence over any playlist it returned.
                if (corePlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before receivers are told,
                        // so a receiver calling getCurrentPlaylist on PLAYLIST_EXPANDED sees it.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(bcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast and moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if nothing has been loaded
                // or expanded yet, savePlaylist turns the null playlist into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289607.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
}
