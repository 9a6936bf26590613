/*
 * Loads, expands and saves one process-wide playlist on the IntentService worker thread, driven by
 * intent actions. onHandleIntent dispatches LOAD, EXPAND and SAVE, and each path records its
 * progress through setStatus and reports its outcome with a broadcast. setStatus also writes the
 * status name to shared preferences, so other components can query it through the static
 * readStatus helpers. The loaded or expanded playlist is kept in a static field, so EXPAND and
 * SAVE act on whatever an earlier LOAD or EXPAND left there. CANCEL is caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289639_PlaylistManager extends IntentService {
	
	// Status of current operation
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	// Current Playlist object
	private static volatile Playlist mPlaylist;
	
	// Flag indicates if the current operation has been cancelled
	private volatile boolean mCancelled;
	
	// Playlist loader object
	private volatile Playlist.PlaylistLoader mLoader;
	
	// Playlist expander object
	private volatile Playlist.PlaylistExpander mExpander;
	
	public Audio289639_PlaylistManager() {
		super("Audio289639_PlaylistManager");
	}

	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}
	
	// Loads a playlist by filename
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// Playlist to return
		Playlist playlist = null;
		
		// Returns null when the playlist is stale, missing, unreadable, or the loader was
		// cancelled or failed. A failed load sets ERROR_LOADING; a cancelled one leaves LOADING.
		mLoader = new Playlist.PlaylistLoader();
		if(mLoader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from the start
				// of the load rather than its end.
				long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				if(!mLoader.isCancelled() && !mLoader.hasFailed()) {
					// If loaded OK...
					long loadedAge = now - mLoader.timestamp;
					// A maxAge of zero or less turns off the staleness check. With the default of
					// 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE. A timestamp
					// in the future gives a negative age, which is also treated as STALE.
					if(maxAge > 0) {
						if(loadedAge < 0 || loadedAge > maxAge) {
							// If spec has a max age and it's been exceeded OR loaded age is < 0, set status = stale
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// Otherwise playlist is fresh...
					playlist = mLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				} else if(mLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// File not found, set status and return null
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				// Error loading file, set status and return null
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		
		// Otherwise just return null...
		return playlist;
	}
	
	// Save a playlist to a file
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(p);
			if(mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, filename);
				// The status becomes SAVED before the broadcast is sent, so a receiver that calls
				// readStatus sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// Fall through to error...
				e.printStackTrace();
			}
		}
		// Reached both for bad arguments and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Set the status of the PlaylistManager
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds broadcastError and onDestroy. The preferences copy is what the
		// static readers see. commit writes synchronously, so the stored status is current before
		// any broadcast that follows.
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcast an error with the current status...
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries mStatus, so callers must set the failure status before calling here.
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Otherwise it converts the enum name written
	 * by setStatus back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null && prefs.contains(STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		mPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark a save's loader cancelled. In any other state a running or pending loader is marked
		// CANCELLED.
		if(mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isRunning() || mLoader.isPending())) {
			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the max-age extra, a load accepts files up to one day old.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			if(filename != null && !"".equals(filename)) {
				Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loadPlaylist returns and takes priority over its
				// result. mCancelled comes from a CANCEL seen by onStartCommand, while the loader
				// and expander flags come from onStartCommand or onDestroy.
				if(mCancelled || 
						(mLoader != null && mLoader.isCancelled()) ||
						(mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(p != null) {
					// Broadcast that a playlist has been loaded...
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					mPlaylist = p;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} else {
					// Broadcast that a playlist was not loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, mStatus.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				return;
			}
			// Only a null or empty filename reaches this point.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = getCurrentPlaylist();
			if(p != null) {
				// Holds the source playlist id for the error broadcasts sent after expansion.
				String type = p.id;
				Playlist expanded = null;
				// Missing resource ids default to 0 and are passed unchanged to getStringArray.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so a save can still be requested. In that case
				// savePlaylist ends in ERROR_SAVING.
				if(!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if(p != null) {
					Resources res = getResources();
					if(res != null) {
						// The expander starts with the current playlist's id and name and copies
						// its source, annotation, creator and image. The four resource arrays go
						// to expand in this order, and build produces the new playlist.
						mExpander = new Playlist.PlaylistExpander(p.id, p.name);
						if(mExpander != null) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);
							mExpander.source = p.source;
							mExpander.annotation = p.annotation;
							mExpander.creator = p.creator;
							mExpander.image = p.image;
							expanded = mExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancelled expansion throws away any result it
				// built.
				if(mExpander != null && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, type);
					return;
				}
				if(expanded != null) {
					// On success, broadcast result
					setStatus(PlaylistStatus.EXPANDED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and
					// before any save. With saving requested, the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					mPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					sendBroadcast(broadcast);
					// If specified, save result
					if(saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					// On failure, broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, type);
				}
			} else {
				// No playlist has been loaded or expanded yet, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Save current playlist
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may still be busy on the worker,
			// which is why the flags are volatile.
			if(ACTION_CANCEL.equals(action)) {
				// Set the cancel flag
				mCancelled = true;
				// Operations that are interruptable should check for the interrupt 
				//	periodically, but others may be non-interruptable.
				if(mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(mExpander != null) {
					mExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any running or pending expander
				// again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 *  Constants
	 */
	private static final long OneDayMillis = 1440 * 60 * 1000;
	/**
	 * 1440 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE = OneDayMillis;
	
	// Preferences
	private static final String STATUS = "STATUS";
	/**
	 * The same preferences file is written by setStatus and read by readStatus, which lets status
	 * be shared outside the service instance.
	 */
	private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Commands
	private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289639.PlaylistManager.action.CANCEL";
	
	// Parms
	private static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
