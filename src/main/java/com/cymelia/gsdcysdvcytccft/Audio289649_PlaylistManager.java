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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand instead, so it can reach work already in progress. The status goes to
 * shared preferences so the static queries below can read it from an activity.
 */
public class Audio289649_PlaylistManager extends IntentService {

	// state of the current operation
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing shown
	 * resets it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// variable that identifies the current playlist
	private static volatile Playlist currentPlaylist;
			
	// accessors
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Get the playlist status
     * 
     * @param callingActivity Calling activity's context
     * @return The last known status
     */
    static PlaylistStatus getStatus(ContextWrapper callingActivity) {
    	// default
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    	
    	// get shared preferences
		SharedPreferences prefs = callingActivity.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a current
		// PlaylistStatus constant, so renaming a constant breaks reading an old stored value.
		if (prefs != null) {
			// read out the status
			if (prefs.contains("STATUS")) {
				// get the status name
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// convert to a known value
				rc = PlaylistStatus.valueOf(statusName);
			} // if
		} // if
    	
    	// return the value
    	return rc;
    } // getStatus
    
    /**
     * Set the playlist - simply assigns the passed playlist
     * to our playlist variable
     * @param p Playlist
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    } // setCurrentPlaylist
    
    /**
     * Load a playlist from file storage
     * 
     * @param filename Filename to load
     * @param maxAge Maximum age in millisecs (ignored if <= 0)
     * @return Playlist on success, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Returns null when the file is stale, missing, unreadable, cancelled or failed. The
    	// status set here tells callers which one. The time is taken before the read so the read
    	// itself does not add to the age.
    	Playlist rc = null;
    	
    	// set up to use the loader
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		// catch exceptions
    		try {
    			// current time
    			long nowIs = System.currentTimeMillis();
    			
    			// read the file into memory
    			loader.load(this, filename);
    			// if successful, load the playlist
    			if (!loader.isCancelled() && !loader.hasFailed()) {
        			// get age in millisecs
        			long age = nowIs - loader.timestamp;
        			// if max age > 0, check validity
        			if (maxAge > 0 && (age < 0 || age > maxAge)) {
        				// With the default maxAge of 86400000 ms (24 hours), a file written 25
        				// hours ago has an age of 90000000 and is STALE. A negative age, meaning a
        				// timestamp later than now, is also treated as stale.
        				setStatus(PlaylistStatus.STALE);
        				// rc is null
        			} else {
        				// go ahead and read the thing
	        			rc = loader.toPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
        			} // stale or not
    			} else if (!loader.isCancelled()) {
    				// the loader reported failure without throwing
        			setStatus(PlaylistStatus.ERROR_LOADING);
    			} // if
    		} catch (FileNotFoundException fx) {
    			// set status to not found
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ix) {
    			// FileNotFoundException is a subclass of IOException, so its catch must stay
    			// first. Any other read error lands here.
    			ix.printStackTrace();
    			// set status to error loading
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		} // try
    	} // if
    	
    	return rc;
    } // loadPlaylist
    
	/**
	 * Save a playlist to file storage
	 * @param p Playlist to save
	 * @param filename Filename to save to
	 */
	private void savePlaylist(Playlist p, String filename) {
		// check if all good
		if (p != null && filename != null && !"".equals(filename)) {
			// set to saving status
			setStatus(PlaylistStatus.SAVING);
			// try saving a not-null playlist
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
	        	// try saving it out
	        	try {
					// On an exception the code falls through to the failure path below, with
					// status still SAVING until ERROR_SAVING is set.
					loader.save(this, filename);
	        		// set status to saved
	        		setStatus(PlaylistStatus.SAVED);
					// broadcast action
					Intent resultsIntent = new Intent();
					resultsIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(resultsIntent);
					// Returning here skips the failure status and error broadcast below.
					return;
	        	} catch (IOException x) {
	        		x.printStackTrace();
	        	} // try
			} // if
		} // if

