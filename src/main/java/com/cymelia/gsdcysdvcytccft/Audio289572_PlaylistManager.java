/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping a single Playlist for the process in a static field. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can read progress
 * through getStatus and the isLoading, isSaving and isExpanding checks. Results go out as
 * broadcasts carrying the filename, playlist ID or status as extras. A cancel request is handled
 * in onStartCommand, which sets a flag and cancels the current loader and expander that the worker
 * checks. onDestroy also cancels a running loader unless a save is in progress, and a running
 * expander.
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
 * <p>This class loads, expands and saves the playlist. If it loads the playlist, it broadcasts an
 * Intent with the <const>PlaylistManager.broadcast.PLAYLIST_LOADED</const> action,
 * otherwise it broadcasts <const>PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</const>. If it
 * saves the playlist, it broadcasts <const>PlaylistManager.broadcast.PLAYLIST_SAVED</const>,
 * and it broadcasts <const>PlaylistManager.broadcast.ERROR</const> if it encounters any
 * failures.</p>
 */
public class Audio289572_PlaylistManager extends IntentService {

    private static final String
            ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.action.CANCEL",

            BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager.broadcast.ERROR",

    // Intent extras.
    EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",

    SHARED_PREFERENCES_NAME = "com.cymelia.gsdcysdvcytccft.Audio289572.PlaylistManager";



    /**
     * Set to true only, by a cancel request on the main thread, and read by the worker; once set,
     * later load and expand requests in this instance count as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so cancelling reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // 1 playlist per process
    private static volatile Playlist playlist;

    public Audio289572_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio289572_PlaylistManager");
    }

    /**
     * @return the process-wide currently loaded playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns null unless the file loads and is young enough. If the loader is cancelled, the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Example: with maxAgeMillisecs of 24 hours, a file stamped 25 hours ago sets STALE and
        // returns null. A timestamp in the future is also stale, and a maxAgeMillisecs of 0 or
        // less turns the age check off.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = loadTimeMillisecs - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return the latest status of the process, initially UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // setStatus stores the enum's name, so valueOf maps it back to the same constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the process-wide playlist.
     * @param playlist
     */
    static void setPlaylist(Playlist playlist) {
        Audio289572_PlaylistManager.playlist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING with an error broadcast.
        boolean savePlaylistFailed = ((playlist == null) || (filename == null) || ("".equals(filename)));
        if (!savePlaylistFailed) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the broadcast happen only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio289572_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio289572_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    savePlaylistFailed = true;
                }
            }
        }

        if (savePlaylistFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this.
     */
    private void broadcastError(String extraFilename, String extraPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(Audio289572_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio289572_PlaylistManager.EXTRA_STATUS, status.name());
        if (extraFilename != null) {
            intent.putExtra(Audio289572_PlaylistManager.EXTRA_FILENAME, extraFilename);
        }
        if (extraPlaylistId != null) {
            intent.putExtra(Audio289572_PlaylistManager.EXTRA_PLAYLIST_ID, extraPlaylistId);
        }
        sendBroadcast(intent);
    }

    /**
     * @return true if the current status is EXPANDING, else false.
     */
    @SuppressWarnings("WeakerAccess")
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** @return true if the current status is LOADING or EXPANDING, else false. */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Both isLoading and isSaving return true during EXPANDING.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** @return true if the current status is SAVING or EXPANDING, else false. */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Leaves a running save alone so the file is not left half written.
        if ((status != PlaylistStatus.SAVING) // don't cancel unfinished saving
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Can be null if the service is restarted by the system.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Audio289572_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio289572_PlaylistManager.EXTRA_FILENAME);
            // The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
            long maxAgeMillisecs = intent.getLongExtra(Audio289572_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Counts as cancelled if the flag is set, the loader was cancelled, or the
                // expander field, which may be left from an earlier expand, is cancelled.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio289572_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getPlaylist get the
                            // new playlist.
                            Audio289572_PlaylistManager.playlist = playlist;
                            i.putExtra(Audio289572_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(Audio289572_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status can be STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                        // loader was cancelled.
                        i.putExtra(Audio289572_PlaylistManager.EXTRA_STATUS, status.name());
                        i.putExtra(Audio289572_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // The cancelled case ends with CANCELLED_LOADING and an error broadcast
                    // instead of a loaded or not-loaded broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (Audio289572_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist already held by the process; if there is none, the request ends
            // with ERROR_EXPANDING and an error broadcast with no filename or ID.
            Playlist playlist = Audio289572_PlaylistManager.playlist;
            if (playlist != null) {
                Playlist expandedPlaylist = null;
                String oldPlaylistId = playlist.id;
                // Each resource ID defaults to 0 when the extra is missing.
                int filesResId = intent.getIntExtra(Audio289572_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio289572_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio289572_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio289572_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(Audio289572_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(Audio289572_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                if (!cancelled) {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesResordIds = resources.getStringArray(filesResId);
                                String[] titlesResordIds = resources.getStringArray(titlesResId);
                                String[] descriptionsResordIds = resources.getStringArray(descriptionsResId);
                                String[] trackTypesResordIds = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the old playlist because the expander
                                // starts with only its ID and name.
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.info = playlist.info;
                                expandedPlaylist = expander.expand(filesResordIds, titlesResordIds, descriptionsResordIds, trackTypesResordIds).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }

                // Cancellation during expansion takes priority over a built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(Audio289572_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the process-wide one before receivers are
                        // told.
                        Audio289572_PlaylistManager.playlist = expandedPlaylist;
                        i.putExtra(Audio289572_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so receivers may hear of the
                        // expansion before the save finishes or fails.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }


        } else if (Audio289572_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Audio289572_PlaylistManager.EXTRA_FILENAME);
            // Saves the process-wide playlist; if none is loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (Audio289572_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request.
        if ((intent != null) && (Audio289572_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service regardless of pending start requests.
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, where a cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
