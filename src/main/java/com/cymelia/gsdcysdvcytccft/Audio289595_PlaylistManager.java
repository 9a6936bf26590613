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
 * <p>
 * An IntentService that loads playlists from files, expands them with the
 * string arrays named by resource ids, and saves them to files. All requests
 * arrive as intents with the LOAD, EXPAND, SAVE and CANCEL actions and are
 * processed on the IntentService's background thread; the results are
 * broadcast as intents with the DEFAULT category.
 * </p>
 * <p>
 * The last loaded or expanded playlist is kept in a static field so that other
 * components can get it without it being passed in intent extras.
 * </p>
 * <p>
 * The current status is stored in SharedPreferences so that other components
 * can read it through isLoading(), isExpanding() and isSavingOrExpanding().
 * </p>
 */
public class Audio289595_PlaylistManager extends IntentService {

	public Audio289595_PlaylistManager() {
		super("Audio289595_PlaylistManager");
	}

	/**
	 * Static, so it outlives any one service instance but not the process. The status in
	 * SharedPreferences does survive a restart, so status can read EXPANDED while this is null.
	 */
	private static volatile Playlist currentPlaylist;
	private static final String SHARED_PREFS_NAME = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager";

	private static final String ACTION_PLAYLIST_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289595.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Sets the playlist that is handed out to other components
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// Return the PlaylistStatus stored in the PlaylistManager's shared preferences.
	// Storing the status in the shared preferences lets other components read it
	// without talking to the service, and keeps it across app restarts.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper
				.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE); 
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			String status = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	// Return true while a playlist is being loaded or expanded
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	// Return true while a playlist is being expanded
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	// Return true while a playlist is being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel any loader and expander that you are responsible for
		// but not the saver because once it starts the playlist should be saved to disk
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	// Handle background work from various request intents
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load playlist from disk if it exists and is not too old
				Playlist newPlaylist = null;

				String filename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24); // default is 1 day
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);

					// cancelled is set by a CANCEL request (see onStartCommand)
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (newPlaylist != null) {//assert: loaded + not cancelled
						// set newly loaded playlist as the current playlist
						if (newPlaylist != null)
						{
							Intent outputIntent = new Intent();
							outputIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
							outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(newPlaylist);
							outputIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
									filename);
							sendBroadcast(outputIntent);
						}
					} else { //assert: could not load
						Intent outputIntent = new Intent();
						outputIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status still holds what loadPlaylist set (NOT_FOUND, STALE or
						// ERROR_LOADING, or FRESH if read returned null), so receivers learn why
						// nothing loaded.
						outputIntent.putExtra(EXTRA_PLAYLIST_STATUS,
								status.name());
						outputIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
								filename);
						sendBroadcast(outputIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} // end of LOAD processing
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				String playlistId = null;

				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;

					// Retrieve the resource ids of the expansion data from the intent
					int filesResId = intent.getIntExtra(
							EXTRA_PLAYLIST_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

					// If saving is requested in the intent, save to the given
					// filename after expanding
					boolean saveAfterExpand = false;
					String saveFilename = intent
							.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					if (!"".equals(saveFilename)
							&& intent.getBooleanExtra(
									EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,
									false)) {
						saveAfterExpand = true;
					}

					// do not expand if the request has been cancelled already
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						// get necessary copies of expansion data from resources
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that a CANCEL in onStartCommand, or onDestroy,
							// can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The expanded playlist takes these four fields from the current
								// playlist; only the track data comes from the resources.
								expander.annotation = playlist.annotation;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Broadcast the result of the expansion
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// the cancellation was already reported above
					} else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {//assert: expanded + not cancelled
						setStatus(PlaylistStatus.EXPANDED);

						// set newly expanded playlist as the current playlist
						if (newPlaylist != null)
						{
							Intent outputIntent = new Intent();
							outputIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							outputIntent.putExtra(
									EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(outputIntent);
						}
						// Saving happens only after an uncancelled, successful expand.
						// savePlaylist itself handles a null or empty filename by reporting
						// ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(newPlaylist, saveFilename);
					} else { //assert: could not expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // end of EXPAND processing
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);
			} // end of SAVE processing
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// information about this request handled in onStartCommand
			}
		}
	}

	// CANCEL requests are handled here, on the main thread, so that they take
	// effect while onHandleIntent is still busy with an earlier request
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so the flags set
			// here reach a request that onHandleIntent is still processing.
			if (ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf without an id stops the service even with requests still queued.
				stopSelf();
			}
		}

		// The super call queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	// Load a playlist from the given file unless it is older than maxAge
	private Playlist loadPlaylist(String filePath, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader!= null) {
			try {
				// The clock is read before open, because open is what reads the file's timestamp.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);

				// Load playlist from disk only if it exists and is not stale
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off. A timestamp in the future
					// (negative age) counts as stale. Example: with the default maxAge of
					// 86,400,000 ms and a file written 25 hours ago, age is 90,000,000 ms, so the
					// status is STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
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

	// Save a Playlist instance to the given file
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			// Set again because EXPAND calls this directly after setting EXPANDED. While status is
			// SAVING, onDestroy leaves the loader alone so the write can finish.
			setStatus(PlaylistStatus.SAVING);

			// This reuses the loader field, so a CANCEL arriving now marks the saving loader
			// cancelled too.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filePath);

				setStatus(PlaylistStatus.SAVED);

				Intent outputIntent = new Intent();
				outputIntent
				.setAction(BROADCAST_PLAYLIST_SAVED);
				outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outputIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
						filePath);
				sendBroadcast(outputIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//could not save playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	// Set the status for this PlaylistManager in its shared prefs so other components can access it
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, which is acceptable on the worker thread and means
				// readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	// Broadcast that an error occurred in PlaylistManager
	private void broadcastError(String filename, String playlistId) {
		Intent outputIntent = new Intent();
		outputIntent.setAction(BROADCAST_ERROR);
		outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller must call setStatus before
		// broadcastError.
		outputIntent.putExtra(EXTRA_PLAYLIST_STATUS,
				status.name());
		if (filename != null)
			outputIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
					filename);
		if (playlistId != null)
			outputIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);

		sendBroadcast(outputIntent);
	}
}
