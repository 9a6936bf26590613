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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Progress is mirrored into SharedPreferences so other components can query it through the static
 * is* methods.
 */
public class Audio289621_PlaylistManager extends IntentService {
	
	// Intent actions
	static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD   = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE   = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.SAVE";
	// Intent extras
	static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME               = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID           = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS      = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID            = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS                 = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID          = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID     = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Intent broadcasts
	static final String BROADCAST_ERROR              = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED  = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED    = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED     = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// SharedPrefs
	static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager";
	// Prefs keys
	static final String KEY_STATUS = "STATUS";
	
	// Default maximum age for old playlists
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// 86,400,000 ms = 1 day
	
	/**
	 * Static so the playlist outlives each service instance, since IntentService stops itself once
	 * its queue is empty.
	 */
	private static volatile Playlist loadedPlaylist;		// Remember the loaded playlist here
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @return true if expanding a playlist is in progress for the given context
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the stored status, so it reflects the last setStatus call even after the service
		// instance is gone.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if a playlist is being loaded or expanded for the given context
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts here and in isSaving, since an expand replaces the loaded playlist and
		// may be followed by a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if a playlist is being saved or expanded for the given context
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads an existing playlist if it is not older than the given age in milliseconds.
	 * Use maxAge <= 0 to load a playlist regardless of age
	 * @param playlistFileName
	 * @param maxAge
	 * @return the playlist loaded from an existing file
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		// Loads the previous playlist if any
		Playlist p = null;
		// Returns null unless the file was read without cancel or failure and passed the age test.
		// A cancelled read sets no status here and leaves it at LOADING.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when reading began, so a slow read does not push a file
				// over the limit.
				long start = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000 (one day), a file stamped 90,000,000 ms before the
					// read starts is STALE.
					long age = start - loader.timestamp;
					if (maxAge <= 0) {
						p     = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else if (age >= 0 && age <= maxAge){
						p     = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, which the NOT_LOADED broadcast carries, and
				// is not printed like other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * @return the current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// A status never written reads as UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// The stored text must be a PlaylistStatus name, because valueOf throws
				// IllegalArgumentException otherwise.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Stores the given playlist as the current playlist
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Creates an IntentService.
	 */
	public Audio289621_PlaylistManager() {
		super("Audio289621_PlaylistManager");
		// This sets only the in-memory value. The stored status stays at whatever was last written
		// until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Save the given playlist to the specified file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// without writing.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and ACTION_CANCEL can reach it. onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers calling readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);			
		}
	}

	/**
	 * Sets the playlist status and writes it to the SharedPreferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() is synchronous on the worker thread, so the stored status is in place
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Creates and broadcasts an error message.
	 * 
	 * @param filename the filename if it should be included in the message
	 * @param playlistId the playlist's id if it should be included in the message
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers must call setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Called on creation of the IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the IntentService is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running write is left to finish. Reads are flagged CANCELLED so the loader can stop.
		if (this.status != PlaylistStatus.SAVING) {	// Don't brutally interrupt a file save
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Expansion is cancelled whatever the status.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean savePlaylist = false;	// Default to not saving
		String filename;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before validation, so isLoading reports true as soon as work starts.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day. Zero or less loads regardless of age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel from onStartCommand may arrive while
					// read() runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success. A not-loaded result leaves the
								// previous playlist in place.
								loadedPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);				
							}
						} else {
							// No playlist was found or it was too old
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this
							// extra.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);				
						}
					}
				}
			} else
				
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a previously loaded playlist. Without one it ends in
				// ERROR_EXPANDING with no id.
				Playlist basePlaylist = loadedPlaylist;
				String basePlaylistId = null;
				Playlist newPlaylist  = null;
				expander = null;
				if (basePlaylist != null) {
					// Kept separately so the error broadcasts below can name the base playlist.
					basePlaylistId = basePlaylist.id;	// Save it
					// Ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
					// so all four extras are required.
					filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename          = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING
					// after the EXPANDED broadcast.
					savePlaylist      = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] filesArray        = resources.getStringArray(filesResId);
								String[] titlesArray       = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray   = resources.getStringArray(trackTypesResId);
								expander.creator     = basePlaylist.creator;
								expander.image       = basePlaylist.image;
								expander.annotation = basePlaylist.annotation;
								expander.source      = basePlaylist.source;
								// Arrays go in the order files, titles, descriptions, track types.
								newPlaylist  = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel during expand() wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (newPlaylist != null) {
						// Now create and broadcast a new playlist
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getLoadedPlaylist get
							// the expanded playlist.
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);				
						}
						// The save follows the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVING and SAVED.
						if (savePlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled || expander != null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else
				
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * This service uses this only to process the ACTION_CANCEL intent. All other actions are processed in
	 * onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, so a cancel takes effect at once
		// instead of waiting behind queued intents.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
