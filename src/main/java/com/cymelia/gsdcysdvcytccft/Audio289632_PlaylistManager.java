/*
 * Runs playlist load, expand and save requests one at a time as a background intent service, and
 * reports each outcome as a broadcast in the default category. A loaded or expanded playlist is
 * kept in a static field. Expand and save both read that field, so they need an earlier successful
 * load or a call to setCurrentPlaylist. Each step records a PlaylistStatus in both an instance
 * field and private shared preferences, so readStatus and the is* helpers can check progress from
 * any context. Cancel intents are handled in onStartCommand on the main thread, where they set a
 * flag and cancel the active loader or expander.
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

/**
 * The worker thread runs onHandleIntent, while onStartCommand and onDestroy run on the main
 * thread, so the fields they share are volatile.
 */
public class Audio289632_PlaylistManager extends IntentService {


    /**
     * Request actions: onHandleIntent dispatches on the first three, and onStartCommand intercepts
     * CANCEL.
     */
    public static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.CANCEL";
    /**
     * Extras carry request inputs and, in broadcasts, the file name, the status name and the
     * playlist id.
     */
    public static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; LOAD uses 86,400,000 (24*60*60*1000) when it is absent, and a value
     * of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Outcome broadcasts; every failure of any action goes out as ACTION_ERROR, except a LOAD that
     * finds nothing usable.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED   = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED   = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.ERROR";

    /**
     * The status is persisted under this preferences file and key as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    

    /**
     * The last value given to setStatus; error and not-loaded broadcasts read it, so it must be
     * set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander for the current request, replaced on each request and kept so that
     * cancel and onDestroy can reach the running work.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistStore;
    
    /**
     * Replaced only after a successful load or expand, or by setCurrentPlaylist; EXPAND uses it as
     * the skeleton and SAVE writes it.
     */
    private static volatile Playlist currentPlaylist;


    public Audio289632_PlaylistManager()
    {
        super("Audio289632_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled. If the loader
     * fails without throwing, the status is set to ERROR_LOADING here; if it is cancelled, no
     * status is set here and it stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;

        // The loader is stored in the field before load runs, so a cancel arriving on the main
        // thread can mark it CANCELLED while it works.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            boolean isStale = false;
            try
            {
                // The time is taken before loading, so age means now minus the file's timestamp.
                // With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms old, the file is stale. A
                // timestamp in the future gives a negative age and also counts as stale.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
                {
                    if (maxAgeMs > 0)
                    {
                        long ageMs = now - this.playlistStore.timestamp;
                        if ((ageMs < 0) || (ageMs > maxAgeMs))
                        {
                            isStale = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (!isStale)
                    {
                        // A playlist is built only when the load neither failed nor was cancelled
                        // and the file is not stale.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    // The loader can report failure without throwing, so that case is mapped to
                    // ERROR_LOADING here.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Gives UNKNOWN when the key was never written; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
        
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
     * error broadcast that carries the filename, which may be null. Success sets SAVED and
     * broadcasts ACTION_PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean ok = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null)
            {
                try
                {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus in other components
     * as soon as this returns; it blocks the calling thread while writing.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra to be missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so any component can call them
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, because expansion replaces the current playlist.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand request can save the result right
        // after.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Stop unfinished work, except while a save is in progress.
        if (this.status != PlaylistStatus.SAVING)
        {
            // A save in progress is left to finish; otherwise a pending or running loader is
            // marked CANCELLED by setting its state directly.
            if ((this.playlistStore != null) && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
        {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, so each request runs to the end
        // before the next one starts.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so the persisted status never
                // shows a previous request's outcome while this one runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60L*60L*1000L));
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins over the result: a playlist already loaded is dropped,
                    // currentPlaylist stays as it was, and CANCELLED_LOADING is broadcast.
                    if (this.cancelled || 
                            ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || 
                            ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A null playlist without cancellation means the file was missing, stale
                        // or unreadable.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status holds STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a setCurrentPlaylist call during expansion
                // does not change the skeleton in use.
                Playlist skeleton = currentPlaylist;
                if (skeleton != null)
                {
                    final String playlistId = skeleton.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id with no string-array resource, and
                    // nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns autosave off, but a missing (null) filename passes
                    // this check and leads savePlaylist to report ERROR_SAVING.
                    final boolean autosave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel that came before this request started stops it here before any
                    // resources are read.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, skeleton.id);
                    }
                    else if (skeleton != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander gets the skeleton's id and name, and then its
                            // annotation, creator, image and info are copied from the skeleton.
                            this.playlistBuilder = new Playlist.PlaylistExpander(skeleton.id, skeleton.name);
                            if (this.playlistBuilder != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                this.playlistBuilder.annotation = skeleton.annotation;
                                this.playlistBuilder.creator = skeleton.creator;
                                this.playlistBuilder.image = skeleton.image;
                                this.playlistBuilder.info = skeleton.info;

                                // The four arrays are passed to expand in this order, and build
                                // yields the new playlist.
                                playlist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is reported here; the status check stops a second
                    // report when the branch above has already sent CANCELLED_EXPANDING.
                    if ((this.status != PlaylistStatus.CANCELLED_EXPANDING) && (this.playlistBuilder != null) && this.playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set and broadcast before any autosave, so receivers learn of
                        // the new playlist even if saving then fails.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                    
                        if (autosave)
                        {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // each with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // The expander ended without a playlist and without being cancelled, for
                        // example because getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    // No skeleton was present, so the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent is delivered, before it is queued, so a
        // cancel reaches work that is already running instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;

            if (this.playlistStore != null)
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistBuilder != null)
            {
                this.playlistBuilder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels the loader or expander again
            // if it is still pending or running.
            stopSelf();
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent, which does
        // nothing more for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
