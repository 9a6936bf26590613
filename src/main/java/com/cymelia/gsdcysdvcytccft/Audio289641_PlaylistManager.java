/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. Each step writes its status to a field and to
 * private SharedPreferences, so other components can query progress through the static getters
 * without binding. A loaded or expanded playlist goes into a process-wide static field. Expand
 * reads that playlist and can save the result afterwards. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander so that the worker
 * thread can see the cancel.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289641_PlaylistManager extends IntentService {
	
	private static final String TAG = "Audio289641_PlaylistManager";
	
	public static final String PREF_STATUS = "STATUS";
	public static final String PREFERENCES = "com.cymelia.gsdcysdvcytccft.Audio289641.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFERENCES + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCES + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCES + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFERENCES + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFERENCES + ".broadcast.ERROR";

	private static final String ACTION_LOAD = PREFERENCES + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFERENCES + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFERENCES + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFERENCES + ".action.CANCEL";
	
	public static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Instance copy of the status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; a later expand or save intent works on it.
	 */
	private static volatile Playlist currentPlaylist;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing here
	 * resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio289641_PlaylistManager() {
    	super(TAG);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted value, so it reports the last status written even by an earlier service
	 * instance; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// During SAVING the loader field holds the save job, and this check leaves it untouched.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent in) {
    	if (in != null) {
    		String action = in.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = in.getStringExtra(EXTRA_FILENAME);
    			// A missing extra falls back to one day.
    			long maxAgeMilliSecs = in.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			if (filename != null && !"".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    				// Cancellation wins over the result, so a playlist that did load is dropped;
    				// the expander test can match one left over from an earlier expand in this
    				// instance.
    				if (cancelled || 
    					(loader != null && loader.isCancelled()) || 
    					(expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else {
	    				if (playlist != null) { // successfully loaded
	    					if (playlist != null) {
    				            Intent intent = new Intent();
    				            intent.setAction(BROADCAST_PLAYLIST_LOADED);
    				            intent.addCategory(Intent.CATEGORY_DEFAULT);
    				            
    				            // Stored before sendBroadcast so receivers calling
    				            // getCurrentPlaylist find the new playlist.
    				            currentPlaylist = playlist;
    				            intent.putExtra(EXTRA_FILENAME, filename);
    		
    				            sendBroadcast(intent);
	    					}
    					} else {
        					// Status here is whatever loadPlaylist set, STALE, NOT_FOUND or
        					// ERROR_LOADING; e.g. a file two days old with the default age limit
        					// arrives as STALE.
        					Intent intent = new Intent();
        					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        					intent.addCategory(Intent.CATEGORY_DEFAULT);
        					intent.putExtra(EXTRA_STATUS, status.name());
        					intent.putExtra(EXTRA_FILENAME, filename);
        					sendBroadcast(intent);
    					}
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Local snapshot so a concurrent setCurrentPlaylist cannot swap the playlist
    			// mid-expand.
    			Playlist current = currentPlaylist;
    			String playlistId = null;
    			int filesArrayId = 0, 
    				titlesArrayId = 0, 
    				descriptionsArrayId = 0, 
    				trackTypesArrayId = 0;
    			String filename = null;
    			Playlist playlist = null;
    				
    			boolean saveAfterExpand = false;
    				
    			if (current != null) {
	    			playlistId = current.id;
	    			// Each extra must carry a valid string-array resource id, because a missing
	    			// one leaves 0 and Resources.getStringArray throws Resources.NotFoundException
	    			// for it.
	    			filesArrayId = in.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			titlesArrayId = in.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			descriptionsArrayId = in.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			trackTypesArrayId = in.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			
	    			filename = in.getStringExtra(EXTRA_FILENAME);
	    			
	    			// A null filename passes the empty test, so with the flag set savePlaylist
	    			// still runs and rejects it with ERROR_SAVING.
	    			saveAfterExpand = !("".equals(filename)) &&
	    							  in.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    				
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, current.id);
	    			} else {
	            		if (current != null) {
	            			Resources res = getResources();
	            			if (res != null) {
	            				expander = new PlaylistExpander(current.id, current.name);
	            				if (expander != null) {
									String[] files = res.getStringArray(filesArrayId);
									String[] titles = res.getStringArray(titlesArrayId);
									String[] descriptions = res.getStringArray(descriptionsArrayId);
									String[] trackTypes = res.getStringArray(trackTypesArrayId);
									// Metadata comes from the current playlist so the expanded one
									// keeps it.
									expander.annotation = current.annotation;
									expander.creator = current.creator;
									expander.image = current.image;
									expander.info = current.info;
									
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	            				}
	            			}
	            		}
	    			}
					// Status is CANCELLED_EXPANDING only after the early cancel branch, which has
					// already broadcast, so no second error goes out.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancel was already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
					} else if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
			            if (playlist != null) {
				            Intent intent = new Intent();
				            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            intent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
				            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            sendBroadcast(intent);
			            }
			            // Saving follows the EXPANDED broadcast and moves the status on to SAVING,
			            // then SAVED or ERROR_SAVING.
			            if (saveAfterExpand) {
			            	savePlaylist(playlist, filename);
			            }
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			} else {
    				// Without a loaded playlist there is nothing to expand, so the error carries
    				// neither filename nor id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = in.getStringExtra(EXTRA_FILENAME);
    			// A null current playlist or empty filename ends in ERROR_SAVING inside
    			// savePlaylist.
    			savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand
    		}
    	}
    }
    
    /**
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when
     * the file loaded and is fresh enough; a cancelled load leaves LOADING for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before load so the age is measured from when the request started.
    			long checkTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = checkTime - loader.timestamp;
	    			// A limit of zero or less turns the age check off, and a negative age
	    			// (timestamp after checkTime) counts as stale; e.g. checkTime 100000,
	    			// timestamp 40000 gives age 60000, fresh under the default.
	    			if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
    			} else if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
    	return playlist;
    }
    
    /**
     * Success returns early; every other path, including a bad argument or an IOException, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy and a cancel intent reach this save job
			// through it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(intent);
	            return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences sp = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor ed = sp.edit();
    		if (ed != null) {
    			ed.putString(PREF_STATUS, status.name());
    			// commit writes synchronously, so the status is persisted before any broadcast
    			// that follows and getStatus elsewhere sees it.
    			ed.commit();
    		}
    	}
	}
	
	/**
	 * Extras are added only when non-null, so receivers must tolerate a missing filename or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		sendBroadcast(intent);
	}
	
    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
		if (in != null) {
	    	String action = in.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    			cancelled = true;
	            	if (loader != null) {
	            		loader.state = PlaylistLoader.LoaderState.CANCELLED;
	            	}
	            	if (expander != null) {
	            		expander.cancel();
	            	}
	    			// stopSelf leads to onDestroy, which cancels the loader and expander again if
	    			// still pending or running.
	    			stopSelf();
	    	}
		}
		
        // The cancel intent is still passed to super, which queues it; onHandleIntent takes no
        // action for it.
        return super.onStartCommand(in, flags, startId);
    }
}
