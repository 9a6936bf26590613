/*
 * Loads, expands and saves a playlist on the service's worker thread, handling one intent at a
 * time by its action. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so other components can poll it through the static status helpers; outcomes are
 * also announced by broadcasts. The loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL takes effect in
 * onStartCommand, before the intent is queued: it sets a flag, marks the loader and expander
 * cancelled and stops the service.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289647_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives; volatile because the worker thread writes it and other threads read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
	 * thread while the worker thread is using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcasts report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared here, so every later LOAD or EXPAND this
	 * instance handles reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio289647_PlaylistManager() {
		super("Audio289647_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when it loads and is fresh; otherwise returns null with the reason
	 * left in status. With the default maxAge of one day (86400000 ms) and a file timestamp two
	 * days old, age is 172800000, which exceeds maxAge, so the status becomes STALE. A maxAge of
	 * zero or less turns the age check off, and a timestamp in the future (negative age) also
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled open sets no status here, so the status stays LOADING; a failed one
				// sets ERROR_LOADING. Null is returned.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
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
		return playlist;
	}
	
	/**
	 * A null or empty name gives ERROR_SAVING and an error broadcast without touching storage; on
	 * success PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is set before the preferences, and commit writes synchronously, so readStatus in
	 * another component sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) { 
			broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) { 
			broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need no reference
	 * to the running service.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel loading and expanding in progress; a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Unknown actions fall through with no status change and no broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no maximum age.
				final long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked before the playlist, so a playlist that finished loading is still
					// discarded when cancellation arrived meanwhile.
					if (cancelled
							|| ((loader != null && loader.isCancelled())
									|| (expander != null && expander.isCancelled()))
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					} else {
						// The status reported is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader was cancelled.
						Intent broadcast = new Intent();
						broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded midway.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist playlistToSave = null;
					String playlistID = playlist.id;
					// Each ID defaults to 0 and is passed to getStringArray, so the caller must
					// supply valid string-array resource IDs.
					final int filesResID = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// An empty name disables saving, but a missing name does not; savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(fileName))
							&& intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files, titles, descriptions, trackTypes;
								files = res.getStringArray(filesResID);
								titles = res.getStringArray(titlesResID);
								descriptions = res.getStringArray(descriptionsResID);
								trackTypes = res.getStringArray(trackTypesResID);
								expander.annotation = playlist.annotation;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								playlistToSave = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The !cancelled test below keeps a second error broadcast from following the
					// one already sent when the flag was set before expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlistToSave != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistToSave != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the expanded playlist.
							currentPlaylist = playlistToSave;
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistToSave.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlistToSave, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds; if none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing at this time -- the actual cancellation is performed
				// by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker thread.
		if (intent != null
				&& "com.cymelia.gsdcysdvcytccft.Audio289647.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())
				) {
			cancelled = true;
			if (loader != null) loader.state = LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// CANCEL is still passed on and queued, reaching the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
