/*
 * An Android IntentService that loads, expands and saves a playlist on its worker thread, and
 * keeps the result in a static current playlist that outlives any one service instance. LOAD,
 * EXPAND and SAVE intents reach onHandleIntent one at a time. Each step is recorded by setStatus,
 * both in a field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers. Outcomes go out as broadcasts carrying a filename, a playlist
 * id or a status name. A CANCEL intent is acted on in onStartCommand on the main thread; it sets
 * flags that the running load or expand checks afterwards.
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

public class Audio289686_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while onHandleIntent uses them on the worker thread. The loader field holds a loader for
	 * saving as well as loading, which is why onDestroy checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist survives the service stopping; it is replaced only after a load or
	 * expand returns a playlist.
	 */
	private static volatile Playlist currentPlaylist;
		
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the rest of this service instance, so later LOAD and EXPAND
	 * intents in the same queue are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio289686_PlaylistManager() {
		super("Audio289686_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the service stops, for example after stopSelf in a CANCEL. A
	 * loader that is saving is left alone so a write in progress is not abandoned.
	 */
	@Override
	public void onDestroy()
	{
		// if a playlist is being loaded, signal the loader to cancel
		if (status != PlaylistStatus.SAVING && // (don't stop if we're mid-save)
			loader != null &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// if the playlist is being expanded, cancel the expander
		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
	
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here because onStartCommand runs at once, while onHandleIntent would
		// only see it after the current job finished. The intent is still passed to super, so it
		// is queued and later reaches onHandleIntent, where it does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				// signal the loader to cancel, if it is running
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// signal the expander to cancel, if it is running
				if (expander != null)
					expander.cancel();
				// stop this service as soon as we are done processing the current action
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a value of 0 or below turns off the age
				// check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns. A load cancelled
					// midway leaves the status at LOADING and is reported here as
					// CANCELLED_LOADING.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Only set/replace the current playlist if we successfully loaded a playlist!
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else
						{
							// Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra
							// lets receivers tell these apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} // LOAD
			else if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot change the playlist partway through the expansion.
				Playlist csPlaylist = currentPlaylist;
				if (csPlaylist != null)
				{
					Playlist playlist = null;
					String playlistId = csPlaylist.id;

					// get resources IDs from intent extras...
					int filesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String saveAsFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then rejects it
					// and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (
							(!"".equals(saveAsFilename)) && 
							intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (csPlaylist != null)
					{
						Resources rsrc = getResources();
						if (rsrc != null)
						{
							expander = new Playlist.PlaylistExpander(csPlaylist.id, csPlaylist.name);
							if (expander != null)
							{
								// read in the items that we will use to populate the tracks
								String[] files = rsrc.getStringArray(filesId);
								String[] titles = rsrc.getStringArray(titlesId);
								String[] descriptions = rsrc.getStringArray(descriptionsId);
								String[] trackTypes = rsrc.getStringArray(trackTypesId);

								// carry the settings of the current playlist over to the expander
								expander.annotation = csPlaylist.annotation;
								expander.creator = csPlaylist.creator;
								expander.image = csPlaylist.image;
								expander.info = csPlaylist.info;

								// The four arrays are handed to the expander together, and build
								// gives a new Playlist under the current playlist's id and name.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} // if an expander was created
						} // if resources were retrieved
					}

					// If cancelled was set before expansion, the error was already broadcast above
					// and playlist is still null. The last branch tests !cancelled so that case is
					// not reported a second time as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Only set/replace the current playlist if we successfully expanded a playlist!
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. The status
						// moves on from EXPANDED to SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveAsFilename);
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} // if current playlist is not null
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.CANCEL".equals(action))
			{
				// nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Package-level static access lets other classes read the playlist without binding to the
	 * service; it is null until a load or expand succeeds.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Reads the stored value rather than the instance field, so it works from any context even
	 * when no service is running. It returns the last status written, which may be left over from
	 * an earlier run.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(
			"com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * The field serves broadcasts from this instance, and the preference serves readStatus. commit
	 * writes to storage before returning.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		SharedPreferences prefs = getSharedPreferences(
			"com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		// A fresh loader for each load replaces any earlier one, so cancel signals reach only the
		// current load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null with the status still LOADING.
				if (loader.isCancelled())
				{
					// cancelled, do nothing
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else
				{
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds maxAge, so the status is STALE and toPlaylist is never called. A
					// negative age, from a timestamp in the future, also counts as stale.
					long playlistAge = now - loader.timestamp;
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
			}
			catch (FileNotFoundException fnfE)
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader is stored in the loader field while the status is SAVING; onDestroy
			// checks that status so it will not cancel the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// do save the playlist to local storage
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					return; // playlist saved successfully
				}
				catch (IOException e)
				{
					// After the trace is printed, control falls through to the ERROR_SAVING
					// broadcast below.
					e.printStackTrace();
				}
			}
		}
		
		// if we get here (and don't return), the playlist could not be saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sends the status field as it stands at the time of the call, so each caller sets the status
	 * first. The filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
}
