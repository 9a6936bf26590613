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
 * Performs playlist file (de)serialization and expansion in the background so that the UI thread is not blocked while running these tasks.
 *
 */
public class Audio289615_PlaylistManager extends IntentService {

	/**
	 * The current/most recently loaded playlist.
	 */
	private static volatile Playlist currentPlaylist = null;
	
	/**
	 * Handles loading the lightweight file based playlist (e.g. containing a listing of the media files), which can be used to save the playlist to disk.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	
	/**
	 * Used to expand a "lightweight" playlist (containing a listing of the media files) into the fully hydrated in-memory playlist object.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Flag used to indicate whether the current processing has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reflects the current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Helper method that performs the processing for a loading intent which can be called from the onHandleIntent thread or other methods.
	 * @param fileName The name of the file on disk which contains the playlist to be loaded.
	 * @param maxAgeMillis The maximum age (in milliseconds) of the playlist file on disk if the file is to be loaded.
	 * @return The newly loaded playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null when the loader is cancelled or reports an error, or when the file is
		// missing, unreadable or stale. The cancel branch leaves the status as the caller set
		// it; the error branch sets ERROR_LOADING.
		Playlist result = null;
		// A new loader replaces the field on every call, so CANCEL and onDestroy act on the loader
		// that is reading now.
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file age.
				long timeAtStart = System.currentTimeMillis();
				fileStore.load(this, fileName);
				if (fileStore.isCancelled()) {
					//Cancelled
				}
				else if (fileStore.hasFailed()) {
					//Not found/problem loading
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					//Check age of playlist and ignore it if too old
					long fileAge = timeAtStart - fileStore.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A timestamp later
					// than the start gives a negative age, which counts as stale. Example: with a
					// max of 86400000 and a file written 3600000 ms earlier, the age is 3600000,
					// so the playlist is FRESH.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						result = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * @return The most recently loaded playlist/loaded playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status flag stored in the shared preferences for this service
	 * @param caller A reference to the context from which the utility class method was called.
	 * @return The current playlist manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and "STATUS" key must match setStatus. Status goes through
		// preferences so the static helpers can read it without a service instance.
		SharedPreferences prefs = caller.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
			// constant, so renaming a constant affects values already stored.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/**
	 * Helper method that performs the processing for a saving intent which can be called from the onHandleIntent thread or other methods.
	 * @param playlistToSave The playlist object which is to be streamed to disk.
	 * @param fileName The name of the file on disk which is the destination of the playlist stream.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING below.
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this writer uncancelled.
			fileStore = new Playlist.PlaylistLoader(playlistToSave);
			if (fileStore != null) {
				try {
					fileStore.save(this, fileName);
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					// This is the only way out of the method without setting ERROR_SAVING.
					return; //Force flow of control out, since there are no exceptions to deal with
				}
				catch (IOException ex) {
					ex.printStackTrace();
					//Fall through and let the flow after the if statement deal with the error
				}
			}
		}
		//If we get here, the attempt to save the playlist failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// fileName may be null here, in which case broadcastError leaves out the FILENAME extra.
		broadcastError(fileName, null);
	}

	/**
	 * @param playlistToSet The object which is to be cached as the current playlist.
	 */
	static void setPlaylist(Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}
	
	/**
	 * Updates the internal status flag used to indicate the status of the playlist manager and also saves the status to the shared preferences.
	 * @param statusToSet The new status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		// The field is set first because broadcastError on this instance reads it.
		status = statusToSet;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", statusToSet.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast sent afterwards on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * Constructor.
	 */
	public Audio289615_PlaylistManager() {
		super("Audio289615_PlaylistManager");
	}
	
	/**
	 * Helper method to broadcast an error.
	 * @param fileName The file name to associate with the broadcast.
	 * @param playlistId The playlist ID to associate with the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Utility method that determines whether the playlist manager is currently performing an expand operation.
	 * @param caller A reference to the context from which the utility class method was called.
	 * @return True if the playlist manager is currently performing an expand operation. Otherwise, it returns false.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Utility method that determines whether the playlist manager is currently performing a load operation.
	 * @param caller A reference to the context from which the utility class method was called.
	 * @return True if the playlist manager is currently performing a load operation. Otherwise, it returns false.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		// Both LOADING and EXPANDING count as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Utility method that determines whether the playlist manager is currently performing a save operation.
	 * @param caller A reference to the context from which the utility class method was called.
	 * @return True if the playlist manager is currently performing a save operation. Otherwise, it returns false.
	 */
	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Called when the service is created. Called before the onStartCommand and onHandleIntent methods are called.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A write in progress is not cancelled on destroy, so a save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				//This might be called in an error situation where we are not certain that the file store paused all
				//of the readers/writers. Explicitly set the flag to stop all threads.
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			//This might be called in an error situation where we are not certain that the expander paused all
			//of the threads. Explicitly cancel it.
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on a background thread to load/expand the playlist.
	 * @param intent {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 hours. Pass zero or less for no age limit.
				final long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation beats a loaded result: the playlist is dropped and
					// currentPlaylist keeps its old value.
					if (cancelled
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						//Checks for cancellation via the flag and the file store or expander
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers calling
							// getPlaylist get the new one.
							currentPlaylist = loaded;
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot of the static field means a setPlaylist call during expansion does
				// not change what is being expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expanded = null;
					// The id is kept for the error broadcasts sent after expansion.
					final String originalPlaylistId = playlistToExpand.id;
					// Missing resource extras default to 0, and getStringArray throws
					// Resources.NotFoundException for that id, so all four must be supplied.
					final int filesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] urls = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(trackTypesId);
								// The volatile field is read once, so setup and expand use the
								// same expander even if the field is replaced.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.annotation = playlistToExpand.annotation;
								currentExpander.creator = playlistToExpand.creator;
								currentExpander.image = playlistToExpand.image;
								currentExpander.info = playlistToExpand.info;
								expanded = currentExpander.expand(urls, titles, descriptions, types)
								.build();
							}
						}
					}
					// This is checked after expansion, so a cancel that arrives during expand
					// beats a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers calling
							// getPlaylist get the expanded one.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// so the status goes EXPANDED, then SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.SAVE".equals(action)) {
				// The status is SAVING even when savePlaylist then rejects its inputs and sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Called by the system each time a client explicitly starts the service by calling Context.startService, providing the arguments it supplied and a unique
	 * integer token representing the start request. Do not call this method directly.
	 * Note the startId and flags are only passed on to the superclass - the intent is the only parameter of interest.
	 * @param intent {@inheritDoc}
	 * @param flags {@inheritDoc}
	 * @param startId {@inheritDoc}
	 * @return The value returned by IntentService.onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread. Queued for
			// onHandleIntent, it would only be seen after the current intent finished.
			if ("com.cymelia.gsdcysdvcytccft.Audio289615.PlaylistManager.action.CANCEL".equals(action)) {
				//This is the overall flag for the IntentService: If we subsequently call stopSelf()
				//and the service is currently running a background thread, this flag will prevent
				//further intents from being processed.
				cancelled = true;
				//When cancelling, cancel all tasks including the background thread currently processing an intent.
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is also passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
