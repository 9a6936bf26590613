/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. The current stage is kept in the volatile status
 * field and also in private shared preferences under "STATUS", so the static getStatus, isLoading,
 * isExpanding and isBusy queries can read it from any context without a service instance. The
 * playlist is held in a static field through getLoadedPlaylist and setLoadedPlaylist, and EXPAND
 * and SAVE act on whatever is there, so a LOAD or setLoadedPlaylist must come first. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running loader or expander instead
 * of waiting in the queue.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289598_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static volatile Playlist loadedPlaylist;
	/**
	 * Written only through setStatus, which mirrors it to preferences; broadcastError and the
	 * NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for loading and also for saving, because savePlaylist replaces it;
	 * onDestroy checks status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand and never cleared on this instance.
	 */
	private volatile boolean cancelled;

	public Audio289598_PlaylistManager() {
		super("Audio289598_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when preferences lack "STATUS"; valueOf would throw for a stored string that
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus pStatus = getStatus(ctx);
		// EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING.
		return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = getStatus(ctx);
		return (pStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus pStatus = getStatus(ctx);
		return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in the SAVING stage is writing the file, so it is left to finish instead of
		// being cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Age beyond which a saved playlist counts as stale
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);
					// A cancel takes priority, so a playlist that did load is dropped and
					// CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist see
						// it; status stays FRESH as set by loadPlaylist.
						setLoadedPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
					else {
						// Report that no playlist could be loaded
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader was stopped.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra gives id 0, and each id is passed unchecked to
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist is
					// still called and reports ERROR_SAVING.
					final boolean toSave = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion began is reported here, and nulling
					// playlist skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist != null) ? playlist.id : null);
						playlist = null;
					}

					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and name, then the metadata fields are copied
							// over before expand and build produce the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] fileNamesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.annotation = playlist.annotation;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								Playlist expanded = expander.expand(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								playlist = expanded;
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// A cancel during expansion is reported even if a playlist was built, and the
					// shared playlist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist with the expanded one before
							// broadcasting its id.
							setLoadedPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}

						// Saving runs after the EXPANDED broadcast on the same thread, moving
						// status to SAVING, then SAVED or ERROR_SAVING.
						if (toSave) {
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist in memory, so there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getLoadedPlaylist();
				// Saves whatever the static field holds; a null playlist or empty filename ends in
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread while onHandleIntent may still be running; volatile makes
				// the change visible to the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A max_age of zero or less means no limit, and a timestamp in the future
					// counts as stale; with max_age of one day, a save made 2 hours earlier is
					// FRESH and one made 25 hours earlier is STALE.
					if (max_age <= 0 || (age >= 0 && age <= max_age)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Ensures that each call ends in exactly one broadcast, either SAVED or ERROR.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy sees SAVING and does not cancel this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call that follows reads the new
				// stage.
				editor.commit();
			}
		}
	}

	// Handled Intent Actions - START
	static final String ACTION_LOAD =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.LOAD";
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_EXPAND =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_SAVE =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_CANCEL =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.action.CANCEL";
	// Handled Intent Actions - END

	static final String BROADCAST_ERROR =
			"com.cymelia.gsdcysdvcytccft.Audio289598.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
