/*
 * Runs playlist jobs in the background: loading a playlist from a file, expanding it with
 * string-array resources, and saving it to a file. IntentService handles one intent at a time on
 * its worker thread. Each step stores a PlaylistStatus in the volatile field and also in private
 * SharedPreferences under "STATUS", so the static readers can query progress from other
 * components. Results go out as broadcasts. The static loadedPlaylist holds the last loaded or
 * expanded playlist, and EXPAND and SAVE act on it, so it must be set by a LOAD or by
 * setLoadedPlaylist first. CANCEL is acted on in onStartCommand on the main thread, while a job
 * may still be running.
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

public class Audio289697_PlaylistManager extends IntentService {

    /**
     * Last status passed to storeStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it. Broadcasts send it as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent on the main thread and read by the worker thread. Nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the most recent load or save, kept so that onStartCommand and onDestroy can mark
     * it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the most recent EXPAND, kept so that it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance. It is replaced after a successful load or
     * expand, or by setLoadedPlaylist.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    public Audio289697_PlaylistManager() {
        super("Audio289697_PlaylistManager");
    }


    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough. In every other case it returns null, and the status it stored explains why. A
     * maxAgeMillis of zero or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Captured before load runs, so age is measured from when loading started.
            long now = System.currentTimeMillis();

            // A finished loader leaves status untouched here, and the caller handles it as a
            // cancel; a failed one sets ERROR_LOADING.
            loader.load(Audio289697_PlaylistManager.this, filename);
            if (loader.isCancelled()) {
                // Nothing to do
            } else if (loader.hasFailed()) {
                storeStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Example: with the default maxAgeMillis of 86,400,000 and a file stamped 25 hours
                // earlier, age is 90,000,000, which is larger, so the result is STALE. A timestamp
                // in the future gives a negative age and also counts as STALE.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    storeStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.toPlaylist(Audio289697_PlaylistManager.this);
                    storeStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            storeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * @return Returns the last status of the PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet. valueOf needs the stored string
        // to match a constant name, and storeStatus writes name(), so the two stay in step.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPreference = context.getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (statusPreference != null && statusPreference.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    statusPreference.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @param playlist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * There are three outcomes: success, which returns early after the SAVED broadcast; a null
     * playlist or a null or empty filename; and an IOException. The last two both fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            storeStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(Audio289697_PlaylistManager.this, filename);
                storeStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        storeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the value to both the field and the preferences. commit is synchronous, so readStatus
     * sees the new value once this returns.
     */
    private void storeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusPreference = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (statusPreference != null) {
            SharedPreferences.Editor statusEditor = statusPreference.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers store the error status before calling
     * this.
     */
    private void broadcastError(String filename, String baseId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (baseId != null) {
            errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", baseId);
        }
        sendBroadcast(errorIntent);
    }


    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, which survives service restarts, so it reports the last
        // stored status rather than proving a job is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts here. An EXPAND with SAVE_AFTER_EXPANDING set goes on to call
        // savePlaylist.
        saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return saving;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone. A loader still loading is marked CANCELLED, and a
        // running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread. An intent with no action or an
        // unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.LOAD".equals(action)) {
                storeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default is 24 hours when the caller gives no maximum age.
                long maxAgeMillis     = intent.getLongExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000 // 24 hours in milliseconds
                );

                if (filename == null || "".equals(filename)) {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over any result. It can come from the CANCEL flag or
                // from a loader or expander that was marked cancelled.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    storeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The STATUS extra carries whatever loadPlaylist stored, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS",
                            status.name());
                    notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(notLoadedIntent);
                }
                else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast goes out, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;

                        loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.EXPAND".equals(action)) {
                storeStatus(PlaylistStatus.EXPANDING);

                // Expand the last loaded playlist
                Playlist loaded = loadedPlaylist;
                if (loaded == null) {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Taken from the source playlist and used as the PLAYLIST_ID extra in every error
                // broadcast below.
                String baseId = loaded.id;
                // Each resource id defaults to 0 when its extra is missing. All four are passed to
                // getStringArray, so callers supply every one.
                int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String savingFilename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // Saving is only considered when the filename is not empty. A null filename passes
                // this check, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(savingFilename)) {
                    save = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist playlist = null;

                // A CANCEL that arrives before expansion starts skips the expander entirely.
                if (cancelled) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                        if (expander != null) {
                            final String[] fileUrls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] typeNames = res.getStringArray(typesResId);

                            // Copies the loaded playlist's metadata so the expanded playlist keeps
                            // it.
                            expander.annotation = loaded.annotation;
                            expander.source = loaded.source;
                            expander.creator = loaded.creator;
                            expander.image = loaded.image;

                            playlist = expander.expand(fileUrls, titles, descriptions, typeNames).build();
                        }
                    }
                }

                // A cancel received during expansion wins even if expand returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseId);
                }
                else if (playlist == null) {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
                else {
                    storeStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;

                        expandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                    }

                    if (!save) {
                        // no-op
                    }
                    else {
                        // savePlaylist stores SAVING and then SAVED or ERROR_SAVING, so the
                        // persisted status no longer reads EXPANDED after this call.
                        savePlaylist(playlist, savingFilename);
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist stores SAVING again when its arguments are valid. If loadedPlaylist
                // is null or the filename is null or empty, it ends in ERROR_SAVING.
                storeStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.CANCEL".equals(action)) {
                // no-op
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels the loader or expander again if
                // either is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
