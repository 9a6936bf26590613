/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest result in a static field that other components read through
 * getLoadedPlaylist. Each step records its progress in a volatile field and in shared preferences
 * through setStatus, so the static helpers can query it from any context. Each request ends with a
 * broadcast: loaded, not loaded, expanded, saved, or error with the status name attached.
 * Expansion works on whatever playlist an earlier load or setLoadedPlaylist stored. A cancel
 * intent is acted on in onStartCommand on the main thread, which flags the service and cancels the
 * active loader or expander.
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

public class Audio289704_PlaylistManager extends IntentService {
	/**
	 * Only a cancel intent sets this, and it is checked after each load or expansion; it is
	 * volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel whichever
	 * loader or expander is active.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance, and shared by the load, expand and save paths.
	 */
	private static volatile Playlist loadedPlaylist;
	
	private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	/**
	 * Maximum accepted playlist age; ACTION_LOAD uses 86400000 ms (one day) when this is absent,
	 * and zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA + "STATUS";
	
	private static final String PREFS = "com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns the playlist, or null with the reason left in status: STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load sets no status here, so onHandleIntent detects it through
	 * the loader instead.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Calculate the result of subtracting when the playlist was
					// saved from now. If it's negative or bigger than the max
					// allowed age then we reject the playlist as being too old.
					long ageMillisecs = now - playlistLoader.timestamp;
					// Example: with a max age of 86400000 and a file saved 90000000 ms ago, the
					// status is STALE and null is returned.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// This catch comes ahead of its superclass IOException, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can check progress without a reference to the
	 * service; the result is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name fails with ERROR_SAVING. The loader is stored in
	 * playlistLoader while the status is SAVING, which keeps onDestroy from cancelling the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * commit writes synchronously, so a readStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Set the status before calling, because the broadcast carries the current status name;
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers report only what the last persisted status says, not whether any work is
	 * queued.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save is left to finish, while a pending or running load and any active expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	public Audio289704_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio289704_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence, so a playlist that finished loading just
					// before a cancel is discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						Intent failedIntent = new Intent();
						failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(failedIntent);
					}
					else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers that call getLoadedPlaylist
							// see the new playlist; the status stays FRESH from loadPlaylist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					// Captured now so the error broadcasts can name the playlist even after the
					// local is cleared.
					String id = playlist.id;
					// The caller must supply all four array resource IDs; a missing one defaults
					// to 0, which is not a valid resource ID.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Reported as CANCELLED_EXPANDING by the check below.
						playlist = null;
					}
					else if (playlist == null)
						playlist = null;
					else {
						Resources res = getResources();
						if (res == null)
							playlist = null;
						else {
							// Starts a new playlist with the same id and name, copies the
							// descriptive fields across, and builds it from the resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander == null)
								playlist = null;
							else {
								String[] fileArray = res.getStringArray(filesResId);
								String[] titleArray = res.getStringArray(titlesResId);
								String[] descriptionArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.creator = playlist.creator;
								playlistExpander.image = playlist.image;
								playlistExpander.info = playlist.info;
								playlist = playlistExpander.expand(fileArray, titleArray, descriptionArray,
										trackTypesArray).build();
							}
						}
					}
					// A cancel before or during expansion wins over any result.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs in the same worker call, after the expanded broadcast, and
						// sends its own saved or error broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is stored; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is handled here because onHandleIntent runs queued intents one by one, so a
		// queued cancel would wait behind the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
