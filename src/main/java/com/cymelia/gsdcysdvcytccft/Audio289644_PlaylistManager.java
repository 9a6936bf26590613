/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist definition,
 * expanding the current playlist from four string-array resources, and saving it, each requested
 * by an intent action and answered by a broadcast. onHandleIntent dispatches each action,
 * loadPlaylist and savePlaylist wrap a Playlist.PlaylistLoader, and expansion uses a
 * Playlist.PlaylistExpander. The static currentPlaylist carries the result of a load or expand
 * into later expand or save requests. Each step records its PlaylistStatus both in a field and in
 * private shared preferences, so static helpers such as getStatus and isLoading can report
 * progress to other components. A cancel intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service, and the worker checks those
 * flags after the work returns.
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

public class Audio289644_PlaylistManager extends IntentService {
    /**
     * The four request actions are LOAD, EXPAND, SAVE and CANCEL; only CANCEL is acted on in
     * onStartCommand, and the rest are handled one at a time on the worker thread.
     */
    public static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions sent back to receivers, each with category DEFAULT; ERROR always carries
     * EXTRA_STATUS and may carry a filename or playlist id.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Read as a long, defaulting to one day when the extra is absent; a value of zero or less
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_MANAGER_PREFS = "com.cymelia.gsdcysdvcytccft.Audio289644.PlaylistManager";
    
    /**
     * Key under which the status enum's name() is stored, so getStatus can rebuild it with
     * valueOf.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Per-instance copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives one service instance, which stops once its queue is empty,
     * and stays reachable through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel intent it is never cleared in this instance, so later intents still
     * queued in the same instance see it too.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the load was cancelled or stopped, is stale, is missing or fails to read.
     * Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. A failed load is ERROR_LOADING. On
     * cancel it is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        // A playlist older than maxAgeMillis is marked as stale and not returned
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read starts, so the age is measured against when
                // loading began.
                long fromTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Both cancelled and failed loads leave result null; only a failure has changed
                // the status here.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or somehow stopped
                }
                else {
                    // Example: with the default maxAgeMillis of 86,400,000 and a timestamp two
                    // hours before fromTime, the age is 7,200,000, which is within range, so the
                    // playlist is FRESH; a timestamp after fromTime gives a negative age and is
                    // treated as STALE.
                    long definitionAge = fromTime - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (definitionAge >= 0 && definitionAge <= maxAgeMillis)) {
                        // Conversion happens only after the age check, so a stale definition is
                        // never turned into a Playlist.
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
            	// Caught before IOException because FileNotFoundException is its subclass; a
            	// missing file gets its own status rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    public Audio289644_PlaylistManager() {
        super("Audio289644_PlaylistManager");
    }
    
    /**
     * Reads the status from shared preferences rather than the field, so any component with a
     * ContextWrapper can see what the service last recorded.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Get the current status of the Playlist Manager from shared preferences
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf needs an exact constant name; setStatus only ever stores status.name(), so
            // the stored value matches.
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE works on without a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Use a PlaylistLoader to save the playlist under the given file name
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // ok is set only after save returns, so an IOException leaves it false and the
                    // error path below runs.
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Notify any receivers that the playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The filename lets receivers tell which save finished.
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException ioe) {
                    ok =false;
                    ioe.printStackTrace();
                }
            }
        }
        
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename is passed even when null; broadcastError then leaves the extra out.
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Write the current status to shared preferences
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes before returning, so the stored status is in place before any
                // broadcast that follows, and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Notify any receivers of the error
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, such as CANCELLED_LOADING or ERROR_SAVING,
        // so receivers can tell why it failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading here, so callers waiting for a load also wait through an
        // expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a standalone save and during an expand, which may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status == PlaylistStatus.SAVING) {
        }
        
        // Cancel the load operation
        else {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The state is set directly, and loadPlaylist's isCancelled check then makes it
                // return null, so onHandleIntent reports CANCELLED_LOADING.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // Cancel the expand operation
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // Kept outside the branches so EXPAND can name the playlist in error broadcasts after
        // result is cleared.
        String playlistId = null;
        Playlist result = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can arrive three ways: the flag from onStartCommand, or the
                    // loader or expander marked cancelled by onStartCommand or onDestroy.
                    if (cancelled 
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        
                        result = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        // Notify any receivers that the playlist has been loaded
                        if (result != null) {
                            Intent it = new Intent();
                            it.setAction(ACTION_PLAYLIST_LOADED);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a stale, missing or
                            // failed load keeps the previous playlist.
                            currentPlaylist = result;
                            it.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(it);
                        }
                    }
                    else {
                        // Notify any receivers that the playlist was not loaded
                        Intent it = new Intent();
                        it.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist
                        // left it, which tells receivers why nothing was loaded.
                        it.putExtra(EXTRA_STATUS, status.name());
                        it.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(it);
                    }
                }
                else {
                    result = null;
                    // A missing or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand the current playlist
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Get the related string array ID's
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the equals check true, so saving can be requested with
                    // no filename; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        result = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the current playlist's id and name, and the
                            // metadata copied below keeps annotation, creator, image and info on
                            // the expanded result.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander pe = playlistExpander;
                                pe.annotation = playlist.annotation;
                                pe.creator = playlist.creator;
                                pe.image = playlist.image;
                                pe.info = playlist.info;

                                // Expand the playlist from the string arrays
                                result = pe.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen before expanding was already reported at the first check, so
                    // it is not broadcast twice.
                    if (cancelled && result == null) {
                        // Cancelled before expanding started, already reported above
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expanding was cancelled
                        result = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify any receivers that the playlist has been expanded
                        if (result != null) {
                            Intent it = new Intent();
                            it.setAction(ACTION_PLAYLIST_EXPANDED);
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so receivers calling getCurrentPlaylist get the expanded one.
                            currentPlaylist = result;
                            it.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(it);
                        }
                        
                        // Save the playlist, if necessary
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(result, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist means nothing was loaded or set, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status becomes SAVING before the playlist and filename are read;
                // savePlaylist checks both and sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            if (playlistExpander != null)
                playlistExpander.cancel();
            
            // Stopping the service also runs onDestroy, which checks the loader and expander
            // again.
            stopSelf();
        }
        
        // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
