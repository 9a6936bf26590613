package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread. Progress
 * is kept in private shared preferences so other components can read it through the static
 * helpers. The loaded playlist lives in a static field shared by every instance in the process.
 */
public class Audio289590_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding only the STATUS key written by setStatus.
     */
    private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager";

    // The name of the intent action expected to load a playlist.
    private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.action.LOAD";

    // The name of the intent action expected to save a playlist.
    private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.action.SAVE";

    // The name of the intent action expected to cancel loading, expanding or saving a playlist.
    private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.action.CANCEL";

    // The name of the intent that expands the current playlist into a list of items.
    private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.action.EXPAND";

    // The name of the filename extra in an intent.
    private static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";

    // The name of the resource array extra in an intent, C{EXPAND} calls should include this. It represents 
    // the resource array used to load audio files.
    private static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";

    // The name of the resource array extra in an intent, C{EXPAND} calls should include this. It represents 
    // the resource array used to load titles.
    private static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";

    // The name of the resource array extra in an intent, C{EXPAND} calls should include this. It represents 
    // the resource array used to load descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // The name of the resource array extra in an intent, C{EXPAND} calls should include this. It represents 
    // the resource array used to load the track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The name of the intent extra used to represent the maximum age of a loaded playlist in milliseconds.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The name of the intent extra carrying the playlist id.
    private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";

    // The name of the intent extra used to represent the playlist status.
    private static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    // The key used to store the status of the current process.
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Boolean extra for EXPAND; when true the expanded playlist is also saved under
     * EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The name of the intent broadcast when the current playlist is loaded.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // The name of the intent broadcast when the current playlist is NOT loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // The name of the intent broadcast when the current playlist is saved.
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // The name of the intent broadcast when an error occurred while working with a playlist.
    private static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.broadcast.ERROR";

    // The name of the intent broadcast when the playlist is expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // The currently loaded playlist.
    private static volatile Playlist currentPlaylist = null;

    // Status of the current process.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A flag indicating that the current process is cancelled. 
    private volatile boolean cancelled = false;

    // The playlist loader used to load/save the playlist.
    private volatile Playlist.PlaylistLoader loader = null;

    // The playlist expander used to expand the current playlist.
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio289590_PlaylistManager() {
        super("Audio289590_PlaylistManager");
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        
        return playlistStatus == PlaylistStatus.LOADING || 
            (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        
        return playlistStatus == PlaylistStatus.SAVING || 
            (playlistStatus == PlaylistStatus.EXPANDING);        
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING; 
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Load the shared preferences.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 
            MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio289590_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Make sure to let any active playlist loaders stop processing.
        if (status != PlaylistStatus.SAVING) {
            // Loaders are not cancelled while saving, so a write in progress is not interrupted by
            // this flag.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || 
            expander.isRunning())) 
        {
            // The expander is cancelled whatever the status.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Retrieve the caller's requested actions.
        if (intent != null) {
            String action = intent.getAction();

            // Load a playlist.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Retrieve the file name and max age, if any.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A value of 0 or
                // less turns the staleness check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);

                // A missing or empty file name fails before any loader is created and reports
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist templatePlaylist = loadPlaylist(filename, maxAge);

                // Check if the process expanding or loading was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                    (expander != null && expander.isCancelled())) 
                {
                    // Cancellation is tested before the null result, so a cancelled read reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (templatePlaylist == null) {
                    // The status extra tells receivers why nothing loaded, such as STALE or
                    // NOT_FOUND as set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        Audio289590_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio289590_PlaylistManager.EXTRA_STATUS, 
                        status.name());
                    broadcastIntent.putExtra(Audio289590_PlaylistManager.EXTRA_FILENAME, 
                        filename);

                    sendBroadcast(broadcastIntent);
                } else {
                    // The shared playlist is replaced only on a successful load; failures keep the
                    // previous one.
                    currentPlaylist = templatePlaylist;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        Audio289590_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio289590_PlaylistManager.EXTRA_FILENAME, 
                        filename);

                    sendBroadcast(broadcastIntent);
                }

            // Save a playlist.
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or missing file name ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);

            // Expand the playlist into a list of items.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanded = false;

                // Retrieve the resources to expand with.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    // Captured before expansion because currentPlaylist is replaced by the
                    // expanded playlist below, so error broadcasts use the id the expansion
                    // started with.
                    String playlistId = currentPlaylist.id;

                    // Each resource id defaults to 0, which is not a valid resource;
                    // getStringArray then throws Resources.NotFoundException, so EXPAND callers
                    // must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save afterwards only when requested and the file name isn't empty.
                    if (!"".equals(filename)) {
                        saveAfterExpanded = 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Check if the user's requested the expansion process to stop.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
                                currentPlaylist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copied from the current playlist so the expanded one keeps its
                                // creator, info, annotation and image.
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;

                                playlist = expander.expand(files, titles, descriptions, 
                                    trackTypes).build();
                            }
                        }
                    }

                    // Check if the user stopped the expansion process.
                    if (expander != null && expander.isCancelled()) {
                        // Checked after building because onStartCommand may cancel the expander
                        // while addTracks runs; the built result is then discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Becomes the shared playlist before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded one.
                            currentPlaylist = playlist;

                            Intent intentSaved = new Intent();
                            intentSaved.setAction(
                                Audio289590_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

                            intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                            intentSaved.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(intentSaved);
                        }

                        if (saveAfterExpanded) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            // Cancelling is handled in onStartCommand.
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns null unless the read succeeds and is fresh enough; sets STALE, NOT_FOUND or
     * ERROR_LOADING for those cases and FRESH on success.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist tmp = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it during the read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return; a cancelled read gets its status from the caller.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is measured from just before the read. With maxAge 86,400,000 and a
                    // timestamp 25 hours old, age is 90,000,000, which is stale.
                    long age = now - loader.timestamp;

                    // Make sure the playlist isn't too stale, if maximum age was specified.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A timestamp in the future gives a negative age and also counts as stale.
                        setStatus(PlaylistStatus.STALE);
                        tmp = null;
                    } else {
                        tmp = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return tmp;
    }

    /**
     * Requires a non-null playlist and a non-empty file name; otherwise, or when writing throws
     * IOException, it ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the EXPAND path calls this directly after EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Write the given playlist.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    Audio289590_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio289590_PlaylistManager.EXTRA_FILENAME, 
                    filename);

                sendBroadcast(broadcastIntent);

                // Returning skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL must be handled here because onHandleIntent runs queued intents one by one, so a
        // cancel there would only run after the current job. These writes happen on the main
        // thread while the worker reads them, hence the volatile fields.
        if (intent != null && ACTION_CANCEL.equals(
            intent.getAction())) 
        {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued and reaches the empty CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds onDestroy and broadcastError; the preference feeds the static getters used
     * by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store the status information for the calling process.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the status first. The file
     * name and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio289590_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio289590_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Audio289590_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Audio289590_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

}
