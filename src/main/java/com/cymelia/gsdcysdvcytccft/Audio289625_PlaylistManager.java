package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread; onStartCommand runs on the main
 * thread as each intent arrives, which is how CANCEL reaches a job already running.
 */
public class Audio289625_PlaylistManager extends IntentService
{
	// The playlist that will be manipulated (e.g., loaded, expanded).
	private static volatile Playlist currentPlaylist;
	
	// The loader and expander used to load, save and expand playlists.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Status of the playlist, saved to preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Has the playlist manager been cancelled?
	private volatile boolean cancelled;
	
	public Audio289625_PlaylistManager()
	{
		super("Audio289625_PlaylistManager");
	}

	// Returns the "current playlist" that the playlist manager is working with.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Loads a playlist from a specified file, returning the loaded playlist if successful or null
	// otherwise. Updates the status of the playlist manager according to the result.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long currentTimeMillis;
		long loadedPlaylistAgeMillisecs;
		Playlist loadedPlaylist = null;
		
		// Initialize a PlaylistLoader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Get the current time.
				currentTimeMillis = System.currentTimeMillis();
				// Ask the PlaylistLoader to load the playlist.  Get the playlist.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					loadedPlaylistAgeMillisecs = (currentTimeMillis - loader.timestamp);
					// If maximum age is set for playlist, check to see if playlist age exceeds maximum age.
					if (maxAgeMillisecs > 0 && (loadedPlaylistAgeMillisecs < 0 || loadedPlaylistAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			// Handle the exception if there was an error loading the playlist file.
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
		return loadedPlaylist;
	}

	// Retrieve the current status of PlaylistManager
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager", 0);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	// Sets the "current playlist" that the playlist manager is working with.
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio289625_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Save the specified playlist to the specified file.  If successful,
	// broadcast a PLAYLIST_SAVED message.
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try
			{
				// Ask the PlaylistLoader to save the playlist and notify receivers if successful.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a broadcast message
				Intent playlistSavedBcastIntent = new Intent();
				playlistSavedBcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
				Audio289625_PlaylistManager.this.sendBroadcast(playlistSavedBcastIntent);
				return;
			}
			// Handle the exception if the save operation could not be performed.
			catch (IOException ioe1)
			{
				ioe1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Set the status of PlaylistManager and save to preferences.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Broadcast an error message
	private void broadcastError(String filename, String playlistId)
	{
		Intent playlistManagerErrorBcastIntent = new Intent();
		playlistManagerErrorBcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.ERROR");
		playlistManagerErrorBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status most recently set, so callers must set it before broadcasting.
		playlistManagerErrorBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			playlistManagerErrorBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			playlistManagerErrorBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		Audio289625_PlaylistManager.this.sendBroadcast(playlistManagerErrorBcastIntent);
	}

	// Return true if the playlist manager status is EXPANDING.  False, otherwise.
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		
		PlaylistStatus status = Audio289625_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}
		
		return isExpanding;
	}
	
	// Return true if the playlist manager is performing any form of loading operation.
	// False, otherwise.
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading = false;
		
		PlaylistStatus status = Audio289625_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoading = true;
		}
		
		return isLoading;
	}
	
	// Return true if the playlist manager is in the middle of a saving operation.
	// False, otherwise.
	static boolean isSaving(ContextWrapper context)
	{
		boolean isSaving = false;
		
		PlaylistStatus status = Audio289625_PlaylistManager.getStatus(context);
		// EXPANDING counts as saving as well as loading.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isSaving = true;
		}
		
		return isSaving;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An active load or save is cancelled unless the status is SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.LOAD".equals(action))
			{
				// Handle a request to load a playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins even when a playlist was loaded, so no PLAYLIST_LOADED is
					// sent after a cancel.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							// Send a broadcast message
							Intent playlistLoadedBcastIntent = new Intent();
							playlistLoadedBcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(loadedPlaylist);
							playlistLoadedBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
							Audio289625_PlaylistManager.this.sendBroadcast(playlistLoadedBcastIntent);
						}
					}
					else
					{
						// Send a broadcast message
						Intent playlistNotLoadedBcastIntent = new Intent();
						playlistNotLoadedBcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader ended cancelled without an exception.
						playlistNotLoadedBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
						Audio289625_PlaylistManager.this.sendBroadcast(playlistNotLoadedBcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.EXPAND".equals(action))
			{
				// Handle a request to expand a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = Audio289625_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand != null)
				{
					// Kept aside so error broadcasts can name the playlist even when expansion
					// yields nothing.
					final String arrayName = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					
					// Resource ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedPlaylistFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(savedPlaylistFilename) ? false : intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Create the expander that builds the complete playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								// Expand the playlist, retrieve the data in the arrays from the passed in resId's.
								final String[] files = res.getStringArray(filesArrayResId);
								final String[] titles = res.getStringArray(titlesArrayResId);
								final String[] descs = res.getStringArray(descsArrayResId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								// The expanded playlist keeps the source playlist's timestamp,
								// version, category and settings.
								expander.annotation = playlistToExpand.annotation;
								expander.creator = playlistToExpand.creator;
								expander.image = playlistToExpand.image;
								expander.info = playlistToExpand.info;
								expandedPlaylist = expander.expand(files,titles,descs,trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, arrayName);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							// Send a broadcast message
							Intent playlistExpandedBcastIntent = new Intent();
							playlistExpandedBcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, so any save that
							// follows writes the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							playlistExpandedBcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							Audio289625_PlaylistManager.this.sendBroadcast(playlistExpandedBcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, arrayName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.SAVE".equals(action))
			{
				// Handle a request to save a playlist to a file.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
				// Saves the shared current playlist; if none is set, this ends in ERROR_SAVING.
				savePlaylist(Audio289625_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here instead of in onHandleIntent so it takes effect while the worker thread
			// is busy with an earlier intent.
			if ("com.cymelia.gsdcysdvcytccft.Audio289625.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even with intents still queued.
				stopSelf();
			}
		}
		// CANCEL is still queued here and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
