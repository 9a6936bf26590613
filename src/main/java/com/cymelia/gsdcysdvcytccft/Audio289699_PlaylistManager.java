package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists
 * on a separate handler thread, broadcasting the results.
 */
public class Audio289699_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    private static final String PREF_NAME = "com.cymelia.gsdcysdvcytccft.Audio289699.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance. It is replaced only after a
     * successful load or expand, and other classes read it through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set only by ACTION_CANCEL in onStartCommand, and checked by the load and expand paths.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status, which is the value broadcastError reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor needs to call super("some-name")
     */
    public Audio289699_PlaylistManager() {
        // The name labels the worker thread that IntentService creates to run onHandleIntent.
        super("Audio289699_PlaylistManager");
    }

    /**
     * Get current playlist.
     * Returns null if none.
     *
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from a file in internal storage.
     *
     * @see #getCurrentPlaylist()
     *
     * @param filename File to load playlist from, in internal storage.
     * @param maxPlaylistAgeMillisecs Load the playlist only if it's not older than this many milliseconds;
     *  zero or less loads it regardless of its age.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        // Stays null when the file is stale, missing, unreadable, failed or cancelled. Callers
        // read the status to tell these apart.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // Read before loading, so the age is measured from when the request started. Example:
            // timestamp 1,000, now 86,402,000 and max 86,400,000 give an age of 86,401,000, so the
            // file is STALE.
            final long dateNow = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                final long fileAgeMillisecs = dateNow - playlistLoader.timestamp;
                // A negative age means the file's timestamp is later than now, and it is treated
                // as stale. Age is checked only when the maximum is above zero.
                if ((maxPlaylistAgeMillisecs > 0) && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxPlaylistAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file is turned into a playlist. A stale file is read but yields
                    // null.
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException ignored) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Status of current or last playlist tasks completed.
     *
     * @param contextWrapper interface to global Intent information.
     * @return Last playlist status from shared preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // The status is persisted so that callers with no running service instance can still query
        // it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Set current playlist for use by this and other classes
     *
     * @param playlist Current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to file in internal storage.
     * Broadcast notice that it's done if successful.
     *
     * @param playlist Playlist object.
     * @param filename File to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or no playlist ends here with ERROR_SAVING. A null filename is
        // then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            // SAVED is set only when save returns without an IOException. Any IOException falls
            // through to the error path below.
            setStatus(PlaylistStatus.SAVED);

            // Tell any Activity that the playlist has been saved.
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(broadcast);
            // Returning here keeps a successful save from reaching the error path after the try.
            return;

        } catch (final IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Store the latest operation status in the app's shared preferences.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        // The field is updated first, so broadcastError reports the new status even when
        // preferences are unavailable.
        status = aStatus;
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, aStatus.name());
                // commit blocks until the write finishes, which is acceptable because this runs on
                // the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that there was an error,
     * and the current status of the operation.
     * Optionally include filename and playlist ID.
     *
     * @param filename The filename that the operation was attempted on or to.
     * @param playlistId ID of the playlist the operation was attempted on or to.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Tell any Activity that there was an error.
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is always included so receivers can tell the failure kind. Filename and ID are
        // added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    /**
     * Return whether we are expanding a playlist.
     *
     * @param contextWrapper interface to global Intent information.
     * @return True if we're expanding a playlist, otherwise false.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether we are loading a playlist.
     * This also returns true if we are currently expanding a playlist.
     *
     * @param contextWrapper interface to global Intent information.
     * @return True if we're loading or expanding a playlist, otherwise false.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether we are saving a playlist.
     * This also returns true if we are currently expanding a playlist.
     *
     * @param contextWrapper interface to global Intent information.
     * @return True if we're saving or expanding a playlist, otherwise false.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            /* Saving is not interrupted, only loading. */
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day when the extra is absent. Passing zero or
                // less accepts a file of any age.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                // Checked after loading, so a playlist from a cancelled load is dropped and never
                // becomes current.
                if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) &&
                    !(playlistExpander != null && playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the current playlist and fails with ERROR_EXPANDING when
                // none is loaded.
                final Playlist playlist1 = currentPlaylist;
                if (playlist1 == null) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }

                String anId = playlist1.id;

                // Resource IDs of the string arrays the playlist is expanded with.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                } else if (playlist1 != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                        if (playlistExpander != null) {
                            // A missing resource-ID extra gives 0, which is not a resource ID, so
                            // getStringArray throws Resources.NotFoundException.
                            final String[] filesValues = resources.getStringArray(filesResId);
                            final String[] titlesValues = resources.getStringArray(titlesResId);
                            final String[] descriptionsValues = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeValues = resources.getStringArray(trackTypesResId);

                            // These fields are copied separately because the expander constructor
                            // takes only the ID and name.
                            playlistExpander.annotation = playlist1.annotation;
                            playlistExpander.creator = playlist1.creator;
                            playlistExpander.image = playlist1.image;
                            playlistExpander.info = playlist1.info;

                            expandedPlaylist = (playlistExpander.expand(filesValues, titlesValues, descriptionsValues, trackTypeValues)).build();
                        }
                    }
                }

                // Cancellation takes priority over a result: an expanded playlist from a cancelled
                // run is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, anId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers get the expanded playlist from
                        // getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING. A
                        // failed save sends an ERROR broadcast after the EXPANDED one.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, anId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no current playlist this ends with ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);

                // Broadcast done when the playlist gets saved.
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only reach it
            // after the queued intents finish.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // onDestroy also cancels a loader or expander that is still running or pending.
                stopSelf();
            }
        }
        // All intents, including cancel, are passed on and queued for onHandleIntent. There,
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
