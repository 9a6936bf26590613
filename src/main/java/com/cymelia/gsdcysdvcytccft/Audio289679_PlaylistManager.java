/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each step
 * through a status kept in SharedPreferences and through broadcasts. onHandleIntent dispatches the
 * LOAD, EXPAND and SAVE actions. LOAD goes through loadPlaylist, EXPAND builds a new playlist from
 * the current one plus string-array resources, and both SAVE and a save after expanding go through
 * savePlaylist. The resulting playlist lives in a static field, so a later EXPAND or SAVE works on
 * what an earlier LOAD produced. CANCEL is acted on in onStartCommand, on the delivering thread,
 * so it can reach work already running on the worker.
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

public class Audio289679_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value given to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance and is visible to getCurrentPlaylist callers;
	 * volatile because the worker writes it while other threads read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it
	 * outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio289679_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audio289679_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file is read. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the
	 * loader reports done after load, nothing is read and the status stays as it was. If it
	 * reports failed, nothing is read and the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillis)
	{
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, name);
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					if (playlistStore.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// With maxAgeMillis 86400000 and a timestamp two days old, elapsed is
					// 172800000, which is more than the limit, so the result is STALE and no
					// playlist is built. A future timestamp gives a negative elapsed value and is
					// also STALE; a maxAgeMillis of zero or less skips the check.
					long elapsedTimeMillis = currentTime - playlistStore.timestamp;
					if (maxAgeMillis > 0 &&
							(elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and key as setStatus, so it reads what the last setStatus
		// stored.
		SharedPreferences sp = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist,
					          String playlistFilename)
	{
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null &&
				playlistFilename != null &&
				!"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, playlistFilename);
				// SAVED is stored before the broadcast goes out, so receivers that call readStatus
				// see it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", playlistFilename);
				sendBroadcast(broadcastIntent);

				// Returns early so the error path below runs only if validation failed or save
				// threw.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is on disk before this worker step
				// continues.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,
							    String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so each caller sets the error status first.
		broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so a write in progress is not cut short; only a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
		    playlistStore != null &&
		    (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// If the extra is absent, this default limit applies.
				final long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 Day
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before
					// CANCEL arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
									playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status sent here is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
								playlistFilename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				Playlist p = getCurrentPlaylist();
				if (p != null)
				{
					playlistId = p.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesId =
							intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId =
							intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId =
							intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId =
							intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename =
							intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					boolean saveAfter = false;
					// A null filename passes this test, so saveAfter can be true and savePlaylist
					// then reports ERROR_SAVING for it.
					if (!"".equals(playlistFilename))
					{
						saveAfter = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the source playlist's id and name; the lines
							// below copy its remaining metadata onto it.
							playlistExpander = new Playlist.PlaylistExpander(p.id,
									p.name);
							if (playlistExpander != null)
							{
								String[] files = null, titles = null, descriptions = null,
										trackTypes = null;
								files = res.getStringArray(filesId);
								titles = res.getStringArray(titlesId);
								descriptions = res.getStringArray(descriptionsId);
								trackTypes = res.getStringArray(trackTypesId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.annotation = p.annotation;
								expander.creator = p.creator;
								expander.image = p.image;
								expander.info = p.info;
								// The four arrays from resources are passed to expand, and build
								// produces the new playlist.
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander wins over any result it produced, so the current
					// playlist is not replaced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so later SAVE
							// intents store the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfter)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else if (!cancelled)
					{
						// Reached only when the cancelled flag is false; when the flag was set,
						// the cancelled branch above has already broadcast an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist, which comes from an earlier LOAD, EXPAND or
				// setCurrentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289679.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs before the intent is queued, so the flag and the cancel calls below
				// reach a load or expand already running on the worker.
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
