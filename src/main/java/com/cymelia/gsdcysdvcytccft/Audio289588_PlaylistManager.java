/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and rejects
 * it if too old, EXPAND builds a new playlist from the current one plus four string-array
 * resources (and can save it after), and SAVE writes the current playlist to a file. The latest
 * playlist lives in a static field that the package-level accessors share. Each step writes a
 * status to memory and to SharedPreferences, so the static helpers can query it without the
 * service. Results go out as broadcasts. CANCEL is acted on in onStartCommand before the queue
 * reaches it: it flags the instance, cancels the loader and expander, and stops the service.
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

public class Audio289588_PlaylistManager extends IntentService {

    /**
     * Static so every instance and the package accessors see one playlist. Only a fresh LOAD, a
     * successful EXPAND or setCurrentPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * The in-memory copy of the last value passed to setStatus. It is read by broadcastError, the
     * not-loaded broadcast, the EXPAND error branch and onDestroy, which runs on the main thread,
     * so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader used by the latest load or save, so that CANCEL and onDestroy can mark it
     * cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by CANCEL and never cleared here. Once set, a later LOAD on this instance reports
     * CANCELLED_LOADING and a later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio289588_PlaylistManager() {
        // The string passed to the superclass names the IntentService worker thread.
        super("Audio289588_PlaylistManager");
    }

    /*package*/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the saved playlist is stale, missing or unreadable, or when the loader
     * reports finished or failed. A cancelled loader leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        store = new Playlist.PlaylistLoader();

        if (store != null) {

            try {
                // The time is taken before the read, so age is measured from the start of the
                // load.
                long before = System.currentTimeMillis();
                store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {
                    // everything went smoothly in store.load, but did we get a playlist?

                    long age = before - store.timestamp;
                    // With the default maxAge of 86,400,000 ms, a playlist saved 25 h earlier
                    // gives age 90,000,000, which is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE. A maxAge of 0 or less skips the check
                    // entirely.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // not young enough to be usable - stale and unusable
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // a saved playlist was loaded
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // not an error, just means we haven't got a saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Only IOExceptions other than FileNotFoundException reach here, because the
                // earlier catch takes that subclass first.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /*package*/
    static PlaylistStatus getStoredStatus(ContextWrapper context) {

        // Reads the status that setStatus persisted, so it reflects the last state written even
        // after the service has gone. It is UNKNOWN when the key is absent, and Enum.valueOf
        // throws IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /*package*/
    static void setCurrentPlaylist(Playlist playlist) {

        // Replaces the playlist that the next EXPAND or SAVE will use.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist or filename gets ERROR_SAVING and an error broadcast. A null filename
        // simply leaves out the FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that isSavingOrExpanding reports true during it, and
        // so that onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces any earlier store.
        store = new Playlist.PlaylistLoader(playlist);

        if (store != null) {

            try {
                store.save(this, filename);
                // PLAYLIST_SAVED is sent only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    private void setStatus(PlaylistStatus status) {

        // commit writes synchronously, so the static getStoredStatus sees the new value as soon as
        // this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so every caller sets the error status before
        // calling here.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /*package*/
    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, this reads the persisted status rather than a live instance.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A load in progress is cancelled by setting its state directly. Saves are left running so
        // a write is not cut short when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                store != null &&
                (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is written first so that isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // Defaults to 24 h = 86,400,000 ms. A value of 0 or less disables the age check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation overrides whatever status loadPlaylist set. The builder is
                    // checked too, so a builder cancelled during an earlier EXPAND on this
                    // instance also makes this LOAD report cancelled.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on this fresh, uncancelled
                                // path, and the status stays FRESH.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, or ERROR_LOADING,
                            // which tells receivers why no playlist came back.
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // change it mid-expansion.
                Playlist expandingPlaylist = currentPlaylist;
                String playlistId = null;

                if (expandingPlaylist != null) {
                    playlistId = expandingPlaylist.id;
                    // An absent extra gives 0, which names no resource, so getStringArray below
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // Needs the flag plus a filename that is not empty. A null filename still
                    // passes this test and is then rejected in savePlaylist with ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    } else if (expandingPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // A new expander for each request is stored in the field so that
                            // CANCEL and onDestroy can reach it. It starts from the id and name,
                            // and the lines below copy the other fields.
                            builder = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);

                            if (builder != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.annotation = expandingPlaylist.annotation;
                                builder.creator = expandingPlaylist.creator;
                                builder.image = expandingPlaylist.image;
                                builder.info = expandingPlaylist.info;
                                // The four arrays are passed to expand as separate arguments, and
                                // build produces the new playlist.
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives mid-build wins over a
                    // built playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is broadcast first. An optional save then moves the status on
                        // to SAVING and SAVED, or to ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again and does the null and empty checks on the
                // playlist and filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, before the worker
            // queue reaches it, so CANCEL can interrupt running work. The intent is still passed
            // to super and queued, and onHandleIntent then ignores it.
            if ("com.cymelia.gsdcysdvcytccft.Audio289588.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (store != null) {
                    // Marks the loader cancelled by writing its state field, just as onDestroy
                    // does.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Asks the service to stop, and onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
