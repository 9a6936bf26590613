package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * The Audio289601_PlaylistManager class loads, expands and saves playlists on a background thread.
 */
public class Audio289601_PlaylistManager extends IntentService
{
    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        // The field is static so the playlist outlives each service instance. An IntentService
        // stops itself once its queue is empty, and the next request reads the same playlist.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Sets the playlist that the next EXPAND or SAVE request reads. The worker thread also
        // assigns this field after a successful load or expand.
        currentPlaylist = playlist;
    }

    /**
     * Returns the stored status of the Audio289601_PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Reads the committed preference, not the instance field, so callers without a running
        // service still see the last status written by setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the stored status.
        SharedPreferences settings = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager", 0);
        // The file name and mode must match the ones setStatus writes, or this always returns
        // UNKNOWN.
        if (settings != null)
        {
            // Get the current status.
            if (settings.contains("STATUS"))
            {
                // A stored string that is not the name of a PlaylistStatus constant makes valueOf
                // throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns <code>true</code> if the playlist is being expanded, otherwise <code>false</code>.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if the playlist is being loaded or expanded, otherwise <code>false</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can end by saving the
        // playlist.
        return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)));
    }

    /**
     * Returns <code>true</code> if the playlist is being saved or expanded, otherwise <code>false</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)));
    }

    /**
     * The Audio289601_PlaylistManager class constructor.
     */
    public Audio289601_PlaylistManager()
    {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audio289601_PlaylistManager");
    }

    /**
     * onCreate override for the Audio289601_PlaylistManager class.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * onHandleIntent override for the Audio289601_PlaylistManager class.  The Intent sent either loads a playlist from
     * storage, expands the current playlist or saves the current playlist.  The result is reported with a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Verify that an Intent was supplied.
        if (intent != null)
        {
            // Get the Intent action.
            final String action = intent.getAction();

            // If loading the current playlist.
            if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.LOAD".equals(action))
            {
                // Label the status as loading.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename for the saved playlist, if any.
                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                // Get the maximum age in milliseconds of the file and associated data to load.
                long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING. The age limit
                // defaults to 86,400,000 ms, which is 24 hours.
                if ((filename != null) && (!"".equals(filename)))
                {
                    // Get any saved playlist.
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A CANCEL handled in onStartCommand during loadPlaylist ends here even if the
                    // load succeeded. The cancelled flag is never cleared, so it stays set for the
                    // rest of this service instance.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        // Label the status as cancelled loading and broadcast an error intent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // If there is a playlist loaded.
                        if (newPlaylist != null)
                        {
                            // If the new Playlist is not null.
                            if (newPlaylist != null)
                            {
                                // Set the current playlist and broadcast that it was loaded.
                                Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is assigned before the broadcast, so receivers
                                // calling getCurrentPlaylist see it. The status stays FRESH from
                                // loadPlaylist.
                                currentPlaylist = newPlaylist;
                                intentPlaylistLoaded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentPlaylistLoaded);
                            }
                        }
                        else
                        {
                            // Broadcast a message indicating the playlist could not be retrieved.
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is still LOADING if the loader flagged cancel
                            // without throwing.
                            intentPlaylistNotLoaded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                            intentPlaylistNotLoaded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentPlaylistNotLoaded);
                        }
                    }
                }
                else
                {
                    // Label the status as an error loading and broadcast an error intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // If expanding the current playlist.
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.EXPAND".equals(action))
            {
                // Label the status as expanding.
                setStatus(PlaylistStatus.EXPANDING);

                // Get a reference to the current playlist.
                Playlist basePlaylist = currentPlaylist;
                // This stays null on every path that does not reach expand(), and that ends in
                // ERROR_EXPANDING below.
                Playlist expandedPlaylist = null;
                if (basePlaylist != null)
                {
                    // Get the playlist id.
                    String playlistId = basePlaylist.id;

                    // Get the resource IDs for the track data arrays from the Intent Extras.
                    int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra yields 0, which is never a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Get the filename to use it to save the expanded playlist, if any.
                    String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                    // Get whether or not to save the playlist after expanding it.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // A null filename passes the empty-string test in saveAfterExpanding;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (cancelled)
                    {
                        // Label the status as cancelled expanding and broadcast an error intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else
                    {
                        // If the current playlist is not null.
                        if (basePlaylist != null)
                        {
                            // Get access to the app's resources.
                            Resources appResources = getResources();
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand() runs.
                            if (appResources != null)
                            {
                                // Create an expander for the base playlist.
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                                // If the PlaylistExpander object was created successfully.
                                if (playlistExpander != null)
                                {
                                    // Get the string arrays with all of the playlist's track items.
                                    String[] files = appResources.getStringArray(filesResId);
                                    String[] titles = appResources.getStringArray(titlesResId);
                                    String[] descriptions = appResources.getStringArray(descriptionsResId);
                                    String[] trackTypes = appResources.getStringArray(trackTypesResId);

                                    // Copy the settings of the base playlist to the expander.
                                    playlistExpander.annotation = basePlaylist.annotation;
                                    playlistExpander.creator = basePlaylist.creator;
                                    playlistExpander.image = basePlaylist.image;
                                    playlistExpander.info = basePlaylist.info;

                                    // Expand the basePlaylist with the supplied track data.
                                    Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);

                                    // Get the expanded playlist.
                                    expandedPlaylist = expander.build();
                                }
                            }
                        }
                    }

                    // If the expanding was cancelled.
                    if (((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        // Label the status as cancelled expanding and broadcast an error intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel during expand() ends here even when expand() returned a
                        // playlist. The result is discarded and currentPlaylist is left unchanged.
                        broadcastError(null, playlistId);
                    }
                    else if (!cancelled)
                    {
                        // If the new Playlist was created.
                        if (expandedPlaylist != null)
                        {
                            // Label the status as expanded.
                            setStatus(PlaylistStatus.EXPANDED);

                            // If the new Playlist is not null.
                            if (expandedPlaylist != null)
                            {
                                // Set the current playlist and broadcast that it was expanded.
                                Intent intentPlaylistExpanded = new Intent();
                                // When saving follows, savePlaylist overwrites EXPANDED with
                                // SAVING and then SAVED or ERROR_SAVING.
                                intentPlaylistExpanded.setAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is assigned before the broadcast, so receivers see
                                // the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                intentPlaylistExpanded.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(intentPlaylistExpanded);
                            }

                            // If the expanded playlist should be saved.
                            if (saveAfterExpanding)
                            {
                                // Save the playlist to the supplied filename.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            // Label the status as an error expanding and broadcast an error intent.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // This is reached when getResources() returned null or the expander
                            // produced no playlist.
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // Label the status as an error expanding and broadcast an error intent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    broadcastError(null, null);
                }
            }
            // If saving the current playlist.
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.SAVE".equals(action))
            {
                // Label the status as saving.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist.
                Playlist basePlaylist = currentPlaylist;

                // Get the filename to use in saving the playlist.
                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                // Save the playlist to the supplied filename.
                savePlaylist(basePlaylist, filename);
            }
            // If cancelling the current playlist.
            else if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * onDestroy override for the Audio289601_PlaylistManager class.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any current loading using the PlaylistLoader.
        if (((status != PlaylistStatus.SAVING) && (playlistLoader != null)) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
        {
            // A loader is not cancelled while the status is SAVING, so destroying the service does
            // not interrupt a save in progress.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any current expanding using the PlaylistExpander.
        if (((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by the system every time a client starts the service by calling method
     * <code>startService</code> and passing an Intent object specifying the service
     * to start. A cancel action cancels any current loading or expanding and stops
     * the service.
     *
     * startId is a unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If an Intent was passed.
        if (intent != null)
        {
            // If the Intent specifies a cancel action.
            if ("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // onStartCommand runs on the main thread before the intent is queued. That lets a
                // CANCEL reach a request that onHandleIntent is already working on; the queued
                // CANCEL itself does nothing there.
                cancelled = true;

                // Cancel any current loading or saving using the PlaylistLoader.
                if (playlistLoader != null)
                {
                    // Unlike onDestroy, this cancels the loader whatever its state, including
                    // during a save.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel any current expanding using the PlaylistExpander.
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here and reaches onHandleIntent later as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Loads and returns the saved playlist, or null if it is missing, too old or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loaded Playlist, if any.
        Playlist loadedPlaylist = null;

        // Create a new PlaylistLoader to load the saved playlist.
        playlistLoader = new Playlist.PlaylistLoader();

        // If the PlaylistLoader was created.
        if (playlistLoader != null)
        {
            // The time is taken before load(), so the time spent loading does not count toward the
            // age.
            try
            {
                // Get the current time.
                long currentTimeMillis = System.currentTimeMillis();

                // Load the saved data from the supplied filename.
                playlistLoader.load(this, filename);

                // If the loading was neither cancelled nor failed.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
                {
                    // Get the age of the saved data, in milliseconds.
                    long ageMillis = currentTimeMillis - playlistLoader.timestamp;

                    // If the data isn't too old to use.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
                    {
                        // Get the saved Playlist.
                        loadedPlaylist = playlistLoader.toPlaylist(this);
                        // Data is accepted when maxAgeMillis <= 0, or when 0 <= age <=
                        // maxAgeMillis. With max 86,400,000, data saved 25 h earlier has an age of
                        // 90,000,000, so it is STALE.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // A negative age, where the saved time is later than now, is also STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is null for a cancelled or failed load, for stale data and for any exception.
        return loadedPlaylist;
    }

    /*
     * Saves the specified playlist to the supplied filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            // The status is set again because the expand path calls this directly while the status
            // is EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Create a new PlaylistLoader to save the specified playlist.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            // If the PlaylistLoader was created.
            if (playlistLoader != null)
            {
                try
                {
                    // Save the playlist to the supplied filename.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a message to indicate that the saved playlist file has been created.
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);

                    // Returning skips the error report below.
                    return;
                }
                catch (IOException e)
                {
                    // An IOException falls through to the ERROR_SAVING broadcast.
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // Indicate that an error occured while attempting to save the playlist.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Sets and stores the supplied status value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // Set the current status.
        status = newStatus;

        // Store the status.
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager", 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows and getStatus can read it.
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts an error message.
     */
    private void broadcastError(String errorFilename, String errorPlaylistId)
    {
        // Broadcast a message indicating that an error has occured.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289601.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the instance field, so setStatus must run before every broadcastError call.
        errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (errorFilename != null)
        {
            errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", errorFilename);
        }
        if (errorPlaylistId != null)
        {
            errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
        }
        sendBroadcast(errorIntent);
    }

    // The playlist loader object.
    private volatile Playlist.PlaylistLoader playlistLoader;

    // The playlist expander object.
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current playlist.
    private static volatile Playlist currentPlaylist;

    // Indicates whether the service has been cancelled.
    private volatile boolean cancelled;

    // The status of the current Playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
