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
 * PlaylistManager
 * Loads, expands, saves playlists
 */
public class Audio289613_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service; only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static volatile Playlist currentPlaylist = null;

	// Volatile so we can cancel in another thread
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread; this class never
	 * clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * No-argument constructor, required by the manifest for the IntentService
	 * class
	 */
	public Audio289613_PlaylistManager()
	{
		super("Audio289613_PlaylistManager");
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Loads a playlist in the service thread
	 *
	 * @param filename the filename to load
	 * @param maxAge the maximum age in milliseconds the playlist is considered fresh.
	 *        Playlists older than maxAge are not returned (but are still read in).
	 *        0 or less means never stale
	 * @return the loaded playlist if successful, or null if not
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader)
			return null;
		try
		{
			// The time is taken before loading, so age is measured from when the load started.
			// With maxAge 86400000 (one day), a playlist stamped 90000000 ms earlier is stale.
			long currTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A failed load without cancel is reported as ERROR_LOADING.
			if (loader.isCancelled())
				return null;
			if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = currTime - loader.timestamp;
			// A negative age (timestamp in the future) counts as stale unless maxAge is 0 or less.
			if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
			{
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else
				setStatus(PlaylistStatus.STALE);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null covers stale, not found and error; the stored status tells them apart.
		return playlist;
	}

	/**
	 * @param context the current context
	 * @return the current status of PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
												"com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager",
												Context.MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws if the stored name is no longer a PlaylistStatus constant, so
				// renaming a constant breaks reading an older stored value.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
			}
		}
		return status;
	}

	/**
	 * @param playlist make playlist the global current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the Playlist in the service thread
	 *
	 * @param filename the filename to save. No saving will occur if null or ""
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// The error broadcast still goes out, and its filename may be null or empty.
		if ((null == playlistToSave) || (null == filename) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null != loader)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the current status and puts it in the SharedPreferences so that
	 * it can be queried from outside the service.
	 *
	 * @param newStatus the new PlaylistStatus to set
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Must use the same preferences file and key as getStatus.
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent
	 *
	 * @param filename the name of the file that was loaded or saved, or null
	 *        if an expand error occurred
	 * @param playlistId the id of the playlist that was expanded, or null
	 *        if a load or save error occurred
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so setStatus must come before every call here.
		i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * @param context the current context
	 * @return true if the playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the current context
	 * @return true if the playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context the current context
	 * @return true if the playlist is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A running save is not cancelled
		if ((status != PlaylistStatus.SAVING) && (null != loader))
		{
			if (loader.isPending() || loader.isRunning())
			{
				// Setting the state is the cancel signal that loadPlaylist checks through
				// isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// 1 day expire by default
				long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result, so a playlist read before the cancel is
					// dropped and currentPlaylist is kept. An expander cancelled earlier also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) ||
																(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (null != playlist)
						{
							Intent i = new Intent();
							i.setAction("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers already see the new
							// playlist.
							currentPlaylist = playlist;
							i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here can be STALE, NOT_FOUND or ERROR_LOADING;
						// receivers tell them apart by this extra.
						i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a change to the static field during expansion does not affect
				// this run.
				Playlist playlistToExpand = currentPlaylist;
				if (null != playlistToExpand)
				{
					String playlistId = playlistToExpand.id;
					// A missing extra leaves 0, which is not a resource id, so getStringArray
					// throws for it.
					int arraysResId =
						   intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						   intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int urisResId =
						   intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int drawableResId =
						   intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// True only when SAVE_AFTER_EXPANDING is set and the filename is not "". A
					// null filename still gives true, and savePlaylist then reports ERROR_SAVING.
					boolean resave = !("".equals(filename) ||
						  !intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (null != playlistToExpand)
					{
						Resources res = getResources();
						if (null != res)
						{
							expander =
								new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (null != expander)
							{
								String[] arrayUrls = res.getStringArray(arraysResId);
								String[] arrayTitles = res.getStringArray(titlesResId);
								String[] arrayInfoPages = res.getStringArray(urisResId);
								String[] arrayDrawables = res.getStringArray(drawableResId);
								expander.creator = playlistToExpand.creator;
								expander.info = playlistToExpand.info;
								expander.annotation = playlistToExpand.annotation;
								expander.image = playlistToExpand.image;
								expandedPlaylist =
									expander.expand(arrayUrls, arrayTitles, arrayInfoPages, arrayDrawables).build();
							}
						}
					}
					if ((null != expander) && expander.isCancelled())
					{
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist)
						{
							Intent i = new Intent();
							i.setAction("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (resave)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			// CANCEL is acted on here because onStartCommand runs at once, while onHandleIntent
			// only runs after the intent already being processed.
			if ("com.cymelia.gsdcysdvcytccft.Audio289613.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
