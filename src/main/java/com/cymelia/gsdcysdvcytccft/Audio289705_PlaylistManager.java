/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and keeps it only
 * if it is no older than a maximum age, EXPAND builds a larger playlist from four string-array
 * resources on top of the current one, and SAVE writes the current playlist to a file. A
 * successful load or expand replaces the shared static current playlist and is announced by a
 * broadcast; an error broadcast carrying the status name is sent otherwise. Each status change is
 * also committed to shared preferences, so the static helpers can report progress from any
 * context. A CANCEL intent is handled at once on the main thread by flagging and cancelling the
 * active loader or expander, which the worker checks after its step.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
* Audio289705_PlaylistManager.java
* -- this service class loads, expands and saves a playlist in background from/to storage.
*
* The populated 'currentPlaylist' static field of this class provides access to the currently
* loaded or expanded playlist.
*/


public class Audio289705_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a single service instance and can be read by other components in the
     * same process through the static accessors; volatile because the worker thread writes it
     * while other threads read it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Mirrors the value last written by setStatus; error broadcasts copy its name, so it must be
     * set before any broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, which run on the main thread, see the loader
     * or expander the worker thread is currently using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only from onStartCommand; the worker reads it to tell a user cancel apart from an
     * ordinary failure.
     */
    private volatile boolean cancelRequested;

    public Audio289705_PlaylistManager() {
        super("Audio289705_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
     * LOAD or EXPAND is still running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service also triggers onDestroy, which cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The intent, including CANCEL, must still go to super so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, one day; a value of zero or less turns
                // the age check off in loadPlaylistFile.
                long maxFileAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    // Returns null on a stale, missing, failed or cancelled load, and the status
                    // it leaves behind tells these cases apart for the broadcasts below.
                    Playlist loadedFilePlaylist = loadPlaylistFile(fileName, maxFileAgeMillis);
                    // The cancel test comes first, because a cancelled load also returns null and
                    // would otherwise be reported as not loaded.
                    if (cancelRequested ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedFilePlaylist != null) {
                        if (loadedFilePlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedFilePlaylist;
                            playlistLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; receivers read
                        // the STATUS extra to learn which one occurred.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                    if (p != null) {
                    // The id is captured before expansion so that the error broadcasts below name
                    // the playlist the request started from.
                    final String playlistId = p.id;
                    // The four resource IDs default to 0, so callers must supply valid
                    // string-array IDs for the getStringArray calls to succeed.
                    int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing file name gives null, and the test is true for null, so the flag
                    // is still read; savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist xtdPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that a CANCEL arriving on
                            // the main thread can reach this expander.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titleText = resources.getStringArray(titlesResId);
                                String[] descText = resources.getStringArray(descriptionsResId);
                                String[] trackLabelText = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // carry the playlist's settings over to the expander
                                currentExpander.annotation = p.annotation;
                                currentExpander.creator = p.creator;
                                currentExpander.image = p.image;
                                currentExpander.repeatMode = p.repeatMode;
                                // Returns the built playlist, or null if nothing was built; either
                                // result is sorted out by the checks below.
                                xtdPlaylist = currentExpander.expand(fileNames, titleText, descText, trackLabelText).build();
                            }
                        }
                    }
                    // Skipped when the early cancel branch has already broadcast, so a cancelled
                    // request never sends two error broadcasts.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (xtdPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (xtdPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = xtdPlaylist;
                            playlistExpandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", xtdPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving happens only after the expanded playlist has become current and
                        // the expanded broadcast has gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(xtdPlaylist, fileName);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the value committed by setStatus, so any context can query a service instance's
     * progress; it is UNKNOWN until a first status is written.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager", 0);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored text is a constant name, because setStatus writes status.name().
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Only SAVING and EXPANDING count; a pending LOAD is not reported here.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        this.status =status;
        SharedPreferences sp = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after a broadcast
                // already sees the new value.
                spe.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so destroying the service does not cut off a save
        // in progress; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    private Playlist loadPlaylistFile(String fName, long maxFileAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader =  new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request rather than after reading the file.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, fName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: start time 1,000,000 and file timestamp 900,000 give a delta of
                    // 100,000 ms, well under one day, so the playlist is kept as FRESH. A
                    // timestamp later than the start time gives a negative delta and counts as
                    // STALE.
                    long lastModifiedDelta = currentTime - playlistLoader.timestamp;
                    if (maxFileAgeMillis > 0 && (lastModifiedDelta < 0
                            || lastModifiedDelta > maxFileAgeMillis)) setStatus(PlaylistStatus.STALE);
                    else {
                        loadedPlaylist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                // Caught before IOException, which it extends, so a missing file is reported as
                // NOT_FOUND rather than as a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist pl, String fName) {
        if (pl != null && fName != null && !"".equals(fName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that onDestroy can check whether it is running; the
            // SAVING status set just above keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fName);
                    sendBroadcast(playlistSavedIntent);
                }
                catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fName, null);
        }
    }

    /**
     * Each error broadcast carries the current status name; the file name and playlist id extras
     * are added only when they are given, so receivers must treat both as optional.
     */
    private void broadcastError(String fName, String playlistId) {
        Intent playlistMgrErrorIntent = new Intent();
        playlistMgrErrorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289705.PlaylistManager.broadcast.ERROR");
        playlistMgrErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistMgrErrorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (fName != null) playlistMgrErrorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fName);
        if (playlistId != null) playlistMgrErrorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(playlistMgrErrorIntent);
    }
}
