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
 * Background service that loads, expands and saves playlists.
 */
public class Audio289664_PlaylistManager extends IntentService
{

	/**
	 * The current {@link Playlist}.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * The PlaylistManager status (or most current status, if something is
	 * currently running).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A PlaylistExpander to be use in the background.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A PlaylistLoader to be used in the background.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * <code>true</code> means a currently running PlaylistManager
	 * thread/service is in a cancelled state.
	 */
	private volatile boolean cancelled;

	public Audio289664_PlaylistManager()
	{
		super("Audio289664_PlaylistManager");
	}

	/**
	 * Getter for {@link #currentPlaylist}.
	 * @return The current loaded {@link Playlist} or <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Getter for current status. Similar to a query; it is to be used for
	 * that purpose, and not conditional program execution or control.
	 * @param cw (required)
	 * @return The status (<code>PlaylistStatus.UNKNOWN</code> if it cannot
	 * be determined).
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		/**
		 * The current status.
		 */
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// get the current status stored in config prefs
		final SharedPreferences pl_prefs = cw.getSharedPreferences(
			"com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager",
			Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name.
		// setStatus only ever stores name(), so stored values match the enum as long as no
		// constant is renamed.
		if (null != pl_prefs && pl_prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(pl_prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Setter for {@link #currentPlaylist}.
	 * @param playlist The current loaded {@link Playlist} or <code>null</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist) {	currentPlaylist = playlist; }

	/**
	 * Persist a playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// While status is SAVING, onDestroy leaves the loader alone, so a save in progress is not
		// cancelled by the service being destroyed.
		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		if (null == this.loader) return;

		try {

			// persist the Playlist
			loader.save(this, fileName);

			// set/broadcast status
			setStatus(PlaylistStatus.SAVED);
			final Intent ri = new Intent();
			ri.setAction("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ri.addCategory(Intent.CATEGORY_DEFAULT);
			ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
			this.sendBroadcast(ri);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Attempt to load a playlist from storage, respecting a maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{

		/**
		 * The loaded playlist.
		 */
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (null == this.loader) return playlist;

		try {

			// load the playlist
			final long now = System.currentTimeMillis();
			// The time is taken before load, so age is measured from when loading started, not
			// from when it finished.
			loader.load(this, filename);

			// cancelled or failed
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;

			// check age of playlist
			final long age = now - loader.timestamp;
			// A maxAge of 0 or less turns the age check off. A negative age (timestamp in the
			// future) counts as stale. For example, with maxAge 86400000 (24 h) and a timestamp 25
			// h old, age 90000000 > maxAge, so the result is STALE and null.
			if (maxAge > 0l && (age < 0l || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// get the built Playlist
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch, because FileNotFoundException is
			// a subclass and would otherwise be unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Store the current playlist status in shared prefs. This should
	 * <i>only</i> be used internally by the IntentService.
	 * @param playlistStatus The new playlist status.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		// The field is set first because broadcastError reads this.status for its STATUS extra.
		this.status = playlistStatus;

		// Cache the current status
		final SharedPreferences pl_prefs = this.getSharedPreferences(
			"com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager",
			Context.MODE_PRIVATE);
		if (null != pl_prefs) {
			final SharedPreferences.Editor prefs_editor = pl_prefs.edit();
			if (null != prefs_editor) {
				prefs_editor.putString("STATUS", playlistStatus.name());
				// commit() writes synchronously, so a getStatus call from any context sees the new
				// value as soon as this returns.
				prefs_editor.commit();
			}
		}
	}

	/**
	 * Broadcast ERROR status/type.
	 * @param fileName The file affected (if relevant).
	 * @param playlistId The id/path of the original playlist (if relevant).
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent ri = new Intent();
		ri.setAction("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.broadcast.ERROR");
		ri.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers must call setStatus before
		// broadcasting.
		ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (null != fileName)
			ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
		if (null != playlistId)
			ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(ri);

	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = Audio289664_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expansion may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = Audio289664_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is only cancelled when no save is running, so an in-progress write is allowed
		// to finish.
		if (this.status != PlaylistStatus.SAVING) {

			// cancel loader, if necessary
			if (null != this.loader && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel expander, if necessary
		if (null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Null intents are ignored.
		if (null == intent) return;
		final String action = intent.getAction();
		if ("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.action.LOAD"
			.equals(action)) { // load

			// set status to loading
			setStatus(PlaylistStatus.LOADING);

			// get the name of the file containing the playlist to load
			final String plFileName = intent.getStringExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

			// get the max age
			final long maxAge = intent.getLongExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);

			// fail if the file name is missing or empty
			if (null == plFileName || "".equals(plFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(plFileName, null);
				return;
			}

			// attempt to load the playlist
			Playlist loadedPl = loadPlaylist(plFileName, maxAge);

			// if the loading was cancelled for any reason...
			if (cancelled || (null != this.loader
				&& this.loader.isCancelled()) || (null != this.expander &&
				this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(plFileName, null);
				// all cleanup will be done in onDestroy()
			} else if (null != loadedPl) {
				if (null != loadedPl) {
					final Intent ri = new Intent();
					ri.setAction("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.broadcast.PLAYLIST_LOADED");
					ri.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					Audio289664_PlaylistManager.currentPlaylist = loadedPl; // make loaded playlist the current playlist
					ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", plFileName);
					this.sendBroadcast(ri);
				}
			} else { // if (null == loadedPl) {
				final Intent ri = new Intent();
				ri.setAction("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				ri.addCategory(Intent.CATEGORY_DEFAULT);
				ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
				ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", plFileName);
				this.sendBroadcast(ri);
			}
		} else if ("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.action.EXPAND"
			.equals(action)) { // expand

			// set status
			setStatus(PlaylistStatus.EXPANDING);

			// get the playlist to be expanded
			final Playlist originalPl = Audio289664_PlaylistManager.currentPlaylist;
			if (null == originalPl) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured here so that error broadcasts after expansion still name the
			// original playlist.
			String plId = originalPl.id;

			/**
			 * The resource id that contains the file names array to be used for expansion.
			 */
			final int filesResId = intent.getIntExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);

			/**
			 * The resource id that contains the track titles array to be used for expansion.
			 */
			final int titlesResId = intent.getIntExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);

			/**
			 * The resource id that contains the track descriptions array to be used for expansion.
			 */
			final int descResId = intent.getIntExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

			/**
			 * The resource id that contains the track types array to be used for expansion.
			 */
			final int trackTypeResId = intent.getIntExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// get the expanded playlist file name
			final String expFileName = intent.getStringExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

			// see if expanded playlist should be persisted immediately after expansion
			final boolean toSave = !"".equals(expFileName) && intent.getBooleanExtra(
				"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			/**
			 * The expanded {@link Playlist}.
			 */
			Playlist expandedPl = null;

			// see if expanding has been cancelled
			if (cancelled) {
				// A cancel that arrives before expansion starts skips the expansion and reports
				// the original id.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPl.id);
			} else if (null != originalPl) {

				// get the resources to be used for expansion
				final Resources rsrc = this.getResources();
				if (null != rsrc) {

					// create a new PlaylistExpander from the original playlist
					this.expander = new Playlist.PlaylistExpander(
						originalPl.id,
						originalPl.name);

					if (null != this.expander) {

						// get the arrays used for expansion
						final String[]
								  files = rsrc.getStringArray(filesResId),
							titles = rsrc.getStringArray(titlesResId),
							descs = rsrc.getStringArray(descResId),
							trackTypes = rsrc.getStringArray(trackTypeResId);

						// copy the original playlist's properties
						expander.annotation = originalPl.annotation;
						expander.info = originalPl.info;
						expander.creator = originalPl.creator;
						expander.image = originalPl.image;

						expandedPl = this.expander.expand(
							files,
							titles,
							descs,
							trackTypes).build();
					}
				}
			}

			// if the expansion was cancelled for any reason...
			if (null != this.expander && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				// all cleanup will be done in onDestroy()
			} else if (null != expandedPl) {
				// After this, savePlaylist may move the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				if (null != expandedPl) {
					final Intent ri = new Intent();
					ri.setAction("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					ri.addCategory(Intent.CATEGORY_DEFAULT);
					Audio289664_PlaylistManager.currentPlaylist = expandedPl; // make expanded playlist the current playlist
					ri.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
					this.sendBroadcast(ri);
				}

				// persist to storage if requested
				if (toSave) { //--- false if expFileName is empty
					// The save runs only after the PLAYLIST_EXPANDED broadcast, so receivers get
					// that broadcast before any save outcome.
					this.savePlaylist(expandedPl, expFileName);
				}
			} else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}
		} else if ("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.action.SAVE"
				.equals(action)) { // save

			// set status to SAVING
			setStatus(PlaylistStatus.SAVING);

			// attempt to persist the Playlist
			this.savePlaylist(Audio289664_PlaylistManager.currentPlaylist,
				intent.getStringExtra(
					"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));

		} else if ("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.action.CANCEL"
				.equals(action)) { // cancel is handled in onStartCommand()

		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, int startId)
	{
		if (null != intent) {
			final String action = intent.getAction();
			// This runs on the main thread, ahead of the worker queue, so it can interrupt a load
			// or expansion already running.
			if ("com.cymelia.gsdcysdvcytccft.Audio289664.PlaylistManager.action.CANCEL".equals(action)) {

				// set cancellation flag
				this.cancelled = true;

				// force loading or expanding to stop, if necessary
				if (null != this.loader) {
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.expander) {
					this.expander.cancel();
				}

				// kill PlaylistManager
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; it reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