		// set failure status
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or a write error. The filename
		// may be null here, and broadcastError then leaves it out.
		broadcastError(filename, null);
	} // savePlaylist
	
	/**
     * @param s the status to set
     */
    private void setStatus(PlaylistStatus s) {
    	// The field is set first so broadcastError, which reads the field, reports this status.
    	status = s;
		// set shared prefs playlistmgr status
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// achieve write access to the preferences
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and receivers calling getStatus see it.
				editor.commit();
			} // if
		} // if    	
    } // setStatus
    
    /**
     * Broadcast an error
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
		// broadcast action
		Intent resultsIntent = new Intent();
		resultsIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.ERROR");
		resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// always include the status
		resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		// conditionally include the filename
		if (filename != null) {
			resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		} // if
		// conditionally include the playlist id
		if (playlistId != null) {
			resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // if
		// send it
		sendBroadcast(resultsIntent);
    } // broadcastError
    
	/**
	 * Determine if currently expanding the album
	 * @param callingActivity Calling activity's context
	 */
    static boolean isExpanding(ContextWrapper callingActivity) {
    	PlaylistStatus status = getStatus(callingActivity);
    	return status == PlaylistStatus.EXPANDING;
    } // isExpanding
    
    /**
     * Determine if currently loading a playlist
     * @param callingActivity Calling activity's context
     * @return True if either loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper callingActivity) {
    	PlaylistStatus status = getStatus(callingActivity);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // isLoading
    
    /**
     * Determine if currently saving a playlist
     * @param callingActivity Calling activity's context
     * @return True if either saving or expanding, false otherwise
     */
    static boolean isSaving(ContextWrapper callingActivity) {
    	PlaylistStatus status = getStatus(callingActivity);
    	// Like isLoading, this is also true while expanding, since an expansion can end in a save.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } // isSaving
    
    /**
     * Constructor
     */
    public Audio289649_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio289649_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    } // onCreate

	@Override
	protected void onHandleIntent(Intent intent) {
		// ignore a null intent
		if (intent != null) {
			// otherwise, extract parms and make the call
			final String action = intent.getAction();
			
			if ("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.LOAD".equals(action)) {
				// set to loading
				setStatus(PlaylistStatus.LOADING);
				// read parms
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours. Pass 0 or less to skip the age check.
				final long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist p = null;
				// sanity test
				if (filename != null && !"".equals(filename)) {
					// read it already from file storage
					p = loadPlaylist(filename, maxAge);
					// handle cancelled status
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// CANCEL may arrive during the read, so this is checked after loading and
						// wins over a loaded playlist, which is then dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
                        // broadcast action
						Intent resultsIntent = new Intent();
						resultsIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, and before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = p;
						// pass the filename
						resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultsIntent);
					} else {
						// broadcast action
						Intent resultsIntent = new Intent();
						// Carries the status, such as STALE, NOT_FOUND or ERROR_LOADING, so
						// receivers can tell why nothing was loaded.
						resultsIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// always pass the status
						resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
						// pass the filename
						resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultsIntent);
					} // if
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast it
					broadcastError(filename, null);
				} // if-else
			} else if("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// sanity test
				Playlist p = currentPlaylist;
				Playlist rc = null;
				// Stays empty when there is no current playlist, and the error broadcast below
				// then has no id.
				String playlistId = "";
				if (p != null) {
					playlistId = p.id;
					// expand it
					// read parms
					final int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Saving needs both the flag and a filename other than "". A null filename
					// still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// save after expanding only if requested
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// sanity test
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								// read in the expansion files
								String[] expansionFiles = res.getStringArray(filesResId);
								String[] expansionTitles = res.getStringArray(titlesResId);
								String[] expansionDescriptions = res.getStringArray(descrResId);
								String[] expansionTrackTypes = res.getStringArray(trackTypesResId);
								// move salient content and format info from base playlist to expanded playlist
								expander.annotation = p.annotation;
								expander.creator = p.creator;
								expander.image = p.image;
								expander.info = p.info;
								// first expand it
								rc = expander.expand(expansionFiles, expansionTitles, expansionDescriptions, expansionTrackTypes).build();
							} // if
						} // if
					} // if-else
					// A cancel during expansion wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (rc != null) {
						// flag as expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (rc != null) {
							// broadcast action
							Intent resultsIntent = new Intent();
							resultsIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast and before the optional save, so receivers
							// get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
							currentPlaylist = rc;
							// pass the playlist id
							resultsIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", rc.id);
							sendBroadcast(resultsIntent);
						} // if
						if (save) savePlaylist(rc, filename);
					} else if (!cancelled) {
						// flag the error
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // if-else		            		
			} else if("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is reached in the queue.
				setStatus(PlaylistStatus.SAVING);
				// sanity test
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} // if-else
		} // if
        
        return;
	} // onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, not after earlier queued
		// work. The intent is still passed on to super, and onHandleIntent ignores it.
		if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping the service runs onDestroy below.
			stopSelf();
		} // if
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	public void onDestroy() {
		// don't mess with state if we are saving the playlist
		if (status != PlaylistStatus.SAVING) {
			// set the loader's state to cancelled
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // if
		// set the expander's state to cancelled
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	} // onDestroy

} // class Audio289649_PlaylistManager
