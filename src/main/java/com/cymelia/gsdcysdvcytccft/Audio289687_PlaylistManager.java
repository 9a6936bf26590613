/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome by broadcast intent. onHandleIntent dispatches on the intent action: it
 * calls loadPlaylist or savePlaylist, or drives a PlaylistExpander with string arrays read from
 * resource ids in the extras. Each step records a PlaylistStatus in a volatile field and in a
 * private SharedPreferences file, so other components can query progress through the static
 * getStatus helpers. The static currentPlaylist is what a SAVE writes and an EXPAND starts from,
 * and each successful load or expand replaces it. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which sets flags that the worker thread checks.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class will run as an IntentService using worker threads to perform all playlist operations (e.g, loading,
 * saving, expanding).
 */
public class Audio289687_PlaylistManager extends IntentService {
    public Audio289687_PlaylistManager() {
        // The name passed to IntentService is used to name its worker thread.
        super("Audio289687_PlaylistManager");
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Sets the current status of the PlaylistManager to the value of param "status", saving it to the shared
     * preferences file.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The preferences file name must match the one in getStatus, which is how code outside the
    	// service sees progress; commit() writes synchronously, so a read made right after sees
    	// the new value.
    	SharedPreferences remotePlayPrefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager", MODE_PRIVATE);
        if (remotePlayPrefs != null) {
        	SharedPreferences.Editor remotePlayPrefsEditor = remotePlayPrefs.edit();
        	if (remotePlayPrefsEditor != null) {
        		remotePlayPrefsEditor.putString("STATUS", status.name());
        		remotePlayPrefsEditor.commit();
        	}
        }
    }
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences remotePlayPrefs = contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager", MODE_PRIVATE);
    	if (remotePlayPrefs != null) {
    		if (remotePlayPrefs.contains("STATUS")) {
    			// With no STATUS key the result stays UNKNOWN; valueOf throws
    			// IllegalArgumentException if the stored text is not the name of a PlaylistStatus
    			// constant.
    			playlistStatus = PlaylistStatus.valueOf(remotePlayPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}	
    	}
    	return playlistStatus;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so the answer holds across
     * service instances.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (Audio289687_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = Audio289687_PlaylistManager.getStatus(contextWrapper);
    	return (currentStatus == PlaylistStatus.LOADING ||
    			currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = Audio289687_PlaylistManager.getStatus(contextWrapper);
    	return (currentStatus == PlaylistStatus.SAVING ||
    			currentStatus == PlaylistStatus.EXPANDING);
    }
	    
    
    /**
     * Holds the running expansion so that onStartCommand and onDestroy, on the main thread, can
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Replaced on every load and save, so a cancel always targets the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared here, so it stays true for
     * the rest of this service instance and stops later expands and loads.
     */
    private volatile boolean cancelled;
    
    //currentPlaylist should always be the most recently loaded or expanded playlist
    private static volatile Playlist currentPlaylist;
    
    /**
     * Static, so the playlist outlives a single service instance and callers in the same process
     * can read it without a service reference.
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
            
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            // CANCEL intents still arrive here because super.onStartCommand queues every intent,
            // so this branch must match them to keep them out of the other branches.
            if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancellation will be handled in onStartCommand().
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on one playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    String playlistId = playlistToBeExpanded.id;
                    Playlist expandedPlaylist = null;
                    // An absent extra yields resource id 0, which getStringArray cannot resolve,
                    // so it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so the result then rests on the
                    // boolean extra alone, and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before expansion began is reported at once, and no
                    // expander is created.
                    if (!cancelled) {
                		Resources res = getResources();
                		if (res != null) {
                			expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                			if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
                				Playlist.PlaylistExpander currentExpander = expander;
                				// Metadata not taken by the expander constructor is copied over,
                				// so the expanded playlist keeps it.
                				currentExpander.annotation = playlistToBeExpanded.annotation;
                				currentExpander.creator = playlistToBeExpanded.creator;
                				currentExpander.source = playlistToBeExpanded.source;
                				currentExpander.image = playlistToBeExpanded.image;
                				// expand combines the four parallel arrays into tracks, and
                				// build() produces the resulting Playlist.
                				expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		}
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToBeExpanded.id);
                    	return;
                    }
                    // Cancellation is checked first, so a cancelled run is reported as
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                    else {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	if (expandedPlaylist != null) {
                    		Intent playlistExpandedIntent = new Intent();
                    		playlistExpandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// currentPlaylist is replaced before the broadcast, so receivers that
                    		// call getCurrentPlaylist find the expanded playlist.
                    		currentPlaylist = expandedPlaylist;
                    		playlistExpandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    		sendBroadcast(playlistExpandedIntent);
                    	}
                    	// The save runs after the EXPANDED broadcast on the same worker thread, so
                    	// the persisted status ends as SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding)
                    		savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist to expand, so the error carries neither a filename nor
                    // a playlist id.
                    broadcastError(null, null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips the load and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist deserializedPlaylist = loadPlaylist(filename, maxAge);
                    //cancelled is set when ACTION_CANCEL arrives in onStartCommand()
                    if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) || cancelled) {
                    	// Any cancellation outweighs a loaded result, so currentPlaylist is left
                    	// as it was.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                    else if (deserializedPlaylist == null) {
                    	// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    	// ERROR_LOADING. It stays LOADING when the loader was cancelled.
                    	Intent playlistNotLoadedIntent = new Intent();
                    	playlistNotLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	playlistNotLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                    	playlistNotLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                    	sendBroadcast(playlistNotLoadedIntent);
    				}
                    else if (deserializedPlaylist != null) {
                    	if (deserializedPlaylist != null) {
                    		Intent playlistLoadedIntent = new Intent();
                    		playlistLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The static field is set before broadcasting, so receivers of
                    		// PLAYLIST_LOADED can read the new playlist.
                    		currentPlaylist = deserializedPlaylist;
                    		playlistLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(playlistLoadedIntent);
                    	}
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever is current; if nothing has been loaded or expanded yet,
                // this is null and savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    

    
    @Override
    public void onDestroy() {
    	// A loader is not marked cancelled while a save is in progress, but a running or pending
    	// expander is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending()))
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
        super.onDestroy();
    }
    

    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist deserializedPlaylist = null;
        // A fresh loader replaces the field, so a cancel from onStartCommand reaches this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                //loader.lastModified holds the file's last modified time
                long fileAge = now - loader.timestamp;
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86400000 and a file written 90000000 ms ago, fileAge exceeds
                    // maxAge and the result is STALE with no playlist; a negative age also counts
                    // as stale, and a maxAge of zero or less turns the check off.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    	setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        deserializedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fne) {
            	// This catch must come before IOException, because FileNotFoundException is a
            	// subclass of it.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }        
        return deserializedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips straight to the error tail below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader for writing, replacing the field so that
            // onStartCommand can cancel this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);
                    // Returning here skips the error tail that every failed path falls through to.
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    	// Reached for rejected arguments and for an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Sends the current status field, so each caller must call setStatus before calling this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(errorIntent);
    }
    
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread, possibly while onHandleIntent is working; the volatile
                // flags make the change visible to the worker thread.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // that is still running or pending.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
