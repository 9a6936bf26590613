/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action: LOAD reads a
 * cached file through Playlist.PlaylistLoader and rejects it when too old, EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and SAVE writes
 * the current playlist. A successful load or expand is kept in a static field that the package
 * reads through getCurrentPlaylist. The status field is assigned only through setStatus, which
 * also persists it to shared preferences so the static helpers can query progress without a
 * service instance. Cancel requests are intercepted in onStartCommand before they reach the work
 * queue.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289692_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions sent out, actions accepted by onHandleIntent and onStartCommand, and the
	 * extra keys both sides use. Each broadcast built here adds CATEGORY_DEFAULT.
	 */
	public class Constants {
		public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED		= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public final static String BROADCAST_ACTION_PLAYLIST_LOADED			= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public final static String BROADCAST_ACTION_PLAYLIST_SAVED			= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public final static String BROADCAST_ACTION_ERROR					= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.ERROR";
		public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED		= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
		public static final String ACTION_LOAD								= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.LOAD";
		public static final String ACTION_EXPAND 							= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.EXPAND";
		public static final String ACTION_SAVE								= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.SAVE";
		public static final String ACTION_CANCEL 							= "com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager.action.CANCEL";
		
		public static final String INTENT_EXTRA_STATUS						= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
		public static final String INTENT_EXTRA_FILENAME					= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
		public static final String INTENT_EXTRA_MAX_AGE_MILLISECS			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String INTENT_EXTRA_FILES_RES_ID				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
		public static final String INTENT_EXTRA_TITLES_RES_ID				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
		public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String INTENT_EXTRA_PLAYLIST_ID					= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
		public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING		= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	};
	
	/**
	 * Static and volatile so it outlives a service instance and is visible to other threads. It is
	 * set only after a successful load or expand.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Broadcasts copy this value into their STATUS extra, so it must be set before any broadcast
	 * that reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread; volatile makes the write visible.
	 */
	private volatile boolean cancelled;

	/**
	 * Both hold the most recent worker object so onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio289692_PlaylistManager() {
		super("Audio289692_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
	 * cancelled load leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// A zero or negative maximum disables the age check, and a negative age
					// (timestamp in the future) counts as stale. Example: timestamp one hour back
					// with the one-day default gives an age of 3600000, under 86400000, so the
					// playlist is FRESH.
					long age = now - loader.timestamp;
					// A cached playlist older than the allowed age is not used
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch ( FileNotFoundException fnf ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value setStatus persists in the same preferences file. It returns UNKNOWN when
	 * nothing has been stored; a stored string that is not an enum constant name makes valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
			"com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager",
			Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * error starts true, so every path that does not finish loader.save, such as a null playlist,
	 * a null or empty filename, or an IOException, ends with ERROR_SAVING and an error broadcast.
	 * The loader field is replaced by a save-mode loader, which onDestroy leaves alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(Constants.BROADCAST_ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Constants.INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
			"com.cymelia.gsdcysdvcytccft.Audio289692.PlaylistManager",
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Constants.BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Constants.INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Constants.INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId !=null) {
			i.putExtra(Constants.INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status-based checks go through the persisted value, so any ContextWrapper can ask without
	 * holding the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; a pending or running load is marked cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any work, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Constants.INTENT_EXTRA_FILENAME);
				// Default maximum age: one day
				final long max_age_millisecs = intent.getLongExtra(Constants.INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation takes precedence over the load result, so a cancelled request
					// always reports CANCELLED_LOADING through the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if ( playlist != null ) {
								final Intent i = new Intent();
								i.setAction(Constants.BROADCAST_ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast goes out, so a
								// receiver calling getCurrentPlaylist gets the new playlist.
								setCurrentPlaylist(playlist);
								i.putExtra(Constants.INTENT_EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							i.setAction(Constants.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							i.putExtra(Constants.INTENT_EXTRA_STATUS, status.name());
							i.putExtra(Constants.INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Constants.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once into a local so a concurrent setCurrentPlaylist cannot
				// swap it mid-expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource-id extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw.
					final int files_res_id = intent.getIntExtra(Constants.INTENT_EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(Constants.INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(Constants.INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(Constants.INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Constants.INTENT_EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename is not the empty
					// string.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(Constants.INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded_playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] decriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);
									// The expander starts from the current playlist's id and name
									// and copies its annotation, creator, image and info, so only
									// the track list comes from the resource arrays.
									expander.annotation = playlist.annotation;
									expander.creator = playlist.creator;
									expander.image = playlist.image;
									expander.info = playlist.info;
									expanded_playlist = expander.expand(files, titles, decriptions, track_types).build();
								}
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded_playlist != null) {
								Intent i = new Intent();
								i.setAction(Constants.BROADCAST_ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expanded_playlist);
								i.putExtra(Constants.INTENT_EXTRA_PLAYLIST_ID, expanded_playlist.id);
								sendBroadcast(i);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
							if (save) {
								savePlaylist(expanded_playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// With no current playlist there is no id to put in the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Constants.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Constants.INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (Constants.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * expander while the worker thread is still busy. The CANCEL intent is still passed to super
	 * and reaches onHandleIntent, which ignores it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the loader and expander cancel
				// checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); 
	}
 
}
