/*
 * Runs playlist loading, expansion and saving as an IntentService and reports each outcome by
 * broadcast. onHandleIntent takes requests one at a time on a worker thread and dispatches on the
 * action. LOAD goes through loadPlaylist, EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, and SAVE writes the current playlist through
 * savePlaylist. The resulting playlist lives in a static field read by getCurrentPlaylist. Every
 * state change goes through setStatus, which mirrors it into shared preferences so the static
 * helpers can read it from any context. CANCEL is acted on in onStartCommand, which runs at once
 * on the main thread, instead of waiting behind queued work.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289629_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final long DEFAULT_MAX_AGE = 86400000L; // one day in milliseconds
	
	private static final String PREFS_TAG = "com.cymelia.gsdcysdvcytccft.Audio289629.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; replaced only by a successful load or expand, or
	 * by setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy can cancel the running
	 * loader from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared, so it affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, used for the status extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return Audio289629_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise null with the reason
	 * left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at whatever it was,
				// normally LOADING. A failed load returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// A maxAge of zero or less turns the check off. With the default 86400000 and
					// a file saved two days ago, fileAge is 172800000, so the result is STALE and
					// null. A timestamp in the future gives a negative age and also counts as
					// stale.
					if ((maxAge > 0) && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; the stored name must match a PlaylistStatus
	 * constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio289629_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save from reaching the shared error tail.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_TAG, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) ==  PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name given to the superclass names the IntentService worker thread.
	 */
	public Audio289629_PlaylistManager() {
		super("Audio289629_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading is cancelled, while the expander is
		// cancelled in every state.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so a NOT_LOADED broadcast carries whatever loadPlaylist set instead,
				// such as STALE, NOT_FOUND or ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the null test so a cancelled load reports CANCELLED_LOADING
					// and not NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio289629_PlaylistManager.BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio289629_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio289629_PlaylistManager.BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
				// without one it ends as ERROR_EXPANDING with no id.
				Playlist resourcePlaylist = Audio289629_PlaylistManager.currentPlaylist;
				if (resourcePlaylist != null) {
					String playlistId = resourcePlaylist.id;
					// A missing extra yields id 0, so callers need to supply all four resource ids
					// for getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects it as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, resourcePlaylist.id);
					}
					else if (resourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(resourcePlaylist.id, resourcePlaylist.name);
							if (expander != null) {
								String[] filelist = res.getStringArray(filesResId);
								String[] titleList = res.getStringArray(titlesResId);
								String[] descriptionList = res.getStringArray(descriptionsResId);
								String[] trackTypeList = res.getStringArray(trackTypesResId);
								// Copies metadata from the current playlist so the expanded
								// playlist keeps it.
								expander.annotation = resourcePlaylist.annotation;
								expander.creator = resourcePlaylist.creator;
								expander.image = resourcePlaylist.image;
								expander.info = resourcePlaylist.info;
								playlist = expander.expand(filelist, titleList,
										descriptionList, trackTypeList).build();
							}
						}
					}
					// Checked after expand returns, since onStartCommand can cancel the expander
					// while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null){
						// Status and the shared playlist are updated before any save, which then
						// moves the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio289629_PlaylistManager.BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio289629_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist, so with none loaded this ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing, handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so cancellation reaches work already
	 * running in onHandleIntent. The loader is cancelled by setting its state directly, the
	 * expander through cancel(), and stopSelf then leads to onDestroy, which repeats those checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The superclass still queues every intent, CANCEL included, for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
