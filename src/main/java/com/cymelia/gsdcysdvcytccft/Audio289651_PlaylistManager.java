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
 * This IntentService loads, expands and saves playlists in the background.
 * Each action is started with {@code startService(Intent)}; the outcome is
 * reported through broadcast {@code Intent}s, and the current status is also
 * stored in shared preferences so it can be queried at any time.
 */
public class Audio289651_PlaylistManager extends IntentService {

	/**
 * As {@code loader} and {@code expander} can be cancelled from
 * {@link #onStartCommand(Intent, int, int)} or {@link #onDestroy()} while
 * {@link #onHandleIntent(Intent)} is running, make them {@code volatile}.
 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Also holds the saver made by savePlaylist, which is why onDestroy leaves it alone while the
	 * status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only setStatus assigns this, so it stays in step with the STATUS preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
 * Set when a cancel action arrives in {@link #onStartCommand(Intent, int, int)},
 * and checked by {@link #onHandleIntent(Intent)}.
 */
	private volatile boolean cancelled;

    /**
	 * The most recently loaded or expanded {@code Playlist}, shared by all
	 * instances of the service.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Create the service.
	 */
	public Audio289651_PlaylistManager() {
		// The name labels the single worker thread on which onHandleIntent handles queued intents
		// one at a time, in arrival order.
		super("Audio289651_PlaylistManager");
	}

