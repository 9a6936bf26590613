package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each result as a broadcast with CATEGORY_DEFAULT. Each status change is also written to
 * SharedPreferences, so the static isX helpers can query it from any Context.
 */
public class Audio289623_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	
	// SharedPreferences file and key holding the service status
	static final String PLAYLIST_PREFS_NAME = 
			"com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance. Load and expand replace it; expand
	 * and save read it.
	 */
	private static volatile Playlist currentPlaylist;
	
	// Status for the currently running load, expand, or save operation
	private volatile PlaylistStatus status 	=	PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while the worker
	 * thread is using it.
	 */
	private volatile Playlist.PlaylistLoader	playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
    // Cancellation indicator
    private volatile boolean cancelled;
    
	

	/**
	 * Creates an IntentService with a default name for the worker thread.
	 */
	public Audio289623_PlaylistManager() {
		super("Audio289623_PlaylistManager");
		
	}
	
	/**
	 * @return the currently loaded playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from a file in the app's internal storage directory
	 * @param filename name of the playlist file
	 * @param maxAge maximum age of the file in milliseconds; 0 or less means any age
	 * @return Playlist object containing the playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist 	= null;

		playlistFile = new Playlist.PlaylistLoader();

		if (null != playlistFile) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A failed read sets ERROR_LOADING; a cancelled one leaves LOADING, as set in
				// onHandleIntent. Null is returned for both.
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Cancelled or failed: nothing is loaded
				}

				else {
					// For example, with the default maxAge of 86,400,000 and a file written 25
					// hours earlier, duration is 90,000,000, which makes it STALE. A timestamp in
					// the future gives a negative duration, which is also STALE. A maxAge of 0 or
					// less skips this check.
					long duration = currentTime - playlistFile.timestamp;
					if ( (maxAge > 0) && ( (duration < 0) || (duration > maxAge) ) ) {
					    setStatus(PlaylistStatus.STALE);
					}
					else {    
					    // Only a fresh file becomes a playlist; a stale one returns null.
					    playlist = playlistFile.toPlaylist(Audio289623_PlaylistManager.this);

					    setStatus(PlaylistStatus.FRESH);
					}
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
	
	/**
	 * Restore the playlist status, if available
	 * @param c - a Context object - typically, the calling Activity
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = c.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		
		if ( (null != settings) && ( settings.contains(PREF_STATUS) ) ) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. setStatus stores status.name().
			status = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
	}
	
	/**
	 * Store the currently-loaded playlist
	 * 
	 * @param playlist 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file and broadcast the result
	 * @param currentPlaylist the playlist to save
	 * @param filename name of the playlist file
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		boolean saved = false;

		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if ( (null != currentPlaylist) && (null != filename) && (!"".equals(filename)) ) {
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
			if (null != playlistFile) {

				try {
					playlistFile.save(Audio289623_PlaylistManager.this, filename);
					saved = true;

					setStatus(PlaylistStatus.SAVED);
			    	
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);

					this.sendBroadcast(playlistSaved);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * Write the status of this Service to SharedPreferences
	 * @param status - the latest status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reports this.status. commit() writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so call setStatus before this. Null arguments are left out
	 * of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(error);
	}
	
	/**
	 * Is this service currently expanding a playlist?
	 * @param c - a Context object - typically a reference to the calling Activity
	 * @return - true if this service is currently expanding a playlist, otherwise false
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (PlaylistStatus.EXPANDING == readStatus(c));
	}
	
	/**
	 * Is this service currently expanding or loading a playlist?
	 * @param c - a Context object
	 * @return - true if this service is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
	
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Is this service currently expanding or saving a playlist?
	 * @param c - a Context object
	 * @return - true if this service is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
	
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {

		// A loader that is saving is not cancelled, so a write in progress can finish.
		if ( (PlaylistStatus.SAVING != status) && (null != playlistFile) && 
			 ( playlistFile.isPending() ||
			   playlistFile.isRunning() ) ) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( (null != expander) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The request:
	 * <ul><li>ACTION_LOAD</li><li>ACTION_EXPAND</li><li>ACTION_SAVE</li><li>ACTION_CANCEL</li></ul>
	 */
	@Override
	protected void onHandleIntent(Intent inputIntent) {
		// A null intent is ignored.
		if (null != inputIntent) {
			String action = inputIntent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in an int
				// before it is widened to long.
				long maxAge = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ( (null == filename) || ("".equals(filename)) ) {
					// There is nothing to load from
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				} else {
					
					Playlist loaded = loadPlaylist(filename, maxAge);
					
					// If cancelled, set the status to CANCELLED, then exit
					if ( cancelled || (null != playlistFile && playlistFile.isCancelled()) ||
					     (null != expander && expander.isCancelled())  ) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					} else {
						// A null result is reported with the status that explains it: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (null != loaded) {
							// Return the result and exit
							if (null != loaded) {
						    	Intent playlistLoaded = new Intent();
						    	playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						    	playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						    	
						    	// The playlist is stored before the broadcast, so receivers can
						    	// call getCurrentPlaylist.
						    	Audio289623_PlaylistManager.setCurrentPlaylist(loaded);
						    	playlistLoaded.putExtra(EXTRA_FILENAME, filename);

						    	this.sendBroadcast(playlistLoaded);
							}
						}
						else {
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);

							this.sendBroadcast(playlistNotLoaded);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist template = getCurrentPlaylist();

				if (null != template) {
                    
                    // The id is kept so the error broadcasts below can carry it.
                    String templateId = template.id;
                    
					// Each resource id extra is required. The default 0 is not a valid resource
					// id, so getStringArray would throw Resources.NotFoundException.
					int filesResId = inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = inputIntent.getStringExtra(EXTRA_FILENAME);

					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !("".equals(filename)) && inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					
					// A cancel received before expansion starts skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, template.id);
					} else if (null != template) {
						Resources res = getResources();
						
						if (null != res) {
							expander = new Playlist.PlaylistExpander(template.id, template.name);

							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The template's metadata is copied so the expanded playlist keeps
                                // it.
                                expander.annotation = template.annotation;
                                expander.creator = template.creator;
                                expander.image = template.image;
                                expander.info = template.info;

								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled, report it and exit
					if ( (null != expander) && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, templateId);
					} else if (null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != expanded) {
					    	Intent playlistExpanded = new Intent();
					    	playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

					    	// The expanded playlist replaces the template as the current playlist
					    	// before receivers are told.
					    	Audio289623_PlaylistManager.setCurrentPlaylist(expanded);
					    	playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

					    	this.sendBroadcast(playlistExpanded);
						}

						// Saving follows the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, templateId);
					}
				} else {
					// Expanding needs a current playlist from an earlier load or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
					Audio289623_PlaylistManager.getCurrentPlaylist(),
					inputIntent.getStringExtra(EXTRA_FILENAME)
				);
				
			} else if (ACTION_CANCEL.equals(action)) {

				/*
				 * Nothing to do here: setting 'cancelled' in onHandleIntent would also
				 * cancel this request's own output, so cancellation is handled in
				 * onStartCommand.
				 */
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent inputIntent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// the worker is still busy with an earlier request.
    	if ( (null != inputIntent) && (ACTION_CANCEL).equals(inputIntent.getAction()) ) {
	        cancelled = true;
	        
			if (null != playlistFile) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != expander)  {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// running.
			stopSelf();
    	}
    	
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(inputIntent, flags, startId);
	}
}
