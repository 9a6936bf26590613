/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome with a broadcast. The shared playlist sits in the static currentPlaylist
 * field, so any caller in the same process can read it through getCurrentPlaylist. Every status
 * change is also written to SharedPreferences, so readStatus and the is* helpers can query
 * progress from any ContextWrapper without holding this service instance. CANCEL is caught in
 * onStartCommand, which sets flags that the worker-thread code checks after its load or expand
 * step returns.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289695_PlaylistManager extends IntentService {

	// actions
	static final String ACTION_LOAD   = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE   = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.CANCEL";
	
	/**
	 * Both the action extras and the broadcast extras share this prefix, so a broadcast can be
	 * read with the same key constants used to send requests.
	 */
	static final String EXTRA_BASE = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.";
	
	// broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.ERROR";
	
	// broadcast intent extras
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	// other intent extras
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// playlist.expand intent extras
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	// Field variables
	private static volatile Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. The shown code never
	 * clears it, so once set, every later job handled by this instance reports itself as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	// static method for getting the current playlist  
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	public Audio289695_PlaylistManager() {
		super("Audio289695_PlaylistManager");
	}
	
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Updates the field first, because broadcastError and the not-loaded broadcast read it.
	 * commit() writes synchronously, so the stored status is already on disk when the following
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// write status to sharedPref
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		        editor.putString("STATUS", status.name());
		        editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences settings = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Only names written by setStatus through status.name() are ever stored, so valueOf
			// finds a matching constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}	

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because an expand can run right after a load and replaces
		// currentPlaylist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving because an expand may end with savePlaylist when the
		// save-after-expanding flag is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// do not cancel the file task while saving
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) { // pending or running?
	    		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) { // pending or running?
    		expandTask.cancel();
    	}
    	super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours. Passing 0 or a negative value turns off
				// the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that was fully
					// loaded is still dropped and reported as CANCELLED_LOADING if CANCEL arrived
					// during the load.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				    else if (pl != null) {
				    	if (pl != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist is replaced only on a fresh, successful load. The
					        // status was already set to FRESH inside loadPlaylist.
					        currentPlaylist = pl;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(broadcast);
				    	}
				    } else {
				    	Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				        // LOADING if the task was cancelled without an exception.
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        sendBroadcast(broadcast);				
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expanded = null;
				String expandedPlaylistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					// The source id is kept so that error broadcasts still name the playlist being
					// expanded, even when no expanded playlist is produced.
					expandedPlaylistId = pl.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so the save flag is still read.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// copy cross-links from the source playlist
								expandTask.annotation = pl.annotation;
								expandTask.creator = pl.creator;
								expandTask.image = pl.image;
								expandTask.info = pl.info;
								expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = expanded;
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					        sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at that moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService queues intents and handles them one at a time, so a CANCEL sent to
	 * onHandleIntent would wait behind the job it is meant to stop. It is handled here on the main
	 * thread instead, while the job is still running. It is still passed to super, so it is
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before the load, so the age is measured against the moment the
				// load started. For example, with a timestamp of 10000 and now at 100000, the age
				// is 90000 ms, which is fresh under the 24-hour default.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long age = now - fileTask.timestamp;
					// A negative age, meaning a timestamp later than now, is treated as stale just
					// like one past the limit. A stale playlist is not converted, so the caller
					// gets null with the status STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist to be written. It is stored in fileTask, so
			// a CANCEL arriving during the save can reach it, while onDestroy leaves it alone.
			fileTask = new Playlist.PlaylistLoader(pl);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller sets the status before calling this
        // method. A null filename or playlist id is simply left out of the broadcast.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
	}
}
