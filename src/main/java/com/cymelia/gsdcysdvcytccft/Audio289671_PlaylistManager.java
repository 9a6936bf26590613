/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * action of each incoming intent, and reports every outcome as a broadcast. onHandleIntent sends
 * load requests to loadPlaylist and save requests to savePlaylist, and runs expansion inline,
 * building a new playlist from four string-array resources. A successful load or expansion
 * replaces the static currentPlaylist, which outlives any single service instance. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static getStatus and
 * is* helpers can read progress from any ContextWrapper. A cancel intent is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289671_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it is shared by every service instance and by static callers; volatile so that a
     * write from the worker thread is visible to readers on other threads.
     */
    private static volatile Playlist currentPlaylist;
    
    /**
     * Mirrors the last value given to setStatus and supplies EXTRA_STATUS in broadcasts; volatile
     * because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander most recently created by the worker, kept in fields so that
     * onStartCommand and onDestroy can cancel them mid-run from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;  
    /**
     * Set only by a cancel intent; nothing in this class clears it, so once set it stays set for
     * the life of this instance.
     */
    private volatile boolean cancelled;
   

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the same preferences file that setStatus writes (mode 0 is MODE_PRIVATE). It returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager", 
                0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", 
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus result = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand request
        // can end in savePlaylist.
        return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus result = getStatus(wrapper);
        return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
    }
    
    public Audio289671_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio289671_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress runs to
        // the end; only a load in progress is marked CANCELLED, by setting its state field
        // directly. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    public int onStartCommand(Intent intent, int flags, int id) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier intent. stopSelf then leads to onDestroy, which
        // repeats the cancellation checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by IntentService; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, id);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which
                // fits in an int before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a cancel that arrives during the load
                    // discards even a non-null result. The expander test can match one left over
                    // from an earlier expand request handled by this instance.
                    if ( cancelled || 
                            ( fileLoader != null && fileLoader.isCancelled() ) || 
                            ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // No setStatus here: on success loadPlaylist has already set FRESH.
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            if (loadedPlaylist != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME, 
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status here is whatever loadPlaylist left. That is NOT_FOUND,
                            // STALE or ERROR_LOADING, or still LOADING if the loader ended
                            // cancelled.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    EXTRA_STATUS, 
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // change the source during expansion.
                final Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {            
                    final String initialPlaylistID = initialPlaylist.id;
                    // Missing resource extras default to 0, which is not a valid resource ID, so
                    // getStringArray below throws Resources.NotFoundException for any of them.
                    final int temp_res_id = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int title_res_id =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int description_res_id =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int track_type_res_id =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String saveFilename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if saving is requested,
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                            !"".equals(saveFilename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this intent was handled stops the request before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else {
                        if (initialPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expansion starts so that a cancel on
                                // the main thread can reach it. The annotation, creator, image and
                                // info fields are copied from the source so the expanded playlist
                                // keeps them.
                                expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(temp_res_id);
                                    String[] titles = res.getStringArray(title_res_id);
                                    String[] descriptions = res.getStringArray(description_res_id);
                                    String[] trackTypes = res.getStringArray(track_type_res_id);
                                    Playlist.PlaylistExpander builder = expander;
                                    builder.annotation = initialPlaylist.annotation;
                                    builder.creator = initialPlaylist.creator;
                                    builder.image = initialPlaylist.image;
                                    builder.info = initialPlaylist.info;
                                    Playlist tempPlaylist = builder
                                            .expand(files, 
                                                    titles, 
                                                    descriptions, 
                                                    trackTypes)
                                            .build();
                                    expandedPlaylist = tempPlaylist;
                                }
                            }
                        }
                    }
                    // Checked after expand and build return, so an expansion cancelled part way
                    // through is reported as CANCELLED_EXPANDING rather than as a result.
                    if (expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistID);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // Status goes to EXPANDED and is broadcast first; an optional save
                            // then moves it on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, 
                                        expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, saveFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, initialPlaylistID);                            
                        }
                    }
                }
                else {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);                    
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled; a null playlist
                // or filename ends in ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - handled in onStartCommand()
            }
        }
    }
    
    /**
     * Used by both save requests and expand-then-save. The new loader goes into fileLoader, which
     * onDestroy leaves running while the status is SAVING. Only IOException is caught, so any
     * other exception from save propagates to the worker thread.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(
                            EXTRA_FILENAME, 
                            filename);
                    sendBroadcast(intent2);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, was not cancelled, did not fail and is fresh
     * enough; every other path returns null with the status describing why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTime;
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // request, not from when reading ends.
                currentTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long currentAgeMillisecs = 
                            currentTime - 
                            fileLoader.timestamp;
                    // A maxAge of zero or less turns the check off. Example: maxAge 86,400,000
                    // with a timestamp 90,000,000 ms old gives 90,000,000 > 86,400,000, so STALE
                    // and null. A timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs <= 0 || 
                            (currentAgeMillisecs >= 0 &&
                            currentAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } 
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileLoader.hasFailed()) {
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
    
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcasts built right after this call carry the new
        // status.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.Audio289671.PlaylistManager", 
                0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from another component sees the
                // value as soon as this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Callers set the status before calling, so EXTRA_STATUS names the reason for the error. The
     * filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS, 
                status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }
}
