/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can poll it through the static readers. The
 * playlist that was loaded or expanded last is shared through the static currentPlaylist. Loading
 * fills currentPlaylist from a file, expanding replaces it with a version built from string-array
 * resources and may then save it, and saving writes it to a file. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the loader or expander in flight and stops the
 * service.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289648_PlaylistManager extends IntentService {

	/**
	 * Written by LOAD and EXPAND on the worker thread and read from other threads through the
	 * static accessor; volatile makes each new reference visible without locking.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Holds whichever loader ran last, including the one savePlaylist creates, so onDestroy and
	 * onStartCommand may find a save loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent on the main thread and never cleared in this class, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status; broadcastError and the NOT_LOADED extra read it, so
	 * each status must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio289648_PlaylistManager() {
		super("Audio289648_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isSaving, so both report busy while an expand runs, since
		// an expand can end in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes, opened in private mode; with no
		// stored key the result stays UNKNOWN.
		SharedPreferences settings = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager", 0);
		if ((settings != null) && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf expects a name written by setStatus and throws IllegalArgumentException for
			// any other string.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. On a failed load it returns null
	 * with ERROR_LOADING. On a cancelled load it also returns null, and the status stays at
	 * whatever the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					//confirm freshness
					long ageLoaded = startTime - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((ageLoaded >= 0) && (ageLoaded <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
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

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist or a null or empty name fails before the status turns SAVING, so the
		// error broadcast carries ERROR_SAVING.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so onDestroy sees the save loader, and only the SAVING
		// status keeps onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			// The status is SAVED before the broadcast, so a receiver that calls readStatus sees
			// the finished state.
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and readStatus in a receiver finds it.
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistID) {
		final Intent i = new Intent();
		i.setAction("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which is why every caller sets the failure status
		// before calling here.
		i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and never made current.
					if (cancelled
							|| ((loader != null) && loader.isCancelled()) 
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(i);
						} 
					} else {
						final Intent i = new Intent();
						i.setAction("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
						// the loader was cancelled.
						i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(i);
					}
				}
				
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistID = (playlist != null) ? playlist.id : null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					Resources res = getResources();
					int filesResID = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// A missing name comes back as null, which passes this test; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expanding began skips the resource work
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								//get path arrays for expanding files
								String[] filePaths = res.getStringArray(filesResID);
								String[] trackTitles = res.getStringArray(titlesResID);
								String[] trackDescriptions = res.getStringArray(descriptionsResID);
								String[] audioTypes = res.getStringArray(trackTypesResID);
	
								//initialize
								expander.annotation = playlist.annotation;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								//create the expanded playlist 
								expandedPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, audioTypes).build();
							}
						}
					}
					// Checked again after expand, because the main thread may cancel the expander
					// while it runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						} 
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist there is nothing to expand, so there is no playlist
					// ID to report either.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null, and savePlaylist reports that as ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand already running on the worker thread. Unlike onDestroy,
			// this also marks a save loader cancelled.
			if ("com.cymelia.gsdcysdvcytccft.Audio289648.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
