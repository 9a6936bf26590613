package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio289631_PlaylistManager extends IntentService {

    // Actions we can send to the service
    public static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.action.SAVE";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.Audio289631.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    // Extras for sending info to the service
    public static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_ITEM_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras for sending info from the service
    public static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    /**
     * Mirrors the value last stored by writeStatus(). The static is/readStatus helpers read the
     * stored copy instead, so they work without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance in the process. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist().
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Set only in onStartCommand() on the main thread and read on the worker thread, so it must be
     * volatile. Nothing here clears it again.
     */
    private volatile boolean cancelled;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio289631_PlaylistManager() {
        super("Audio289631_PlaylistManager");
    }

    /**
     * Static method to get the current playlist
     *
     * @return the current playlist, or null if there is no current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Private helper method to handle the loading of playlists
     *
     * @param filename The filename of the playlist to be loaded
     * @param max_age  The maximum age of the file in milliseconds
     * @return The loaded playlist, or null of there was an error
     */
    private Playlist loadPlaylist(String filename, long max_age) {

        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Try to open the playlist file
                long file_lastmod = System.currentTimeMillis();
                loader.load(this, filename);
                // Make sure we did not encounter an unrecoverable error
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure the file is fresh
                    long file_age = file_lastmod - loader.timestamp;
                    // A max_age of 0 or less turns the freshness check off. Example: with the
                    // default 86,400,000 ms, a file modified 25 hours ago is 90,000,000 ms old and
                    // is STALE. A negative age, meaning a modification time in the future, is also
                    // STALE.
                    if (max_age > 0 && (file_age < 0 || file_age > max_age)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        // Try to parse the file
                        playlist = loader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf() throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Get the shared preferences
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            String status_str = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status_str);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Check we have something to save
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Yes, try to save it
            writeStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {

                try {
                    loader.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }

        if (ok) {
            writeStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist was saved so any client can inform the user
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Put the playlist file name
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
            // Send the broadcast
            sendBroadcast(notificationIntent);
        } else {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus() from any thread sees the
     * new value.
     */
    private void writeStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers write the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlist_id) {

        final Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the status
        notificationIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            notificationIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null) {
            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        // Send the broadcast
        sendBroadcast(notificationIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Make sure any loading or expanding is stopped. We should not
        // interrupt a save though.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Update the status
                writeStatus(PlaylistStatus.LOADING);

                // Get the filename and maximum age from the intent object
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60 * 60 * 1000);

                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {

                        // The status will have been set by loadPlaylist()
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put the status
                        notificationIntent.putExtra(EXTRA_STATUS, status.name());

                        // Put the playlist file name
                        notificationIntent.putExtra(EXTRA_FILENAME, filename);
                        // Send the broadcast
                        sendBroadcast(notificationIntent);
                    } else {

                        // Broadcast the name of the playlist file that was successfully loaded
                        // so any client can take care of it as wanted.
                        if (playlist != null) {
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the ID of the playlist we managed to load
                            currentPlaylist = playlist;
                            // Put the playlist file name
                            notificationIntent.putExtra(EXTRA_FILENAME, filename);
                            // Send the braodcast
                            sendBroadcast(notificationIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Update the status
                writeStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                final Playlist playlist = currentPlaylist;


                // Get the resource IDs from the intent object
                Playlist new_playlist = null;
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    // All four resource IDs default to 0. 0 is never a valid resource ID, and
                    // getStringArray() throws Resources.NotFoundException for it, so callers must
                    // supply every ID.
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int item_types_res_id = intent.getIntExtra(EXTRA_ITEM_TYPES_RES_ID, 0);
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. The save then fails in savePlaylist() with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Load the resource arrays into memory
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] titles =
                                        resources.getStringArray(titles_res_id);
                                final String[] descriptions =
                                        resources.getStringArray(descriptions_res_id);
                                final String[] item_types =
                                        resources.getStringArray(item_types_res_id);
                                final String[] items =
                                        resources.getStringArray(files_res_id);

                                // Copy the current attributes from the Playlist to the PlaylistExpander
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.info = playlist.info;

                                new_playlist = expander.expand(items, titles, descriptions, item_types).build();
                            }
                        }
                    }

                    // Cancellation wins over a null result, as with loading.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (new_playlist == null) {

                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    } else {

                        // Update the status
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (new_playlist != null) {
                            // Broadcast that the playlist was expanded so any client can inform
                            // the user
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the ID of the new expanded playlist
                            currentPlaylist = new_playlist;

                            // Put the playlist id
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                            // Send the broadcast
                            sendBroadcast(notificationIntent);
                        }

                        // The save runs after EXPANDED has been broadcast, so the status moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(new_playlist, filename);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Update the status
                writeStatus(PlaylistStatus.SAVING);

                // Get the filename from the intent object
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing in this method. The cancellation is handled in onStartCommand()
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Make sure onDestroy() is called
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later ignored by onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
