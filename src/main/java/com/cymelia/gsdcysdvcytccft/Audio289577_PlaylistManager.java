package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio289577_PlaylistManager manages loading, expanding and saving of a single playlist.
 * 
 * This service broadcasts a message whenever a playlist is successfully loaded, expanded
 * or saved, or an error occurs during any of these operations.
 *
 */
public class Audio289577_PlaylistManager extends IntentService {

	/**
	 * Current playlist.
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Current status of the playlist manager service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist loader, kept in order to cancel loading if asked to by user.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Playlist expander, kept in order to cancel expanding if asked to by user.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Cancelled flag, set when a cancel action is received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reads the file and returns a playlist only if it is fresh: with maxAgeMillis <= 0 any age
	 * passes, otherwise 0 <= age <= maxAgeMillis. Example: with maxAgeMillis 86400000, a file
	 * stamped 90000000 ms before the read is STALE and null is returned. A timestamp in the future
	 * also counts as stale. On cancel, null is returned and the status keeps the caller's
	 * LOADING; on a failed read it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading doesn't count toward the age.
				long timestamp = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					long loadedTimestamp = loader.timestamp;
					long age = timestamp - loadedTimestamp;
					if (maxAgeMillis <= 0 || (!(age < 0) && !(age > maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Saves playlist with the given filename in app private storage, temporarily updating
	 * the status of the playlist manager service to SAVING, and sending the result in the
	 * broadcast message.
	 * 
	 * @param playlist
	 *            Playlist to save, can't be null.
	 * @param filename
	 *            Filename under which to save playlist in private storage, can't be empty or null.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a CANCEL can reach the writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i
						.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(i);
				// Skips the error path below, which only runs on bad arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets status to given value and stores it in the playlist manager's shared preferences.
	 * 
	 * @param value Status value to set.
	 * 
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first because broadcastError reads it, so setStatus must always come
		// before broadcastError. commit() writes synchronously, so readStatus sees the new value
		// as soon as this returns.
		status = value;
		SharedPreferences preferences = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns current status.
	 * 
	 * @param context A context wrapper.
	 * @return Current status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null
				&& preferences
						.contains("STATUS")) {
			// valueOf throws for a name that is not a constant, so renaming or removing a
			// PlaylistStatus constant breaks a status already stored.
			result = PlaylistStatus
					.valueOf(preferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns true if status is EXPANDING, otherwise false.
	 * 
	 * @param context A context wrapper.
	 * @return True if status is EXPANDING, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if status is LOADING or EXPANDING, otherwise false.
	 * 
	 * @param context A context wrapper.
	 * @return True if status is LOADING or EXPANDING, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if status is SAVING or EXPANDING, otherwise false.
	 * 
	 * @param context A context wrapper.
	 * 
	 * @return True if status is SAVING or EXPANDING, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an EXPAND request can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets current playlist.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns current playlist in variable currentPlaylist.
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcasts an error during any of the operations supported by this service.
	 * 
	 * @param filename
	 *            Filename for load and save operations, can be empty or null.
	 * @param playlistId
	 *            Identifier for a playlist that's expanding, can be empty or
	 *            null.
	 * 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status
				.name());
		if (filename != null) {
			i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra(
					"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Default constructor.
	 */
	public Audio289577_PlaylistManager() {
		super("Audio289577_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so the write is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Requests run one at a time on the worker thread, while CANCEL is handled in
			// onStartCommand on the main thread. That is why the shared fields are volatile.
			if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null test, because a cancelled load also returns null and
					// would otherwise be reported as not loaded.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Covers NOT_FOUND, STALE and ERROR_LOADING. The STATUS extra tells them
						// apart.
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
							i.putExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						} else if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							i.putExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(i);
						}
					}
				} else {
					// Reached when the filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist result = null;
				String playlistId = null;
				if (playlist != null) {
					// Kept outside the branches so that error broadcasts further down can name the
					// playlist.
					playlistId = playlist.id;
					// All four array ids are needed. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent
							.getIntExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off. A null filename with the flag set
					// leads savePlaylist to report ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent
									.getBooleanExtra(
											"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// If the cancelled flag is set, abort expansion and report on it via the broadcast message.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expander = null;
					} else {
						if (playlist != null) {
							// If for any reason we can't get a resources instance, nothing can be done
							// to expand the current playlist.
							Resources resources = getResources();
							if (resources != null) {
								// If for any reason we can't instantiate an expander, nothing can be done
								// to expand the current playlist.
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.annotation = playlist.annotation;
									expander.creator = playlist.creator;
									expander.image = playlist.image;
									expander.info = playlist.info;
									result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a cancel that arrived while expand was running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Broadcast result of playlist expanding.
							Playlist expandedPlaylist = result;
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i
										.setAction("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers see the expanded
								// playlist.
								currentPlaylist = expandedPlaylist;
								i
										.putExtra(
												"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
												expandedPlaylist.id);
								sendBroadcast(i);
							}
							// Saving follows the EXPANDED broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.cymelia.gsdcysdvcytccft.Audio289577.PlaylistManager.action.CANCEL".equals(intent
					.getAction())) {
				// The flag is never cleared in this instance, so any LOAD or EXPAND handled later
				// by it also reports as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service is destroyed, queued requests that have not started are not
				// run. onDestroy also cancels a loader or expander that is still busy.
				stopSelf();
			}
		}
		// Still queues the intent. A CANCEL then reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
