/*
 * Runs playlist jobs on the IntentService worker thread, choosing LOAD, EXPAND or SAVE by the
 * intent action and reporting each outcome with a broadcast. Every step records a PlaylistStatus
 * both in a field and under the "STATUS" key of a private SharedPreferences file, so the static
 * helpers can read progress from any ContextWrapper. Loaded or expanded playlists go into a static
 * field; EXPAND and SAVE read that field, so a LOAD, an earlier EXPAND or setCurrentPlaylist must
 * put a playlist there first. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading and around expanding.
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

/**
 * Service layer around the Playlist loading, expanding and saving classes.
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio289670_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; a new loader replaces it for each load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; it fills the STATUS extra of broadcasts and
	 * lets onDestroy leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio289670_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio289670_PlaylistManager");
	}

	/**
	 * Used to check if a playlist is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from a file.
	 * @param fileName
	 * @param maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// Stays null on cancel, failure, a stale file or an I/O error; the caller tells these
		// apart by status and by the loader's cancel flag.
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) {
			return null;
		}

		try {	
			// Taken before the load, so the time spent reading does not count toward the file's
			// age.
			long currentTimeMilliSecs = System.currentTimeMillis();
			playlistLoader.load(this,fileName);
			if(playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
				// A cancelled load returns null without changing status; onHandleIntent detects it
				// through isCancelled and reports CANCELLED_LOADING.
				if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Check if the loaded file is too old
			long fileAgeMilliSecs = currentTimeMilliSecs - playlistLoader.timestamp;
			// A maxAge of zero or less turns the check off. With the default 86400000 ms, a file
			// 90000000 ms old is STALE and returns null; a timestamp in the future gives a
			// negative age and is also STALE.
			if(maxAgeMilliSecs > 0
					&& (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				loadedPlaylist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch(FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}
	
	/**
	 * Static convenience function to read the current PlaylistManager status
	 * @param context
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when setStatus has never written a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// The stored string has to be a PlaylistStatus constant name, which is what setStatus
			// writes.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// Invalid input fails before the status moves to SAVING, so receivers see ERROR_SAVING
		// together with the given file name.
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The loader is built from the playlist so that save writes its contents; storing it in
		// the field lets onDestroy see it, although onDestroy skips it while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this,fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(intent);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the failure status first because the broadcast reads the status field.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Static convenience function to check if the current PlaylistManager status is EXPANDING
	 * @param context
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so the answer is whatever status was last written, even after
		// this service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static convenience function to check if the current PlaylistManager status is LOADING or EXPANDING
	 * @param context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static convenience function to check if the current PlaylistManager status is SAVING or EXPANDING
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Attempt to cancel any running processes
		// NOTE: Saving a playlist cannot be cancelled once started
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				if(playlistLoader.isPending()
						|| playlistLoader.isRunning()) {
					// Cancels by setting the loader state directly; the loader's isCancelled then
					// reports it to the worker.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if(playlistExpander != null) {
			if(playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs as each intent arrives, while
			// onHandleIntent runs queued intents one at a time and would reach a CANCEL only after
			// the running job.
			if("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		// super queues every intent, so CANCEL also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();
			if("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// A cancel takes precedence over any result, so a playlist loaded just before
					// the cancel is dropped.
					if(cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								Intent outgoingIntent = new Intent();
								outgoingIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio289670_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								outgoingIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
								
								Audio289670_PlaylistManager.this.sendBroadcast(outgoingIntent);
							}
						} else {
							// The STATUS extra tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
							outgoingIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
							
							sendBroadcast(outgoingIntent);
						}
					}
					
				}
			} else if("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist tempPlaylist = Audio289670_PlaylistManager.getCurrentPlaylist();
				
				String playlistId = null;
				int fileSourceArrayResId = 0;
				int trackTitlesArrayResId = 0;
				int descriptionsArrayResId = 0;
				int trackTypesArrayResId = 0;
				String fileName = null;
				boolean saveWhenDone = false;
				
				if(tempPlaylist != null) {
					playlistId = tempPlaylist.id;
					
					// Each id defaults to 0 and has to name a string-array resource for the expand
					// step.
					fileSourceArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					trackTitlesArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					
					// A null file name passes the empty check, so with the flag set the later save
					// fails with ERROR_SAVING.
					saveWhenDone = !"".equals(fileName)
							&& intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					Playlist expandedPlaylist = null;
					// Snapshot taken once so that the result branch below does not report the same
					// cancel a second time.
					boolean cancelReported = cancelled;
					if(cancelReported) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(tempPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							String[] sources = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
							
							if(playlistExpander != null) {
								sources = res.getStringArray(fileSourceArrayResId);
								titles = res.getStringArray(trackTitlesArrayResId);
								descriptions = res.getStringArray(descriptionsArrayResId);
								trackTypes = res.getStringArray(trackTypesArrayResId);
								Playlist.PlaylistExpander expander = playlistExpander;
		
								// The expanded playlist keeps the current playlist's metadata,
								// while its tracks come from the four resource arrays.
								expander.annotation = tempPlaylist.annotation;
								expander.creator = tempPlaylist.creator;
								expander.info = tempPlaylist.info;
								expander.image = tempPlaylist.image;
								
								expandedPlaylist = expander.expand(sources,titles,descriptions,trackTypes).build();
							}
						}
					}
					
					
					if(cancelReported) {
						// Cancelled before expanding started; already reported above.
					} else if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(expandedPlaylist != null) {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							Audio289670_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							outgoingIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(outgoingIntent);
						}
						
						if(saveWhenDone) {
							// Saving follows the EXPANDED broadcast, so status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so no playlist id can
					// be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid input; a null playlist or an empty file
				// name turns the status into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist tempPlaylist = Audio289670_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
	
				savePlaylist(tempPlaylist, fileName);
			} else if("com.cymelia.gsdcysdvcytccft.Audio289670.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
