package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that takes care of long running playlist tasks
//   such as loading, expanding and saving playlists.
public class Audio289576_PlaylistManager extends IntentService
{
	// static	
	private static volatile Playlist		currentPlaylist = null;
	
	
	// const
	// actions
	private static final String 	ACTION_LOAD      			= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.LOAD";
	private static final String		ACTION_EXPAND				= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.EXPAND";
	private static final String 	ACTION_SAVE      			= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.SAVE";
	private static final String		ACTION_CANCEL				= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.CANCEL";
	
	// intent extras
	public static final String		EXTRA_DESCRIPTIONS_RES_ID		= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_FILENAME     				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
	public static final String		EXTRA_FILES_RES_ID	     		= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
	public static final String		EXTRA_SAVE_AFTER_EXPANDING 		= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String		EXTRA_MAX_AGE_MILLISECS			= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
 	public static final String		EXTRA_PLAYLIST_ID				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
	public static final String		EXTRA_STATUS					= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
	public static final String		EXTRA_TRACK_TYPES_RES_ID		= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID				= "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
	
	// shared preference keys and values
	private static final String		PLAYLIST_MANAGER_PREFS			= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager";
	private static final String		KEY_STATUS						= "STATUS";
	private static final long		DEFAULT_PLAYLIST_MAX_AGE		= DateUtils.DAY_IN_MILLIS;		// 24hrs	
	
	// broadcasts
	public static final String		BROADCAST_PLAYLIST_EXPANDED		= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_LOADED		= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED	= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_SAVED		= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR					= "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.ERROR";
	

	// private
	private volatile boolean 					cancelled		= false;
	private volatile Playlist.PlaylistExpander	expander		= null;
	private volatile Playlist.PlaylistLoader	loader			= null;
	private volatile PlaylistStatus				status			= PlaylistStatus.UNKNOWN;			
	
	
	// ctor 
	public Audio289576_PlaylistManager() 
	{
		// IntentService runs each queued intent on this one worker thread, one at a time, in the
		// order received.
		super("Audio289576_PlaylistManager");
	}
	
	/**
	 * The current playlist is static, so it outlives the service instance. A successful load or
	 * expand replaces it, and both save and expand read it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when it is fresh, and null otherwise. A stale, missing or
	 * unreadable file, or a failed load, sets the matching status. If the loader reports
	 * cancelled, no status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// initialize
		loader = new Playlist.PlaylistLoader();
		
		// load the playlist
		if (loader != null)
		{
			try
			{				
				long now = System.currentTimeMillis();	
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (false == loader.isCancelled() && false == loader.hasFailed())
				{
					// A maxAge of 0 or less turns the age test off. A negative age, meaning a
					// modified time in the future, counts as stale. With the 24h default of
					// 86,400,000 ms, a file written 25h ago has an age of 90,000,000 ms and is
					// STALE.
					long playlistAge = now - loader.timestamp;
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) // playlist is stale?
					{
						setStatus(PlaylistStatus.STALE);
					}
					else // playlist is not stale
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}

				}           
			}
			catch (FileNotFoundException fnfe) 
			{   
				// A missing file gets its own status, separate from other I/O failures, so
				// receivers can tell the two apart through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}   
			catch (IOException ioe) 
			{   
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}   
		}
		
		return playlist;
	}

	/**
	 * Reads the status written by setStatus, so other components can query it without binding.
	 * Returns UNKNOWN if it was never written. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get and test saved status
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != settings)
		{
			// read the status from the preferences
			if (settings.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// set the playlist
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty playlist or filename gives ERROR_SAVING and an error broadcast without
	 * writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// sanity check
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// save the list to the given location
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader)
		{
			return;
		}
		try 
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast the fact that the playlist has been saved successfully
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);			
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds the broadcasts, and the preference feeds getStatus. commit() writes
	 * synchronously, so the new value is stored when this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// set the given status
		status = newStatus;

		// save the status to persistent preferences
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != settings)
		{
			// get editor
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				// update and save preferences
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the status last set, so setStatus must run before this call.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast the current (error) status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);		
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);	
	}
	
	// static status methods
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == getStatus(context) ? true : false;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving.
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) ? true : false;
	}	

	// lifecycle
	@Override
	public void onCreate() 
	{
		// call the base class implementation
		super.onCreate();        
	}
	
	@Override 
	public void onDestroy() 
	{
		// stop any current operation
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		// call the base class implementation
		super.onDestroy();
	}
	
	// thread backend - all long running runs on the service's thread
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so pollers see the request
				// even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				
				// sanity check
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else
				{					
					// get the playlist
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after load returns. If the service flag, the loader
					// or a leftover expander is cancelled, the result is CANCELLED_LOADING and any
					// loaded playlist is dropped.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) // playlist was loaded
					{
						if (null != playlist)
						{
							// broadcast the receipt of the loaded playlist
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);	
						}
					}
					else // playlist could not be loaded
					{
						// broadcast that the playlist could not be loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);							
						// The status holds the reason set in loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING).
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);							
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				// a playlist's data needs to be expanded from resource arrays
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist, so a load must come first.
				// Without one, the result is ERROR_EXPANDING with no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
					// expand the command's data into a new playlist
					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (null != playlist)
					{
						Resources resources = this.getResources();
						if (null != resources)
						{
							// initialize the expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != expander)
							{	
								// create the new playlist from the given data
								String[] files = resources.getStringArray(filesArrayResId);
								String[] titles = resources.getStringArray(titlesArrayResId);
								String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								String[] types = resources.getStringArray(typesArrayResId);
								// The id and name go to the constructor, and the remaining
								// metadata is copied so the expanded playlist keeps the original's
								// identity.
								expander.annotation = playlist.annotation;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						} 
					}				
					
					// A cancelled expander is reported as CANCELLED_EXPANDING even if a playlist
					// was built.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != newPlaylist) 
					{
						// set status to expanded
						setStatus(PlaylistStatus.EXPANDED);		
						
						if (null != newPlaylist)
						{
							// broadcast the fact that the playlist has been expanded successfully
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(expandedIntent);	
						}
						
						// save the expanded list to the given location if requested
						if (shouldSaveAfterExpanding)
						{
							// The save runs on the same thread after the EXPANDED broadcast, so
							// the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} 
					else if (PlaylistStatus.CANCELLED_EXPANDING != status)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// there is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);				
				// Saves whatever playlist is current. A null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action))
			{
				// action cancel is handled in onStartCommand();
			}
		}
	}
	
	// startup
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// get the command (action)
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent would only see it
			// after the running job ends. The flags let a running load or expand stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent still reaches the base class, so it is queued and later does nothing
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
