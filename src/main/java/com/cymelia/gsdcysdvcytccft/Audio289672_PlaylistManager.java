package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
	 * PlaylistManager 
	 * 
	 * An IntentService used for performing long-running operations on the Playlist 
	 * off the main thread. Provides support for stopping any operations that are
	 * in progress, but it will still continue until finished if no stop command is sent.
	 * 
	 * Any broadcasts are save-status specific and do not include the playlist object,
	 * since the intent extras Bundle may have a max size.
	 */
public class Audio289672_PlaylistManager extends IntentService {

	
		// These are constants to identify any intents handled by this Service
		public static final String ACTION_LOAD =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.LOAD"; //$NON-NLS-1$
		/**
		 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, rather than waiting in
		 * the queue behind the running intent.
		 */
		public static final String ACTION_EXPAND =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
		public static final String ACTION_CANCEL =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
		public static final String ACTION_SAVE =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.action.SAVE"; //$NON-NLS-1$

		
		// Intent extra keys
		
		/*
		 * For ACTION_LOAD:
		 * String EXTRA_FILENAME is the internal storage file to load.
		 * long EXTRA_MAX_AGE_MILLISECS - the max age of the saved file from which the playlist is able to
		 * 	be created. Default of 24 hours. If the stored file is older than this, 
		 * 	the playlist is not loaded and the status is set to STALE.
		 */		
		public static final String EXTRA_FILENAME =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
		
		public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
		
		/*
		 * For ACTION_EXPAND (the current Playlist is expanded with track data):
		 * - int EXTRA_FILES_RES_ID is resource id of a String[] of file names
		 * - int EXTRA_TITLES_RES_ID is resource id of a String[] of file titles
		 * - int EXTRA_DESCRIPTIONS_RES_ID is resource id of a String[] of file descriptions
		 * - int EXTRA_TRACK_TYPES_RES_ID is resource id of a String[] of track types
		 * - boolean EXTRA_SAVE_AFTER_EXPANDING if the Playlist is to be saved after expansion. 
		 * 	If so, also pass EXTRA_FILENAME.
		 */
		public static final String EXTRA_FILES_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$

		public static final String EXTRA_TITLES_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
		
		public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

		public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

		public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

		/**
		 * EXTRA_STATUS holds a PlaylistStatus name(), so receivers can rebuild it with
		 * PlaylistStatus.valueOf.
		 */
		public static final String EXTRA_STATUS =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
		
		public static final String EXTRA_PLAYLIST_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
		
		
		// Broadcasts from this service...
		public static final String ACTION_LOADED =
						"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
		public static final String ACTION_NOT_LOADED =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
		public static final String ACTION_EXPANDED =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
		public static final String ACTION_SAVED =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
		public static final String ACTION_ERROR =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
		
		// The current play list, which may be passed between the Service and the Activity.
		private static volatile Playlist currentPlaylist;
		
		// Loader, in case the Service is to be destroyed
		private volatile PlaylistLoader loader;
		
		// Expander, in case the Service is to be destroyed
		private volatile PlaylistExpander expander;
		
		// Has the Service been cancelled anywhere?
		private volatile boolean cancelled;
		
		// Status
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The name key for SharedPrefs
		private static final String STATUS_PREFS =
			"com.cymelia.gsdcysdvcytccft.Audio289672.PlaylistManager"; //$NON-NLS-1$

		// Key for the status string
		private static final String STATUS =
			"STATUS"; //$NON-NLS-1$

		/**
		 * Default constructor needed to instantiate the service
		 */
		public Audio289672_PlaylistManager() {
			// This name is given to the worker thread that runs onHandleIntent.
			super("Audio289672_PlaylistManager"); //$NON-NLS-1$
		}

		// ------------------------------------------------------------------------
		// Static helper methods
		// ------------------------------------------------------------------------

		/**
		 * Check whether the expand task is running or has been requested. 
		 */
		static boolean isExpanding(ContextWrapper ctxWrapper) {
			// This reads the persisted status, so it works from any component without a running
			// service instance.
			return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
		}
		
