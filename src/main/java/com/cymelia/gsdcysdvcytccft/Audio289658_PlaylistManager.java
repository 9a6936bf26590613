package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class runs in background and provides services for playlists
 * including loading, expanding, and saving.
 *
 */
public class Audio289658_PlaylistManager extends IntentService {

    /**
     * Request actions are private: clients start work only through intents built in this class.
     * ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.action.CANCEL";

    /**
     * Indicates any error encountered while loading, expanding, or saving a playlist
     */
    static final String ACTION_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.ERROR";
    /**
     * Indicates that the playlist was loaded fine
     */
    static final String ACTION_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Indicates that the playlist could not be loaded fine
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Indicates that the playlist was expanded fine
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Indicates that the playlist was saved fine
     */
    static final String ACTION_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    /**
     * Status is persisted here so the static readStatus and the is* checks can read it from any
     * component, even with no instance of this service at hand.
     */
    static final String SHARE_PREFS_MANAGER = "com.cymelia.gsdcysdvcytccft.Audio289658.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The current playlist
    private static volatile Playlist currentPlaylist = null;

    // The status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader and expander
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Cancelled?
    private volatile boolean cancelled;

    public Audio289658_PlaylistManager() {
        super("Audio289658_PlaylistManager");
    }

    /**
     * The current playlist is static, so it is shared by every service instance and outlives the
     * service itself.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
     * cancel or error. In that last case status is left as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Set up loader
        playlistLoader= new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the file is read, so the time spent reading is not
                // counted in the age.
                long currentMillis = System.currentTimeMillis();
                // Start reading from file
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // If max age is not specified or less than zero, accept playlist
                    // Otherwise, only accept playlist if difference between current
                    // time and saved time is in range [0, maxAgeMillis]
                    long age = currentMillis - playlistLoader.timestamp;
                    // Example: maxAgeMillis 86400000 (24h) with savedTime 25h ago gives age
                    // 90000000, so the playlist is STALE. A negative age means savedTime lies in
                    // the future and is also stale. A maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the current status of the {@code PlaylistManager}
     * @param context Application context
     * @return The status of the {@code PlaylistManager}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant, for example after a constant is renamed.
        SharedPreferences prefs = context.getSharedPreferences(SHARE_PREFS_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist or empty filename gives ERROR_SAVING and an error broadcast. Success
     * broadcasts PLAYLIST_SAVED and returns early. An IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && !(TextUtils.isEmpty(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // If we got here, there was an error with saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Changes the status of the {@code PlaylistManager}
     * @param aStatus The new status of the {@code PlaylistManager}
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The field is updated for this instance and the pref for readStatus. commit() writes
        // synchronously, so readers see the new status once this returns.
        status = aStatus;
        SharedPreferences prefs = this.getSharedPreferences(SHARE_PREFS_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String id) {
        // Build intent to send
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always added
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename must be added if specified
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        // ID must be added if specified
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        // Send broadcast
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);
        return (aStatus == PlaylistStatus.LOADING ||
                aStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expansion ends in savePlaylist when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);
        return (aStatus == PlaylistStatus.SAVING ||
                aStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so a write in progress is not interrupted. The
        // expander is cancelled regardless of status.
        if(status != PlaylistStatus.SAVING) { // Do not interfere with saving
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread. Cancel arrives through
        // onStartCommand on the main thread, which is why the shared fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String aFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 hours. Pass 0 or a negative value to accept a playlist
                // of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // 24x60x60x1000
                if (!(TextUtils.isEmpty(aFilename))) {
                    Playlist playlist = loadPlaylist(aFilename, maxAge);
                    // Cancellation is checked after loading, from the service flag, the loader,
                    // and any expander left from an earlier expand.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast, playlist was loaded
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, aFilename);
                                sendBroadcast(loadedIntent);

                            }
                        } else {
                            // Broadcast, playlist was not loaded
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn why from this extra: STALE, NOT_FOUND or
                            // ERROR_LOADING as set by loadPlaylist.
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, aFilename);
                            sendBroadcast(failedIntent);
                        }
                    } else {
                        // Broadcast status for cancel loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Send error status through broadcast intent
                        broadcastError(aFilename, null);
                    }
                } else {
                    // Filename not specified, illegal argument
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error loading status
                    broadcastError(aFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The static playlist is copied to a local so a concurrent setCurrentPlaylist
                // cannot change it mid-expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final Resources resources = this.getResources();
                Playlist aPlaylist = null;
                // Expand the current playlist
                Playlist currPlaylist = currentPlaylist;
                String playlistID = null;
                if (currPlaylist != null) {
                    playlistID = currPlaylist.id;
                    // ID of resource for file list
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // ID of resource for titles list
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // ID of resource for descriptions list
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // ID of resource for track types list
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Filename to save expanded playlist
                    final String aFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Should save playlist after expanded?
                    boolean willSave = !"".equals(aFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Was the service cancelled?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast playlist expansion error
                        broadcastError(null, currPlaylist.id);
                    } else if (currPlaylist != null && resources != null) { // Expand playlist
                        playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                        if (playlistExpander != null) {
                            // The resource ids default to 0 when the extras are absent, and
                            // getStringArray throws Resources.NotFoundException for such an id.
                            // All four extras must therefore be supplied.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.annotation = currPlaylist.annotation;
                            playlistExpander.creator = currPlaylist.creator;
                            playlistExpander.image = currPlaylist.image;
                            playlistExpander.info = currPlaylist.info;
                            // Initialize expander and expand playlist
                            aPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Check for result
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding was already broadcast above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast playlist expansion error
                        broadcastError(null, playlistID);
                    } else if (aPlaylist != null) {
                        // Playlist was expand successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        if (aPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only the id travels in the broadcast; receivers fetch the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = aPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Save expanded playlist if specified
                        if (willSave) {
                            // willSave is true for a null filename too; savePlaylist then reports
                            // ERROR_SAVING.
                            savePlaylist(aPlaylist, aFilename);
                        }
                    } else {
                        // Expansion error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast playlist expansion error
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No playlist available
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast playlist expansion error
                    broadcastError(null, null);
                }
            }else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the loader during this
                // save.
                setStatus(PlaylistStatus.SAVING);
                // Filename to save playlist
                final String aFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, aFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach a job
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set cancelled flag
                cancelled = true;
                // Cancel load if needed
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expand if needed
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop service after cancelled
                this.stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent; without it no action would run. A
        // cancel intent is still queued and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
