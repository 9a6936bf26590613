package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for expanding, loading, and saving {@link Playlist}s.
 * Intent actions are sent to this service by activities via {@link ContextWrapper#startService(Intent)}:
 * <ul>
 *     <li>{@code ...PlaylistManager.action.LOAD}</li>
 *     <li>{@code ...PlaylistManager.action.EXPAND}</li>
 *     <li>{@code ...PlaylistManager.action.SAVE}</li>
 *     <li>{@code ...PlaylistManager.action.CANCEL}</li>
 * </ul>
 * <p/><h2>The status message</h2><p>While an action is underway, a status message is saved
 * to the service's shared preferences under the key {@code STATUS}. This message
 * can be checked to see what state the service is in.</p>
 * <p/><h2>Cancel</h2><p>To cancel a load or expand operation that's in progress, use {@link ContextWrapper#startService(Intent)}
 * to send the cancel action to this service.</p>
 * <p/><h2>Broadcasts</h2><p>When an action is complete, the service sends one of
 * the following broadcasts:</p>
 * <ul>
 *     <li>{@code ...PlaylistManager.broadcast.PLAYLIST_LOADED}</li>
 *     <li>{@code ...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED}</li>
 *     <li>{@code ...PlaylistManager.broadcast.PLAYLIST_EXPANDED}</li>
 *     <li>{@code ...PlaylistManager.broadcast.PLAYLIST_SAVED}</li>
 *     <li>{@code ...PlaylistManager.broadcast.ERROR}</li>
 * </ul>
 * <p/><h2>Current playlist</h2><p>The current {@link Playlist} is accessed via {@link #getCurrentPlaylist()}.
 * To make another {@link Playlist} the current playlist, call {@link #setCurrentPlaylist(Playlist)},
 * passing the new Playlist.</p>
 * @see com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader
 * @see com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander
 */
public class Audio289605_PlaylistManager extends IntentService {
	/**
	 * The single instance of the {@link Playlist}. It's static, so other classes in this package
	 * can change the current {@link Playlist} via {@link #setCurrentPlaylist(Playlist)}
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * A {@link com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader} used to load
	 * a {@link Playlist} from a local file and to save it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * A {@link com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander} used to expand
	 * the current {@link Playlist} with track data from string-array resources.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile. updateStatus keeps it equal to the STATUS preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared on this instance, so every later
	 * LOAD or EXPAND handled by it counts as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Get the current {@link Playlist}.
	 * @return the current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a playlist from a local file.
	 * @param filename the name of the file from which to load the {@link Playlist}.
	 * @param maxAgeMillisecs the maximum age a {@link Playlist} file can be before the {@link Playlist}
	 * is considered {@link PlaylistStatus#STALE}.
	 * <p/><b>Note:</b> if the maximum number of milliseconds is less than 1, it is ignored, and
	 * the {@link Playlist} is loaded regardless.
	 * @return the {@link Playlist} loaded from the file, or {@code null}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null when the load is cancelled, fails, is stale, or the file is missing; the
		// status says which.
		Playlist playlist = null;
		
		// A fresh loader per call, held in the field so a CANCEL or onDestroy on the main thread
		// can stop this load.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count towards the age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				// A cancelled load leaves the status unchanged, still LOADING when called
				// from onHandleIntent; a failed one sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()){
					long age = now - this.loader.timestamp;
					
					// A timestamp in the future (negative age) is also stale. With the default
					// 86400000 ms, a file 90000000 ms old is stale; maxAgeMillisecs of 0 or less
					// skips the check.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)){
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     * Read the status from the shared preferences file, {@code com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager}.
     * @param contextWrapper used to access the shared preferences file.
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. This file name must match the one in updateStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager", 0);

        if (prefs != null && prefs.contains("STATUS")){
            // valueOf throws on a name that is not a constant; only updateStatus, which stores
            // name(), writes this key here.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

	/**
	 * Set the current {@link Playlist}.
	 * @param playlist a {@link Playlist} to assign to the current {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the {@link Playlist} to local storage.
	 * @param playlist the {@link Playlist} to save to local storage
	 * @param filename the name of the file to which to save the {@link Playlist}
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					
					// Skips the error path below, which is reached only on bad input or an
					// IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager", 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send only after updateStatus, since the STATUS extra carries the current status field.
	 * baseUrl travels under the PLAYLIST_ID key.
	 */
	private void broadcastError(String filename, String baseUrl) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (baseUrl != null) {
			errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", baseUrl);
		}
		
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Find out if the {@link Playlist} is in the middle of expanding.
	 * @param contextWrapper the {@link ContextWrapper} is used to get the shared preferences file, where
	 * the save state is stored
	 * @return <code>true</code> if the {@link Playlist} is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Find out if the {@link Playlist} is in the middle of loading.
	 * @param contextWrapper the {@link ContextWrapper} is used to get the shared preferences file, where
	 * the save state is stored
	 * @return <code>true</code> if the {@link Playlist} is being loaded or expanded, false otherwise
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		// EXPANDING counts as loading because an expand replaces the current playlist.
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Find out if the {@link Playlist} is in the middle of saving.
	 * @param contextWrapper the {@link ContextWrapper} is used to get the shared preferences file, where
	 * the save state is stored
	 * @return <code>true</code> if the {@link Playlist} is being saved or expanded, false otherwise
	 */
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);

		// EXPANDING counts as saving because an expand may end with a save.
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create the {@link IntentService} with the name "Audio289605_PlaylistManager".
	 */
	public Audio289605_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio289605_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		// A running save is left to finish; only an unfinished load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			// stop an unfinished load unless a save is underway
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			// stop an unfinished expansion
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on one worker thread, one intent at a time. CANCEL is acted on in onStartCommand,
	 * because here it would wait behind the job it should stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel from onStartCommand, whether through the flag, the loader or the
					// expander, takes precedence over any result.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
							((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist.
							notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;

				if (current != null) {
					String baseUrl = current.id;
					
					final int tracks_res_id = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// An empty filename turns the save off; a null one still reaches savePlaylist,
					// which rejects it with ERROR_SAVING.
					final Boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
						
					// Covers a CANCEL that arrived before this EXPAND was handled.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) { 
							Resources res = getResources(); 
		
							if (res != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// mid-expansion.
								expander = new Playlist.PlaylistExpander(current.id, current.name);
		
								if (expander != null) {
									String[] tracks = res.getStringArray(tracks_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descriptions = res.getStringArray(descriptions_res_id);
									String[] trackTypes = res.getStringArray(track_types_res_id);
		
									// The expander is built from baseUrl and title only, so the
									// remaining metadata is copied from the current playlist.
									expander.annotation = current.annotation;
									expander.creator = current.creator;
									expander.image = current.image;
									expander.info = current.info;
		
									playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expand takes precedence over the result.
					if ((expander == null) || !expander.isCancelled()) {
						if (playlist != null) { 
							updateStatus(PlaylistStatus.EXPANDED); 
							
							if (playlist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseUrl);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseUrl);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.action.CANCEL".equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread at once, so it can stop work already running on the worker
		// thread.
		if ((intent != null) && "com.cymelia.gsdcysdvcytccft.Audio289605.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// onDestroy then cancels the loader and expander again if still running.
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
