/*
 * Runs playlist work on a background worker thread: it loads a playlist file, builds an expanded
 * playlist from resources, and saves playlists. Each step's outcome is recorded as a status in
 * SharedPreferences and announced with a broadcast. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from the static currentPlaylist plus four string-array resources through
 * PlaylistExpander, and SAVE writes currentPlaylist. CANCEL is caught in onStartCommand, which
 * runs on the main thread before the intent is queued, so it can flag the loader or expander the
 * worker is using; the volatile fields make those writes visible across threads.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289583_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance; LOAD and EXPAND replace it only when
	 * they produce a playlist.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status set here; broadcasts read this copy, while other
	 * components read the persisted one through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset, so every later check in this instance sees the
	 * cancellation.
	 */
	private volatile boolean cancelled;

	public Audio289583_PlaylistManager() {
		super("Audio289583_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when loading neither failed nor was cancelled and the data is fresh
	 * enough. A cancelled load that did not fail returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before the load, so the age is measured from when
				// loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliseconds = now - loader.timestamp;
					// A maxAge of 0 or less turns off the age check. A timestamp in the future
					// also counts as stale. Example: with the one-day default of 86400000 and a
					// file written 25 hours earlier, the age is 90000000, so the status becomes
					// STALE and null is returned.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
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
	 * Reads the persisted status, so callers without the service instance can query it; it returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name so receivers can tell which kind of failure
	 * occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left running while a save is in progress, so stopping the service does not
		// cancel the write.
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
			if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing filename fails immediately without touching the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is copied into a local, so a concurrent setCurrentPlaylist
				// cannot swap the template partway through expansion.
				Playlist templatePlaylist = currentPlaylist;
				String templatePlaylistId = null;
				if (templatePlaylist != null) {
					templatePlaylistId = templatePlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the template's id and name, then copies creator,
							// info, annotation and image before combining the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.creator = templatePlaylist.creator;
								expander.info = templatePlaylist.info;
								expander.annotation = templatePlaylist.annotation;
								expander.image = templatePlaylist.image;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// This check sees a cancellation that arrived during expand, which the earlier
					// check of the cancelled flag could not.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				} else {
					// With no current playlist to use as a template, the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, which is why cancellation
		// is flagged here rather than queued.
		if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