		static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
			PlaylistStatus status = readStatus(ctxWrapper);
			return (status == PlaylistStatus.LOADING 
					|| status == PlaylistStatus.EXPANDING);
		}

		static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
			PlaylistStatus status = readStatus(ctxWrapper);
			return (status == PlaylistStatus.SAVING 
					|| status == PlaylistStatus.EXPANDING);
		}

		/**
		 * Read the last-stored PlaylistStatus in SharedPrefs. By default it will be
		 * PlaylistStatus.UNKNOWN 
		 */
		static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
			// If nothing has been stored yet, the result is UNKNOWN.
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = ctxWrapper.getSharedPreferences(STATUS_PREFS,
					Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains(STATUS)) {
				// The stored string must be a PlaylistStatus constant name, or valueOf throws
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			return result;
		}

		/**
		 * Direct setter for activity to set the current playlist.
		 */
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}

		/**
		 * Direct getter for activity to get Playlist object, since it may be too large
		 * to pass back through extras
		 */
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}


		// ------------------------------------------------------------------------
		// Instance methods
		// ------------------------------------------------------------------------

		/**
		 * The track load process. Any exception returns a null playlist with 
		 * status set to indicate the exception condition.
		 */
		private Playlist loadPlaylist(String filename, long maxAge) {
			Playlist result = null;
			loader = new PlaylistLoader();
			if (loader != null) {
				try {
					// The time is taken before loading, so a slow load does not add to the file's
					// age.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					// On cancel the status is not set here, so it keeps the caller's LOADING; a
					// failure sets ERROR_LOADING. The result is null.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						long saved = loader.timestamp;					
						long age = now - saved;
						// A maxAge of zero or less turns the age check off. A negative age, where
						// the saved time is later than now, counts as stale. For example, with
						// maxAge 86400000 a file saved 25 hours ago has an age of 90000000 and is
						// STALE.
						if (maxAge > 0L 
								&& (age < 0L || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = loader.toPlaylist(this); 
							setStatus(PlaylistStatus.FRESH);
						}
					} else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return result;
		}

		/**
		 * Save the playlist
		 */
		private void savePlaylist(Playlist playlist, String saveFile) {
			if (playlist == null || saveFile == null || "".equals(saveFile)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFile, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				loader = new PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, saveFile);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, saveFile);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(saveFile, null);
					}
				}
			}
		}

		/*
		 * Send a broadcast to intent receivers listening for errors during 
		 * specific operations
		 */
		private void broadcastError(String filename,  String playlistId) {
			// Send the error message broadcast
			Intent broadcastIntent = new Intent();
			// The status sent is the current field value, so callers must call setStatus before
			// broadcastError.
			broadcastIntent.setAction(ACTION_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(broadcastIntent);
		}
		

		/*
		 * Utility to update the status
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			// The status is also stored in SharedPreferences so the static readStatus helpers can
			// see it. commit() writes synchronously, so other components see the new value as soon
			// as this returns.
			SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(STATUS, status.name());
					editor.commit();
				}
			}
		}

		@Override
		public void onCreate() {
			super.onCreate();
			
		}
		
		
	        @Override public void onDestroy() {
	        		// A save in progress is never interrupted here, so the file write can finish.
	        		if (status != PlaylistStatus.SAVING) {
	        			if (loader != null) {
	        				if (loader.isPending() || loader.isRunning()) {
	        					loader.state = LoaderState.CANCELLED;
	        				}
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
				String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					// Load the Playlist from the data file
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Default max age of 24 hours
					long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
					
					if (filename == null || "".equals(filename)) { //$NON-NLS-1$
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist playlist = loadPlaylist(filename, maxAge);
						// Any cancel signal from the service, the loader or the expander gives
						// CANCELLED_LOADING, even when a playlist was loaded. In that case
						// currentPlaylist is left unchanged.
						if (!cancelled 
								&& (loader == null || !loader.isCancelled())
								&& (expander == null || !expander.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static field is set before the broadcast, so receivers
									// calling getCurrentPlaylist get the new playlist.
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									sendBroadcast(broadcastIntent);
								}
							} else {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// When a load fails without cancelling, the status here can be
								// STALE, NOT_FOUND or ERROR_LOADING.
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expand the current Playlist with track data from resource arrays
					Playlist playlist = null;
					// This takes a snapshot so that a concurrent setCurrentPlaylist cannot swap
					// the source during expansion.
					Playlist source = currentPlaylist;
					if (source != null) {
						String playlistId = source.id;
						Resources resources = null;
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] types;
						// All four resource ids must be passed. A missing extra gives 0, which is
						// not a valid resource id, so getStringArray throws
						// Resources.NotFoundException.
						int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						
						// A null filename passes this test. If the flag is set, savePlaylist then
						// reports ERROR_SAVING.
						boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
	
							// The service flag is checked only once, before expansion starts. A
							// cancel during expansion is detected at the expander.isCancelled
							// check below.
							if (cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, source.id);
								playlist = null;
							} else if (source != null) {
								resources = getResources();
								if (resources != null) {
									expander = new PlaylistExpander(source.id, source.name);
									if (expander != null) {
										files = resources.getStringArray(filesId);
										titles = resources.getStringArray(titlesId);
										descriptions = resources.getStringArray(descriptionsId);
										types = resources.getStringArray(typesId);
										expander.annotation = source.annotation;
										expander.creator = source.creator;
										expander.image = source.image;
										expander.source = source.source;
										playlist = expander.expand(files, titles, descriptions, types).build();
									} else {
										playlist = null;
									}
								}
							}
						// A cancel takes priority even if expand returned a playlist, and
						// currentPlaylist is then not replaced.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// Only the id is sent, because the playlist itself may be too
								// large for intent extras.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED before the status becomes SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					Playlist playlist = currentPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Nothing to do here - this is managed in onStartCommand
				} 
			}
		}

		/*
		 * Handle ACTION_CANCEL Intents here, so that operations in progress
		 * are stopped without waiting for the queued intents to be handled.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// This runs before the intent is queued, so flags set here reach the operation that is
			// running now. Because the fields are volatile, the worker thread sees them.
			if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		    // The intent is still queued through super. ACTION_CANCEL then arrives at
		    // onHandleIntent, where it does nothing.
		    return super.onStartCommand(intent, flags, startId);
		}
}
