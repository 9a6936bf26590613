/*
 * Runs playlist jobs on a background worker thread: loading a stored playlist, expanding the
 * current playlist from string-array resources, and saving it. Each job is started by an intent
 * and handled one at a time in onHandleIntent, which calls loadPlaylist or savePlaylist and
 * reports the outcome as a broadcast. The loaded or expanded result is kept in a static field that
 * other classes in the package read and replace. Progress is recorded as a PlaylistStatus, both in
 * a field and in private shared preferences, so the static status queries can answer without a
 * reference to the running service. A cancel intent is acted on in onStartCommand, on the main
 * thread, so it can stop a job that the worker thread is already running.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289636_PlaylistManager extends IntentService {
	/**
	 * Shared between the worker thread that replaces it after a load or expansion and any
	 * component that reads it through the static accessors, hence volatile.
	 */
	private static volatile Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio289636_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
			  ||(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING counts as saving because an expand job may end with a save when the intent asks
	 * for it.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
			  ||(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the last job of any instance of this
	 * service; UNKNOWN is returned while no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			        context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager", 
			        Context.MODE_PRIVATE);
		if (prefs != null 
    		&& prefs.contains("STATUS")) {
    		String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(s);
    	}
		return result;
	}
	
	/**
	 * Updates the in-memory status first, because broadcastError and the not-loaded broadcast read
	 * that field, then writes it synchronously with commit so the static queries see it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
			getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());	
				editor.commit();
			}
		}
	}

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio289636_PlaylistManager() {
		super("Audio289636_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a pending or running load is marked
		// cancelled, and any live expansion is cancelled.
		if ((status != PlaylistStatus.SAVING)
			&&(loader != null)
			&&(loader.isPending()||loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
			&&(expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService delivers every intent here on the main thread before queuing it, so a
		// cancel is seen even while onHandleIntent is busy with an earlier job.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
		        if (loader != null) {
		        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (expander != null) {
		        	expander.cancel();
		        }
	        	stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The clock is read before loading, and a playlist counts as fresh when its timestamp is no
	 * more than maxAge earlier; with maxAge 86400000 and a timestamp written 2 hours before, age
	 * is 7200000 and the playlist is accepted. A timestamp later than now gives a negative age and
	 * is treated as stale. When the load was cancelled without failing, the status is left
	 * unchanged and null is returned, so the caller's cancellation check decides the outcome.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist result = null;
		
        loader = new PlaylistLoader();
        if (loader != null) {
        	try {
    			long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		
        		if ((!loader.isCancelled())
            		&&(!loader.hasFailed())) {
        			long age = now - loader.timestamp;
        			// a non-positive maxAge accepts a playlist of any age
        			if ((maxAge <= 0L) 
        				|| ((age >= 0L)
    						 && (age <= maxAge))) {
        				result = loader.toPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}        		
        		else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
        	}        		
		}
		return result;
	}
	
	/**
	 * A null or empty filename or a null playlist is rejected before any I/O, with ERROR_SAVING
	 * and an error broadcast; otherwise the playlist is wrapped in a new loader, which becomes the
	 * field onDestroy checks.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
	    if ((playlist != null)
	    	&&(filename != null)
	    	&&(!"".equals(filename))) {
	    	
			setStatus(PlaylistStatus.SAVING);
	    	loader = new PlaylistLoader(playlist);
	        if (loader != null) {
	        	try {
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		
	        		Intent out = new Intent();
	        		out.setAction(BROADCAST_PLAYLIST_SAVED);
	        		out.addCategory(Intent.CATEGORY_DEFAULT);
	        		out.putExtra(EXTRA_FILENAME, filename);
	        		sendBroadcast(out);
	        	} catch (IOException e) {
	    			e.printStackTrace();
	    	    	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
	        	}        		
	        }
	    }
	    else {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
	    }
	}
	
	/**
	 * Sends the current status name with the error, so callers set the failing status before
	 * calling; filename and playlist id are added only when known.
	 */
	private void broadcastError (String filename, String playlistID) {
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			out.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			out.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(out);
	}
	
	

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// defaults to one day
	        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        											86400000L);
	        	if ((filename == null)
	        		||("".equals(filename))) {
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	        	}
	        	else {
	        		Playlist playlist = loadPlaylist(filename, maxAge);
	        		// Cancellation is tested before the result, so a cancelled job reports
	        		// CANCELLED_LOADING even if a playlist was returned.
	        		if ((cancelled)
	        			||((loader != null) && (loader.isCancelled())) 
	        			||((expander != null) && (expander.isCancelled()))) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);	        			
	        			broadcastError(filename, null);
	        		}
	        		else if (playlist != null){
	                	if (playlist != null) {
	            			Intent out = new Intent();
	        		        out.setAction(BROADCAST_PLAYLIST_LOADED);
	        		        out.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The shared playlist is replaced before the broadcast goes out, so a
	        				// receiver that reads it sees the new one.
	        				currentPlaylist = playlist;
	        		        out.putExtra(EXTRA_FILENAME, filename);
	            			sendBroadcast(out);
	                	}			        			
	        		}
	        		else {
					    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					    // ERROR_LOADING, so the receiver can tell why nothing was loaded.
					    final Intent out = new Intent();
					    out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    out.addCategory(Intent.CATEGORY_DEFAULT);
					    out.putExtra(EXTRA_STATUS, status.name());
					    out.putExtra(EXTRA_FILENAME, filename);
					    sendBroadcast(out);
	        		}
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expansion stored; with
				// none, the job ends with ERROR_EXPANDING and an error that has neither a filename
				// nor an id.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				String playlistID = null;
				if (source != null) {
					playlistID = source.id;
	            	final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes the emptiness test here, and savePlaylist then
	            	// rejects it with ERROR_SAVING.
	            	final boolean saveAfterExpanding = ((!"".equals(filename))
	                    								   &&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
	                    																					  false));
	        		
	            	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);        			
	        			broadcastError(null, source.id);
	            	}
	        		else if (source != null) {
	    				Resources res = getResources();
	    				if (res != null) {
		            		expander = new PlaylistExpander(source.id, source.name);
		                    if (expander != null) {
		    					String[] files = res.getStringArray(filesResID);
		    					String[] titles = res.getStringArray(titlesResID);
		    					String[] descriptions = res.getStringArray(descriptionsResID);
		    					String[] trackTypes = res.getStringArray(trackTypesResID);
		    					
		    					// The expanded playlist keeps the source's id and name, given to
		    					// the constructor, and copies its descriptive fields, so only the
		    					// track list comes from the resource arrays.
		    					expander.creator = source.creator;
		    					expander.info = source.info;
		    					expander.annotation = source.annotation;
		    					expander.image = source.image;
		    					
		    		    		playlist = expander.expand(files,
		    		    							  titles,
		    		    							  descriptions,
		    		    							  trackTypes).build();
		                    }
	    				}
	            	}
	        		
	            	// Checked after the expansion returns, so a cancel received through
	            	// onStartCommand during expand() is reported here rather than as a success.
	            	if ((expander != null) && (expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);	        			
	        			broadcastError(null, playlistID);
	            	}
	            	else if (playlist != null) {		            	
		        		setStatus(PlaylistStatus.EXPANDED);
	            	    if (playlist != null) {
	            			Intent out = new Intent();
	        		        out.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        		        out.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = playlist;
	        		        // Unlike a load, this broadcast identifies the result by playlist id,
	        		        // because an expansion has no source file.
	        		        out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		        sendBroadcast(out);
	            	    }
		        		
			            // The save runs on the same worker thread after the expanded broadcast, so
			            // a PLAYLIST_SAVED or error broadcast follows it.
			            if (saveAfterExpanding) {
			            	savePlaylist(playlist, filename);
			            }
	            	}
		    		else if (!cancelled) {
		    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistID);
		    		}
	        	}
	        	else {
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist as it is now; when none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// handled in onStartCommand
	        }
	    }
	}

	/**
	 * Action and broadcast names share one prefix while extras use a shorter
	 * "PlaylistManager.extra." prefix; a sender or receiver must use these exact strings for the
	 * intents to match.
	 */
	private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289636.PlaylistManager.broadcast.ERROR";
    
}
