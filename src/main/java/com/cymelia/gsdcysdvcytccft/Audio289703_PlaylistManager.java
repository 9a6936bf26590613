/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a stored playlist under an age
 * limit, EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata and can then save it, and SAVE writes the current playlist to a file. The result of a
 * load or expand is kept in a static field that other components read through getCurrentPlaylist.
 * Each step's status goes to SharedPreferences through setStatus, and outcomes are announced by
 * broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, where it sets a flag
 * and cancels the active loader or expander so the worker reports a cancelled status instead of a
 * result.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289703_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives each service instance, since an IntentService instance is
     * destroyed once its queue is empty; volatile because the worker thread writes it and other
     * threads read it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Last status given to setStatus; onDestroy reads it, and so do the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field so that onStartCommand and onDestroy on the main thread can mark the loader
     * of the current load or save as cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared on this instance.
     */
    private volatile boolean cancelled;

    public Audio289703_PlaylistManager()
    {
        // IntentService needs a name for its worker thread.
        super("Audio289703_PlaylistManager");
    }

    /**
     * Get the current playlist loaded into memory.
     * 
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio289703_PlaylistManager.currentPlaylist;
    }

    /**
     * Set the current playlist.
     * 
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio289703_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Load the playlist from file.
     * 
     * @param filename The storage filename
     * @param maxAgeMillis The maximum age to allow
     * @return The loaded playlist on success, or null if the playlist cannot be loaded or the file has expired
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null)
        {
            try
            {
                // The time is taken before the read, so the age counts from when loading began.
                // With the default limit of 86400000 ms and a timestamp 25 hours old, age is
                // 90000000, which is over the limit, so the status becomes STALE and null is
                // returned.
                final long now = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                // A cancelled read sets no status here, so the LOADING status set by the caller is
                // left in place. A failed read sets ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed())
                {
                    // reject the stored playlist if it is older than allowed
                    final long age = (now - fileStore.timestamp);
                    // A maxAgeMillis of zero or less turns the age check off; a negative age,
                    // meaning a timestamp in the future, is also rejected as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = fileStore.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!fileStore.isCancelled())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist to file.
     * 
     * @param playlist The playlist to save
     * @param filename The storage filename
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null or empty filename, or a null playlist, skips to the ERROR_SAVING path at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileStore = new Playlist.PlaylistLoader(playlist);
            if (this.fileStore == null)
            {
                return;
            }
            try
            {
                this.fileStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                
                // report playlist saved
                final Intent i = new Intent();
                i.setAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(i);
                // The return keeps a successful save from falling through to the error status and
                // broadcast below.
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when an argument is invalid or when the write throws an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Set the playlist status. Saves it to SharedPreferences so that other components such as UI can read from it.
     * 
     * @param status The playlist status
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first because broadcastError reads this.status for its STATUS extra.
        this.status = status;
        
        final SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes on the calling worker thread before returning, so a receiver that
                // calls getStatus after the next broadcast sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a playlist error.
     * 
     * @param filename The storage filename
     * @param playlistId The playlist id
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever status was set last, so callers set the error status before
        // calling this.
        i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(i);
    }

    /**
     * Gets the playlist status.
     * 
     * @param context The Context
     * @return The playlist status
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored; stored values come only from
        // setStatus via name(), so valueOf matches them.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Determines if a playlist is loading or expanding.
     * 
     * @param context The context
     * @return <b>true</b> if loading or expanding, <b>false</b> otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        // These helpers read the stored status, not the field, so any component with a context can
        // call them even when no service instance is running.
        final PlaylistStatus status = Audio289703_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if a playlist is being expanded.
     * 
     * @param context The context
     * @return <b>true</b> if expanding, <b>false</b> otherwise
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return Audio289703_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if a playlist is being saved or expanded.
     * 
     * @param context The context
     * @return <b>true</b> if saving or expanding, <b>false</b> otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio289703_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // cancel Loader unless a playlist is being saved
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning()))
        {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // cancel Expander
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // onHandleIntent runs on the worker thread and handles one queued intent at a time, in
        // arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // A missing extra gives a limit of 86400000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    final Playlist p = this.loadPlaylist(filename, maxAgeMillis);
                    // check the stop flag and the tasks so that no playlist is reported after the service was cancelled
                    if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (p != null)
                    {
                        // report playlist loaded
                        if (p != null)
                        {
                            final Intent i = new Intent();
                            i.setAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            Audio289703_PlaylistManager.currentPlaylist = p;
                            i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            Audio289703_PlaylistManager.this.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        final Intent i = new Intent();
                        i.setAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra holds what loadPlaylist set, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        Audio289703_PlaylistManager.this.sendBroadcast(i);
                    }
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist currentPlaylist = Audio289703_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    // The id is taken now so that error broadcasts name the playlist the expansion
                    // started from.
                    final String errorPlaylistId = currentPlaylist.id;
                    // resource ids of the string arrays holding the track data
                    final int filesArrayId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesFileId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int artistsFileId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int genresFileId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    // check for save-after parameters
                    final String saveFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A missing filename (null) passes the empty-string test; if saving is
                    // requested, savePlaylist then rejects the null name with ERROR_SAVING and an
                    // error broadcast.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist = null;
                    // If a CANCEL arrived before this intent was handled, the expansion is skipped
                    // and reported as cancelled.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    }
                    else
                    {
                        // get data from resources
                        final Resources res = this.getResources();
                        if (res != null)
                        {
                            // Stored in a field before expand runs, so a CANCEL on the main thread
                            // can reach this expander while it works.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                final String[] filenameArray = res.getStringArray(filesArrayId);
                                final String[] titleArray = res.getStringArray(titlesFileId);
                                final String[] artistArray = res.getStringArray(artistsFileId);
                                final String[] genreArray = res.getStringArray(genresFileId);
                                // Annotation, creator, image and info are copied from the current
                                // playlist onto the expander before build.
                                expander.annotation = currentPlaylist.annotation;
                                expander.creator = currentPlaylist.creator;
                                expander.image = currentPlaylist.image;
                                expander.info = currentPlaylist.info;
                                expandedPlaylist = expander.expand(filenameArray, titleArray, artistArray, genreArray).build();
                            }
                        }
                    }
                    
                    // a cancelled Expander is reported instead of its result
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, errorPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // send notification if success
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        // report playlist expanded
                        if (expandedPlaylist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before PLAYLIST_EXPANDED is sent, so
                            // receivers read the expanded version.
                            Audio289703_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            Audio289703_PlaylistManager.this.sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs after the EXPANDED broadcast; savePlaylist moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else if (!this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, errorPlaylistId);
                    }
                }
                else
                {
                    // EXPAND with no current playlist reports an error that has neither a filename
                    // nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set even when the arguments turn out to be invalid; savePlaylist then
                // replaces it with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                
                this.savePlaylist(Audio289703_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
        // reach the job now running; as a queued intent it would only be seen after that job ends.
        if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.fileStore != null)
            {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy and its own cancellation of any
            // running loader or expander.
            this.stopSelf();
        }
        // The super call still queues the CANCEL intent, and onHandleIntent ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
