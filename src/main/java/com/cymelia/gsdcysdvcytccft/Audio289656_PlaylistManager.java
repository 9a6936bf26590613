package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent in turn on one worker thread. Its status is also written to Preferences
 * so other components can read it through the static helpers without binding.
 */
public class Audio289656_PlaylistManager extends IntentService {
	/**
	 * The Playlist that was most recently loaded or expanded using PlaylistManager.
	 * */
	private static volatile Playlist currentPlaylist;
	
	/**@see #loadPlaylist(String, long)*/
	private volatile Playlist.PlaylistLoader loader;
	
	/**@see #onHandleIntent(Intent)*/
	private volatile Playlist.PlaylistExpander expander;
	
	/**@see #onHandleIntent(Intent)*/
	private volatile boolean cancelled;
	
	/**
	 * The status of the most recent operation performed by the service.
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio289656_PlaylistManager() {
		super("Audio289656_PlaylistManager");
	}
	
	/**
	 * @return the Playlist that was most recently loaded or expanded, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @param context Used to read the status from Preferences.
	 * @return PlaylistStatus.UNKNOWN when the status cannot be read from the Preferences.
	 * @see #setStatus(PlaylistStatus)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
 		// A missing STATUS key gives UNKNOWN. A stored value must be an enum name written by
 		// setStatus, or valueOf throws.
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager", MODE_PRIVATE
				);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					);
		}
		return status;
	}
	
	/**
	 * Determine whether the service is expanding a Playlist.
	 * @param context Used to read the status of the service from Preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * Determine whether the service is loading a Playlist.
	 * @param context Used to read the status of the service from Preferences.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;

		// get the status
		PlaylistStatus status = getStatus(context);
		
		// if the service is loading or expanding, return true.
		if (status == PlaylistStatus.LOADING) {
			isLoading = true;
		}
		else if (status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
		
	/**
	 * Determine whether the service is saving a Playlist.
	 * @param context Used to read the status of the service from Preferences.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		
		// get the status
		PlaylistStatus status = getStatus(context);
		
		// if the service is saving, return true
		if (status == PlaylistStatus.SAVING) {
			isSaving = true;
		}
		// if the service is expanding, return true
		else if (status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
	}
		
	@Override
	public void onDestroy() {
		// a running save is left alone
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Loads a Playlist from a file.
	 * 
	 * @param filename a file that has been stored using {@link #savePlaylist(Playlist, String)}.
	 * @param maxAgeMillis if > 0, no Playlist is returned if the file is older than maxAgeMillis
	 * @return The Playlist if it was loaded successfully, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) { 		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before reading, so time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				// load attributes from the file
				loader.load(this, filename);

				// load the playlist
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load is reported as CANCELLED_LOADING by the caller afterwards.
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				}
				else {
					// With a one-day limit of 86400000, a file saved 90000000 ms ago is STALE. A
					// negative age, where savedAt is ahead of the clock, is also STALE. A
					// maxAgeMillis of 0 or less skips the age check.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0
							|| age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			// if the file does not exist
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;				
			}
			// if there was an error reading the file
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;				
			} 
		}
		
		return playlist;
	}
		
	/**
	 * Saves a Playlist to the file specified in filename.
	 * @param playlist The Playlist to save.
	 * @param filename The path to the file in the applications file directory.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any earlier loader, so a CANCEL during the save marks this one.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast the success
				Intent playlistIntent = new Intent();	
				playlistIntent.setAction(
						"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_SAVED"
						);	
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// put FILENAME = filename to let the activity know which file was saved
				playlistIntent.putExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", 
						filename
						);
				sendBroadcast(playlistIntent);
				// Returning here keeps the error status and broadcast below for failures only.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in the service and in Preferences.
	 * @param status The new status of the service
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so the status is readable from Preferences before any
		// broadcast that follows it.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager",
				MODE_PRIVATE
				);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// broadcast an error
		Intent errorIntent = new Intent();	
		errorIntent.setAction(
				"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.ERROR"
				);	
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// add the status
		errorIntent.putExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", 
				status.name()
				);
		// add a filename if one was specified in the request
		if (filename != null) {
			errorIntent.putExtra(
					"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", 
					filename
					);
		}
		// add the playlist id if one was given
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId
					);
		}
		sendBroadcast(errorIntent);
	}
		
	@Override
	protected void onHandleIntent(final Intent intent) {
		boolean saveAfterExpanding = false;

		if (intent != null) {
			// find what the intent wants the service to do
			final String action = intent.getAction();
			
			if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.LOAD".equals(action)) {
				// load a Playlist from a file
				
				// notify Activities that we are starting to load a Playlist
				setStatus(PlaylistStatus.LOADING);
				
				// read the filename
				final String filename = intent.getStringExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"
						);
				
				// read the maximum age from the intent, one day by default
				long maxAge = intent.getLongExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
						);

				// if the filename is empty, or null
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// The cancel checks below take precedence, so a playlist loaded just before a
					// cancel is still reported as cancelled.
					Playlist playlist = loadPlaylist(filename, maxAge);
	
					// make sure the service wasn't cancelled
					if (cancelled || 
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// if the service was cancelled, alert Activities
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// loadPlaylist should have set the status already
						if (playlist != null) {
							// broadcast the Playlist
							Intent playlistIntent = new Intent();	
							playlistIntent.setAction(
									"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_LOADED"
									);	
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							Audio289656_PlaylistManager.currentPlaylist = playlist;
							// put FILENAME = filename to let the activity know which file was loaded
							playlistIntent.putExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", 
									filename
									);
							sendBroadcast(playlistIntent);
						}
					}
					else {
						// loadPlaylist should have set the status already
						// broadcast an error
						Intent errorIntent = new Intent();	
						// Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						errorIntent.setAction(
								"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
								);	
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// add the status
						errorIntent.putExtra(
								"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", 
								status.name()
								);
						errorIntent.putExtra(
								"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", 
								filename
								);
						
						sendBroadcast(errorIntent);
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.EXPAND".equals(action)) {
				// notify Activities that we are starting to expand a Playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist current = Audio289656_PlaylistManager.currentPlaylist;
				
				if (current != null) {
					// Kept before expanding, so error broadcasts name the playlist that was asked
					// for.
					String playlistId = current.id;
					// Each of the four resource ids must be given. The default 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
							0
							);
					int titlesResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
							0
							);
					int descriptionsResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
							);
					int trackTypesResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
							);
					String filename = intent.getStringExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"
							);
							
					// A missing filename is null and passes this test. A save then ends in
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
								);
					}
					
					Playlist playlist = null;
					
					// Set by a CANCEL that arrived in onStartCommand before this intent was
					// handled. Since it is never reset, later intents on this instance see it too.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
					}
					// if a valid Playlist was given, expand it 
					else if (current != null) {
						Resources r = getResources();

						if (r != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							
							if (expander != null) {
								// load the resources with the files, titles, descriptions and track types
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// we have a Playlist and a PlaylistExpander, expand it
								expander.annotation = current.annotation;
								expander.creator = current.creator;
								expander.image = current.image;
								expander.info = current.info;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// a cancel seen before expanding has been reported already
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						playlist = null;
					}
					// if the expander was cancelled, report it
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// if the Playlist was expanded successfully, send it to any Activities that are bound
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
											
						if (playlist != null) {
							// broadcast the Playlist
							Intent expandedIntent = new Intent();	
							expandedIntent.setAction(
									"com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
									);	
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							Audio289656_PlaylistManager.currentPlaylist = playlist;
							// put PLAYLIST_ID = playlistId to let 
							//  the activity know what id was expanded
							expandedIntent.putExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id
									);
							
							sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, and moves the status on to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						// broadcast an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// there is no Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here first covers the time
				// before that call.
				setStatus(PlaylistStatus.SAVING);
				
				// get the filename to save the Playlist under
				final String filename = intent.getStringExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"
						);
				savePlaylist(
						Audio289656_PlaylistManager.getCurrentPlaylist(), 
						filename
						);
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// find what the intent wants the service to do
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.cymelia.gsdcysdvcytccft.Audio289656.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				// mark the Loader as cancelled
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// cancel the expander
				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy and its cancel handling.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