	/**
	 * 
	 * @return the current {@link Playlist} or {@code null} if none.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio289651_PlaylistManager.currentPlaylist;
	}

	/**
	 * 
	 * @param playlist
	 *            the {@link Playlist} to keep as the current one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio289651_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * 
	 * @param context
	 * @return the status stored in the shared preferences of {@code context},
	 * or {@code UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those written in setStatus, or
		// readers only ever see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
						"com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString(
							"STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * 
	 * @param context
	 * @return {@code true} if the stored status is {@code EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio289651_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @param context
	 * @return {@code true} if the stored status is {@code LOADING} or
	 * {@code EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio289651_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
	 * 
	 * @param context
	 * @return {@code true} if the stored status is {@code SAVING} or
	 * {@code EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio289651_PlaylistManager.getStatus(context);
		// EXPANDING counts here because an expand can end with a save when SAVE_AFTER_EXPANDING is
		// set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any active load or expand operation.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
						&& (this.loader.isPending() || this.loader.isRunning())) {
			// The loader is stopped by setting its state, while the expander has its own cancel
			// method.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		String filename;

		if (intent != null) {
			final String action = intent.getAction();

			// Action and broadcast names contain the Audio289651 segment but extra keys do not, so
			// senders must use these exact strings.
			if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				// Load the playlist.
				filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// The default is 24 hours (24 x 60 x 60 x 1000 ms). Zero or a negative value turns
				// off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
								"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					result = this.loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive before or during the load, so the service flag and each
					// worker's own state are all checked.
					if (!this.cancelled
									&& (this.loader == null || !this.loader.isCancelled())
									&& (this.expander == null || !this.expander.isCancelled())) {
						// The load operation was not cancelled, so handle the result.
						if (result == null) {
							// Broadcast a "not loaded" result.
							Intent broadcastIntent = new Intent();
							broadcastIntent
											.setAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
											.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist.
							broadcastIntent.putExtra(
											"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra(
											"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						} else if (result != null) {
							// Broadcast a "loaded" result.
							Intent broadcastIntent = new Intent();
							broadcastIntent
											.setAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
											.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep a reference to the loaded playlist.
							Audio289651_PlaylistManager.currentPlaylist = result;
							// This broadcast has no STATUS extra, so receivers read getStatus for
							// FRESH.
							broadcastIntent.putExtra(
											"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast a "canceled" result.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// No file name was given.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// Here filename is null or empty, and broadcastError omits FILENAME only when
					// it is null.
					this.broadcastError(filename, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current playlist.
				this.setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio289651_PlaylistManager.currentPlaylist, filename);
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist.
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the rest of the expand uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist previousPlaylist = Audio289651_PlaylistManager.currentPlaylist;
				if (previousPlaylist != null) {
					String prevId = previousPlaylist.id;
					// The resource IDs of the files, titles, descriptions and track types string arrays.
					int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean shouldSave = !"".equals(filename)
									&& intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast a "canceled" result.
						this.broadcastError(null, previousPlaylist.id);
						result = null;
						return;
					} else if (previousPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
											previousPlaylist.id, previousPlaylist.name);
							if (this.expander != null) {
								// Each ID defaults to 0 when its extra is missing. getStringArray
								// throws Resources.NotFoundException for an ID that does not
								// exist.
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// A local reference, so the calls below all use one expander even
								// if the volatile field is replaced.
								Playlist.PlaylistExpander playlistExpander = this.expander;
								// The expanded playlist takes these settings from the playlist it
								// replaces.
								playlistExpander.annotation = previousPlaylist.annotation;
								playlistExpander.creator = previousPlaylist.creator;
								playlistExpander.image = previousPlaylist.image;
								playlistExpander.info = previousPlaylist.info;
								result = playlistExpander
												.expand(fileNames, titles,
																descriptions, trackTypes).build();
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					// This is checked after expand returns, so a cancel during the expand keeps
					// the previous current playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						// The expand operation was cancelled, so keep the current playlist.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast a "cancelled" result.
						this.broadcastError(null, prevId);
					} else if (result != null) {
						// The expand operation was not cancelled, so assume success.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							// Broadcast an "expanded" result.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep a reference to the expanded playlist.
							Audio289651_PlaylistManager.currentPlaylist = result;
							broadcastIntent
											.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							this.savePlaylist(result, filename);
						}
					} else {
						// The expand operation failed.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast an "error" result.
						this.broadcastError(null, prevId);
					}
				} else {
					// There is no playlist to expand.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no previous playlist, so the broadcast carries neither a filename
					// nor an id.
					this.broadcastError(null, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect without waiting
			// behind the intent that onHandleIntent is running.
			if ("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel any current operation.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 
	 * @param filename
	 * @param maxAgeMillis 
	 * @return a new, populated {@code Playlist}, or {@code null} if the file
	 * did not exist, could not be read, or is older than {@code maxAgeMillis}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If the loader was cancelled or failed, the result stays null; a cancel leaves
				// the status as set before, a failure sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// For example, a file saved 25 h ago is older than the 24 h default, so it is
					// STALE and no playlist is returned. A negative age, with the saved time ahead
					// of now, is also stale.
					long storedTimeMillis = now - this.loader.timestamp;
					// Should we allow stale data?
          if (maxAgeMillis > 0
              && (storedTimeMillis < 0 || storedTimeMillis > maxAgeMillis)) {
						result = null;
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Build the Playlist from the loaded data.
						result = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Save the given {@link Playlist}.
	 * 
	 * @param playlist
	 *            the {@link Playlist} to save.
	 * @param filename
	 *            the {@code String} name of the cache file in which to store
	 *            the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which onStartCommand and onDestroy also act on.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Broadcast a "saved" result.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
								"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcastIntent);
				// Returning here skips the error report below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached for bad arguments or when save throws IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);

	}

	/**
	 * Update the status field, and the corresponding shared
	 * preferences entry.
	 * 
	 * @param status
	 *            the value to which to set the status field and preference.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcasts sent later from this thread carry the new
		// status.
		this.status = status;
		// Write to shared preferences.
		SharedPreferences prefs =
						this.getSharedPreferences(
										"com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
								status.name());
				// commit writes synchronously, so a receiver that calls getStatus after the next
				// broadcast reads the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status.
	 * 
	 * @param filename
	 *            the cache {@code filename} being loaded or saved, or
	 *            {@code null} if none.
	 * @param playlistId
	 *            the {@code id} of the playlist being expanded, or
	 *            {@code null} if none.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an "error" result.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289651.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include the current status.
		broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
						this.status.name());
		// STATUS is always sent, while FILENAME and PLAYLIST_ID are added only when non-null.
		if (filename != null) {
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

}
