/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome by broadcast, and records progress as a PlaylistStatus name in private shared
 * preferences. Load reads a playlist file, rejects it when it is older than a maximum age, and
 * publishes it as the process-wide current playlist. Expand builds a new playlist from the current
 * one plus four string-array resources and can then save it; save writes the current playlist to a
 * named file. Other components read progress through the static status helpers and the playlist
 * through getCurrentPlaylist. A cancel intent takes effect as soon as it arrives by flagging the
 * service and any loader or expander in flight, and the worker checks those flags when its step
 * returns.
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

public class Audio289603_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the single "STATUS" key; setStatus writes it and readStatus reads
	 * it, so both must use this name.
	 */
	private final static String		PLAYLIST_SHARED_PREFERENCES = "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager";
	static final String				ACTION_LOAD_PLAYLIST		= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.action.LOAD";
	static final String				ACTION_EXPAND_PLAYLIST		= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.action.EXPAND";
	static final String				ACTION_SAVE_PLAYLIST		= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.action.SAVE";
	static final String				ACTION_CANCEL_PLAYLIST		= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.action.CANCEL";
	static final String				EXTRA_FILENAME				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	static final String				EXTRA_FILES_RES_ID			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	static final String				EXTRA_TITLES_RES_ID			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	static final String				EXTRA_DESCRIPTIONS_RES_ID	= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String				EXTRA_TRACK_TYPES_RES_ID	= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String				EXTRA_MAX_AGE_MILLISECS		= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String				EXTRA_SAVE_AFTER_EXPANDING	= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String				EXTRA_STATUS				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	static final String				EXTRA_PLAYLIST_ID			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	static final String				BROADCAST_ERROR				= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.broadcast.ERROR";
	static final String				BROADCAST_PLAYLIST_LOADED	= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String				BROADCAST_PLAYLIST_NOT_LOADED	= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String				BROADCAST_PLAYLIST_EXPANDED	= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String				BROADCAST_PLAYLIST_SAVED	= "com.cymelia.gsdcysdvcytccft.Audio289603.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so the playlist outlives one service instance and stays reachable through
	 * getCurrentPlaylist; volatile because the worker thread writes it while other threads read
	 * it.
	 */
	private static volatile Playlist			currentPlaylist			= null;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread, and the
	 * error and not-loaded broadcasts carry it.
	 */
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander
									playlistExpander		= null;
	private volatile Playlist.PlaylistLoader
									playlistLoader			= null;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean		cancelled				= false;
	
	public Audio289603_PlaylistManager() {
		super("Audio289603_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads without cancellation or failure and is young enough. If
	 * the loader is cancelled, status stays as it was; if it fails, status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The age is measured from the moment before loading starts, so time spent reading
				// the file is not counted.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A maxAge of zero or less turns the age check off. With the one-day default
					// of 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE. A
					// timestamp later than now gives a negative age and is STALE too.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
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

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PLAYLIST_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The key was checked just above, so the default is not used; a stored name that is
			// not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return savedStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, and in isSaving as saving, because an expansion can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		// This is called before onHandleIntent, and has access to the application context
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write is not cut short; otherwise a
		// pending or running loader is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saveSucceeded = false;
		// A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null &&	playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					// This is reached only when save returns without an exception, so an
					// IOException falls through to the failure branch below.
					saveSucceeded = true;
					
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(Audio289603_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
					localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_FILENAME, playlistFileName);
					sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		if (!saveSucceeded) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(playlistFileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit(); 
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling readStatus sees it.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFileName, String playlistID) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio289603_PlaylistManager.BROADCAST_ERROR); 
		localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		// The status is read at send time, so callers must call setStatus before broadcastError.
		localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		}
		if (playlistID != null) {
			localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(localIntent);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here on the worker thread, one after another, in the order they were
		// queued.
		if (intent != null) {			
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String realPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
						intent.getLongExtra(Audio289603_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (realPlaylistFileName != null && !"".equals(realPlaylistFileName)) {
					Playlist playlist = loadPlaylist(realPlaylistFileName, maxAgeMilliseconds);
					// A load counts as cancelled if the service flag is set, the loader was
					// cancelled, or an expander left from an earlier expand request is cancelled.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(Audio289603_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
								// The current playlist is replaced before the broadcast is sent,
								// so receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_FILENAME, realPlaylistFileName);
								sendBroadcast(localIntent);
							}
						} else {
							// EXTRA_STATUS tells receivers why there is no playlist: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent localIntent = new Intent();
							localIntent.setAction(Audio289603_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_STATUS, status.name());
							localIntent.putExtra(Audio289603_PlaylistManager.EXTRA_FILENAME, realPlaylistFileName);
							sendBroadcast(localIntent);
						}
					} else {
						// A cancelled loader leaves the status at LOADING, so the cancellation is
						// recorded here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(realPlaylistFileName, null);
					}
				} else {
					// A missing or empty file name fails before any file is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(realPlaylistFileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {			
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist previousPlaylist = currentPlaylist;
				// Expansion starts from the current playlist; without one it fails with
				// ERROR_EXPANDING and an error broadcast that carries neither a file name nor an
				// id.
				if (previousPlaylist != null) {
					String previousPlaylistID = previousPlaylist.id;
					// A missing resource-id extra reads as 0, which getStringArray cannot resolve,
					// so callers need to pass all four ids.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String realPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name is excluded here; a null name still enables the save, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(realPlaylistFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The flag can change on the main thread during expansion; this snapshot keeps
					// the two checks below in agreement, so the cancellation is reported once.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, previousPlaylist.id);
					} else if (previousPlaylist != null){
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the previous id and name, and the lines below
							// copy the remaining metadata, so the expanded playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistExpander.annotation = previousPlaylist.annotation;
								playlistExpander.creator = previousPlaylist.creator;
								playlistExpander.image = previousPlaylist.image;
								playlistExpander.info = previousPlaylist.info;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (cancelledBeforeExpanding) {
						// Already reported as cancelled above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, previousPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(Audio289603_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// As with loading, the current playlist is replaced before receivers
							// are notified.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(localIntent);
						}
						
						// The save runs after the EXPANDED broadcast, and its result is reported
						// separately by a SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, realPlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, previousPlaylistID);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself; if there is no current playlist, it
				// records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String realPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, realPlaylistFileName);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches work already in progress; the queued copy later reaches onHandleIntent,
				// which ignores it.
				if (ACTION_CANCEL_PLAYLIST.equals(action)) {
					cancelled = true;
					if (playlistLoader != null) {
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
		}
		
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
