package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289611_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, so error broadcasts
     * carry whatever status was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so later intents handled by the same instance also see it set.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; kept in a field so onStartCommand and onDestroy can
     * cancel the running operation from another thread.
     */
    private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue drains.
	 */
	private static volatile Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded and is fresh enough. maxAge of zero or less disables the
	 * age check. Example: with the default 86,400,000 ms, a timestamp 90,000,000 ms old gives
	 * STALE and null. A timestamp in the future gives a negative age and also counts as stale. now
	 * is read before load, so load time is not counted in the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist list = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null without changing status; onHandleIntent then sees
				// store.isCancelled() and sets CANCELLED_LOADING.
				if (store.isCancelled() || store.hasFailed())
					return null;
				long age = now - store.timestamp;
				if (maxAge <= 0L || (age >= 0L && age <= maxAge))
				{
					list = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service. Enum.valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}

	private void savePlaylist(Playlist list, String fileName)
	{
		// An empty or null name is still reported in the error broadcast, which omits the extra
		// when it is null.
		if (list == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			store = new Playlist.PlaylistLoader(list);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
		        Intent intent = new Intent();
	            intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
	           	sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Updates the field before the preferences, so a broadcastError right after sees the new
	 * value. commit() writes synchronously, so a receiver calling getStatus after the following
	 * broadcast reads this status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String id)
	{
		// send an error broadcast with the current status
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when non-null, so receivers must handle a missing file name or
        // playlist id.
        if (fileName != null)
        {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null)
        {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", id);
        }
       	sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving below, so an expansion
    	// reports true from all three checks.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public Audio289611_PlaylistManager()
    {
        super("Audio289611_PlaylistManager");
    }

    @Override public void onCreate()
    {
        super.onCreate();
    }

    @Override public void onDestroy()
    {
    	// An in-progress save is left to finish, while a loader still running or pending is marked
    	// cancelled so a load ends early.
    	if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
    	{
    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread, in arrival order.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            	// defaults to one day
            	long maxAgeInMilliSecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			if (fileName == null || "".equals(fileName))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
    			else
    			{
                	Playlist list = loadPlaylist(fileName, maxAgeInMilliSecs);
        			// Any of three cancellation sources turns the result into CANCELLED_LOADING
        			// even when a list was loaded. expander here may be left over from an earlier
        			// expansion.
        			if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
        			{
                    	if (list != null)
                    	{
	        	           	if (list != null)
	        	           	{
	        	    	        Intent intResp = new Intent();
	        	        		intResp.setAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        	        		intResp.addCategory(Intent.CATEGORY_DEFAULT);
	        	        		currentPlaylist = list;
	        	        		intResp.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
	        	           		sendBroadcast(intResp);
	    	           		}
	        	        }
	                	else
	                	{
	    	                Intent intResp = new Intent();
	                		intResp.setAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                		intResp.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The status extra lets receivers tell NOT_FOUND, STALE and
	                		// ERROR_LOADING apart.
	                		intResp.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
	                		intResp.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
	                   		sendBroadcast(intResp);
	                	}
        			}
        			else
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(fileName, null);
        			}
    			}
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
            	// Reads the static once into a local, since setCurrentPlaylist may replace it from
            	// another thread during the expansion.
            	Playlist hierarchy = currentPlaylist;
            	if (hierarchy != null)
            	{
	            	Playlist list = null;
	            	String hierarchyId = hierarchy.id;
	        		// A missing extra leaves the id 0; Resources.getStringArray throws
	        		// Resources.NotFoundException for an id that doesn't exist, so callers must
	        		// supply all four ids.
	        		int audioFilesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int audioTitlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int audioDescriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int audioTrackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
	        		boolean andSave = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		// Only an empty name disables the save; a null name still reaches
	        		// savePlaylist, which reports ERROR_SAVING.
	        		if ("".equals(fileName))
	        			andSave = false;
	    			if (cancelled)
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, hierarchy.id);
	    				return;
	    			}
	    			else if (hierarchy != null)
	    			{
			            Resources resources = getResources();
			            if (resources != null)
			            {
			            	expander = new Playlist.PlaylistExpander(hierarchy.id, hierarchy.name);
			            	if (expander != null)
			            	{
			            		String[] files = resources.getStringArray(audioFilesResId);
			            		String[] titles = resources.getStringArray(audioTitlesResId);
			            		String[] descriptions = resources.getStringArray(audioDescriptionsResId);
			            		String[] types = resources.getStringArray(audioTrackTypesResId);
			            		// Copies the header metadata so the expanded playlist keeps the
			            		// hierarchy's annotation, creator, image and info.
			            		expander.annotation = hierarchy.annotation;
			            		expander.creator = hierarchy.creator;
			            		expander.image = hierarchy.image;
			            		expander.info = hierarchy.info;
			            		
			            		list = expander.expand(files, titles, descriptions, types).build();
			            	}
			            }
	    			}
	    			// Checked after expand returns, so a cancel arriving mid-expansion wins over a
	    			// built list.
	    			if (expander != null && expander.isCancelled())
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, hierarchyId);
	    			}
	    			else if (list != null)
	    			{
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
		               	if (list != null)
		               	{
			    	        Intent intResp = new Intent();
			        		intResp.setAction("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		intResp.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The expanded list replaces currentPlaylist, so a later SAVE or
			        		// getCurrentPlaylist sees the expanded list.
			        		currentPlaylist = list;
		           			intResp.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", list.id);
			        		
		       	            sendBroadcast(intResp);
		               	}
		               	// The save runs after the expanded broadcast, so receivers get
		               	// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
		               	if (andSave)
		               	{
		               		savePlaylist(list, fileName);
		               	}
	    			}
	    			else // error
	    			{
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, hierarchyId);
	    			}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist overwrites this with SAVED or ERROR_SAVING; a null currentPlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	
            	Playlist list = currentPlaylist;
            	String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
        		savePlaylist(list, fileName);
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289611.PlaylistManager.action.CANCEL".equals(action))
            {
            	cancelled = true;
                if (store != null)
                {
                	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                	expander.cancel();
                }
            	
            	stopSelf();
            }
    	}
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
