/*
 * Loads a playlist from a file, builds an expanded playlist from string-array resources, or saves
 * the current playlist, handling LOAD, EXPAND and SAVE intents one by one on the IntentService
 * worker thread. The result lives in a static playlist field that other code reads through
 * getPlaylist(), and each outcome is announced by a broadcast. setStatus() writes every state
 * change to a private SharedPreferences STATUS key, which the static getStatus, isLoading,
 * isExpanding and isSaving helpers read back from any context. A CANCEL intent is acted on in
 * onStartCommand on the main thread, because onHandleIntent is busy with the running job. EXPAND
 * needs a playlist already set by LOAD or setPlaylist().
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    service to load, expand or save playlists
*/

public class Audio289645_PlaylistManager extends IntentService
{
    /**
     * Shared by all service instances and callers. It is volatile because the worker thread writes
     * it while other threads read it.
     */
    private static volatile Playlist playlist = null;

    /**
     * In-memory copy of the last value passed to setStatus(). broadcastError() and onDestroy()
     * read it instead of going back to the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader loadPlaylist() or savePlaylist() created last. It is volatile so
     * onStartCommand on the main thread sees the loader the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set only by EXPAND and kept afterwards, so later cancel and onDestroy checks can still reach
     * it.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;  // set by onStartCommand() when a cancel action arrives, checked by onHandleIntent()

    static Playlist getPlaylist() {return playlist;}

    static void setPlaylist(Playlist playlist) {Audio289645_PlaylistManager.playlist = playlist;}

    public Audio289645_PlaylistManager()
    {
        super("Audio289645_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key has never been written. Stored values come only from
     * setStatus() as enum names, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager",android.content.Context.MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);

        if(status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean loading = false;
        PlaylistStatus status = getStatus(context);

        if(status == PlaylistStatus.LOADING)
        {
            loading = true;
        }
        else if(status == PlaylistStatus.EXPANDING)
        {
            loading = true;
        }
        return loading;
    }

    /**
     * EXPANDING also counts as saving, so a caller checking isSaving sees the expand-then-save job
     * as busy.
     */
    static boolean isSaving(ContextWrapper context)
    {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);

        if(status == PlaylistStatus.SAVING)
        {
            saving = true;
        }
        else if(status == PlaylistStatus.EXPANDING)
        {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = null;

        // The action is assigned inside the condition, so it is only read when the intent is
        // non-null.
        if((intent != null) && ((action = intent.getAction()) != null))
        {
            if("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;  // cancel this service's onHandleIntent thread next time it checks the flag
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // mark the loader as cancelled
                }
                if(expander != null)
                {
                    expander.cancel();    // cancel expanding
                }
                // Stopping the service leads to onDestroy(), which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, which queues it for onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = null;

        if((intent != null) && ((action = intent.getAction()) != null))
        {
            if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.LOAD".equals(action))
            {
                // Written before the extras are read, so isLoading() reports true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 × 60 × 60 × 1000, that is one day.
                long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);  // one day by default

                // A missing or empty filename fails at once. broadcastError leaves out the
                // FILENAME extra when the filename is null.
                if((filename == null) || (filename.equals("")))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else
                {
                    // Blocks this worker thread until the load ends. loadPlaylist sets the status
                    // to FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way.
                    Playlist playlist = loadPlaylist(filename,maxAge);

                    // Cancellation is checked after the load returns, so a playlist read before
                    // CANCEL arrived is thrown away and not published.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            // loaded, so broadcast the playlist loaded message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published to the static field before the broadcast is sent, so a
                            // receiver calling getPlaylist() gets the new playlist. The status
                            // stays FRESH from loadPlaylist.
                            Audio289645_PlaylistManager.playlist = playlist;
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else  // not loaded: stale, missing or unreadable
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra names the reason set by loadPlaylist(): STALE,
                        // NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING also when the loader
                        // reported an error without throwing.
                        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                Playlist unexpanded = playlist;  // get static playlist reference just once

                if(unexpanded != null)
                {
                    String playlistId = unexpanded.id;

                    // Each of the four ids must name a string-array resource. 0 is used when an
                    // extra is absent.
                    int filesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",0);
                    int titlesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a cancel that came in before this
                    // job started skips the work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    }
                    else if (unexpanded != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand() runs so that a CANCEL or
                            // onDestroy on another thread can stop it part way.
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The expanded playlist keeps the metadata of the unexpanded one.
                                // Only the track data comes from the resource arrays.
                                expander.annotation = unexpanded.annotation;
                                expander.creator = unexpanded.creator;
                                expander.image = unexpanded.image;
                                expander.info = unexpanded.info;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // playlistId was captured at the start, so the error names the playlist that
                    // was being expanded even if the static field changed meanwhile.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null)
                        {
                            // expanded, so broadcast the playlist expanded message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before broadcasting, so receivers read
                            // the expanded version.
                            playlist = expanded;
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast. savePlaylist then moves the status from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expanded,filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else
                {
                    // Without a loaded playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is shared right now. A null playlist or a bad filename
                // becomes ERROR_SAVING inside savePlaylist.
                savePlaylist(playlist,filename);
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.action.CANCEL".equals(action))
            {
                // dealt with in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the data is fresh, and returns null
     * otherwise. The reason is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Assigned to the field before load() starts so onStartCommand can mark this loader
        // cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    // A maxAge of zero or less turns the freshness check off and accepts any
                    // timestamp.
                    if (maxAge > 0)
                    {
                        // check playlist freshness
                        long age = now - loader.timestamp;
                        // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                        // which is more than maxAge, so the result is STALE and null. A timestamp
                        // in the future gives a negative age and is also STALE.
                        if ((age < 0) || (age > maxAge))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or null filename, or no playlist, fails before any loader is created.
        if((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist. onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step. commit() writes synchronously, so
     * getStatus() called from elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager",android.content.Context.MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("STATUS",status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers set the status first. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289645.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",filename);
        }
        if(id != null)
        {
            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",id);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        // stop a loader that is still busy, unless a save is in progress
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            // The loader's state is set directly, the same way onStartCommand cancels it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // stop an expander that is still busy
        if((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            // Cancels an expansion that may still be running on the worker thread when the service
            // is torn down.
            expander.cancel();
        }
        super.onDestroy();
    }
}
