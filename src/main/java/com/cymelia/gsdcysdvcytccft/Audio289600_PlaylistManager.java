/*
 * Runs playlist load, expand and save jobs from queued intents on a background worker and reports
 * each outcome by broadcast. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND adds resource arrays to the playlist held in the
 * static currentPlaylist, and SAVE writes that playlist back out. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static helpers. A CANCEL intent is caught in onStartCommand, before the queue
 * reaches it, and flags the running loader or expander.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289600_PlaylistManager extends IntentService {
    /**
     * Shared by all instances: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it,
     * so an EXPAND that arrives while it is null reports ERROR_EXPANDING.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * In-memory copy of the last stored status. broadcastError and the NOT_LOADED broadcast read
     * its name, so it must be set before they run; it is volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status;

    /**
     * Hold the latest jobs so onStartCommand and onDestroy, on the main thread, can flag the one
     * the worker is running; savePlaylist also replaces the loader, so during a save it refers to
     * the save job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once a CANCEL intent sets this flag, nothing here resets it, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio289600_PlaylistManager() {
        // IntentService uses the name for its worker thread; UNKNOWN is held only in memory until
        // the first setStatus stores a value.
        super("Audio289600_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio289600_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so callers outside the service see the last
     * value any instance wrote, even after it has stopped; with no stored entry it returns
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored value is in place before any
                // broadcast that follows, and a receiver that calls getStatus sees the new state.
                editor.commit();
            }
        }
    }

    /**
     * This and the two helpers below read shared preferences on each call, so they reflect the
     * last status a job stored, not this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save job, so it is left alone and the write can
        // finish; otherwise a pending or running load is marked cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, one day; a value of 0 or
                // below turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, so a CANCEL that arrived during the load
                    // wins over any result it produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before sending, so a receiver that
                                // calls getCurrentPlaylist gets the new one; the status is already
                                // FRESH from loadPlaylist.
                                Audio289600_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The STATUS extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local so the whole job works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist != null) {
                    String existingPlaylistId = existingPlaylist.id;

                    int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // Saving is requested only when filename is not the empty string; a null
                    // filename still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Captured before expanding so the branches below can tell a cancel seen at
                    // the start, which is already reported, from one that arrives during the
                    // expand and shows up through expander.isCancelled.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    }
                    else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander starts from the existing id and name, and the
                                // existing playlist's annotation, creator, image and info are
                                // copied onto it before expanding.
                                expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.annotation = existingPlaylist.annotation;
                                    expander.creator = existingPlaylist.creator;
                                    expander.image = existingPlaylist.image;
                                    expander.info = existingPlaylist.info;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (cancelledBeforeExpanding) {
                        // Already reported as CANCELLED_EXPANDING above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is stored before the broadcast and the optional save, so a save
                        // that follows moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so receivers
                            // reading it get the expanded playlist whose id is sent.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);

                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
                else {
                    // No playlist was loaded or set, so there is nothing to expand and neither a
                    // filename nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }

            else if ("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent takes queued intents one at a time on the worker, so CANCEL is acted on
        // here to reach the job already running; it is still passed to super and queued, where
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel on any job that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeds and its saved timestamp is recent enough;
     * every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before loading, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default one-day limit, a playlist saved one hour ago gives an age
                    // of 3600000 and is accepted as FRESH; one saved two days ago gives 172800000
                    // and is STALE, and so is a timestamp later than now, whose age is negative.
                    long ageMillisecs = now - loader.timestamp;
                    // A non-positive maximum age accepts any saved playlist.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist and broadcasts PLAYLIST_SAVED on success;
     * a null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field; because status is SAVING at this point, onDestroy leaves
            // this job uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * STATUS is taken from the field, so callers set the status first; filename and id are added
     * only when non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289600.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

}
