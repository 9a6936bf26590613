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
 * This class provides a Service for managing playlists.<br/>
 * Playlists are loaded, expanded and saved on the service's worker thread.
 */
public class Audio289684_PlaylistManager extends IntentService {
	/**
	 * Current 'active' playlist.<br/>
	 * The EXPAND action replaces it with a copy expanded with additional track info.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Loads and saves playlist files
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Expands playlists with track info, etc.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared for this instance. LOAD checks it after
	 * loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError sends this value, so
	 * callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio289684_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio289684_PlaylistManager");
	}

	/**
	 * Static, so every component in the process sees the same playlist that LOAD and EXPAND
	 * replace.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
	 * enough. A cancelled load that did not fail returns null and leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			try {
				// Taken before load() runs, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
					long age = now - storage.timestamp;
					// A maxAge of zero or less turns the age check off. Example: with maxAge
					// 86400000 and an age of 90000000, the file is STALE and null is returned. A
					// negative age, meaning a timestamp after now, is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.storage.hasFailed()) {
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
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
	 * save returns early, so only failures reach the error lines at the end.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage != null) {
				try {
					this.storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					// The IOException falls through to the shared ERROR_SAVING report below.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so once this returns, getStatus in another component
		// reads the new value.
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING; the expander is
		// cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default to 24 hours max
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, replacing whatever status loadPlaylist set.
					if (!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						Intent broadcast;
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							broadcast = new Intent();
							broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without any attempt
					// to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// EXPAND takes its input from the shared playlist; if none is set, it ends at
				// ERROR_EXPANDING with no filename or id attached.
				Playlist playlist = currentPlaylist;
				String sourceId = null;
				boolean save = false;
				String filename = null;
				if (playlist != null) {
					sourceId = playlist.id;
					int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename. A null
					// filename still sets save, and savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						// Nulling playlist marks the cancellation as already reported, so the
						// result chain below skips it.
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										tracktypes = res.getStringArray(tracktypesResId);
								// Reads the volatile field once, so the setup and the expand call
								// below all use the same expander.
								Playlist.PlaylistExpander currentExpander = this.expander;
								currentExpander.annotation = playlist.annotation;
								currentExpander.creator = playlist.creator;
								currentExpander.image = playlist.image;
								currentExpander.info = playlist.info;
								// The new playlist takes the source's id, name, annotation,
								// creator, image and info, with tracks built from the four
								// resource arrays.
								newPlaylist = currentExpander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					if (playlist == null) {
						// The cancellation has already been reported above.
					} else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in LOAD.
						currentPlaylist = newPlaylist;
						broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(broadcast);
						if (save) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the job already
	 * running on the worker thread. The CANCEL intent is still passed to super and is queued, but
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.storage != null) this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				// Asks the service to stop, which leads to onDestroy and its own cancellation of
				// the loader and expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
