/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action choosing the job. Each job records its progress as a PlaylistStatus, both in
 * a field and in private shared preferences, so other components can query it through the static
 * helpers without binding. A playlist that loads or expands becomes the shared static
 * currentPlaylist, which later EXPAND and SAVE jobs read, so those need a prior successful LOAD or
 * EXPAND, or a setCurrentPlaylist call. Results go out as broadcasts: loaded, not loaded,
 * expanded, saved, or ERROR with the status name. A CANCEL intent is handled as it arrives rather
 * than in the queue, and flags the running loader and expander.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289627_PlaylistManager
extends IntentService {
    /**
     * Static so it outlives this service instance and can be read by static callers; volatile
     * because the worker thread writes it while other threads may read it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Loader for the job in progress, used for both loading and saving; kept in a field so
     * onDestroy and CANCEL can flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not reset in the shown code, so it stays set for the life of this
     * service instance.
     */
    private volatile boolean cancelled;
    private static final String PREFS_FILENAME = "com.cymelia.gsdcysdvcytccft.Audio289627" + '.' + "PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no status; otherwise maps the
     * stored name back to the enum, which round-trips the names setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences2 = sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, 0);
        if (sharedPreferences2 == null) return playlistStatus;
        if (!sharedPreferences.contains(PREFS_KEY_STATUS)) return playlistStatus;
        return PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, playlistStatus.name()));
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a readStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        this.status = status;
        SharedPreferences sharedPreferences2 = sharedPreferences = this.getSharedPreferences(PREFS_FILENAME, 0);
        if (sharedPreferences2 == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(PREFS_KEY_STATUS, status.name());
        editor.commit();
    }

    /**
     * True while a load or an expansion is in progress, judged only by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * SAVING and EXPANDING both count, since an EXPAND job may go on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    public Audio289627_PlaylistManager() {
        super("Audio289627_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is left alone so that an in-progress save is not marked cancelled;
     * otherwise a running or pending loader or expander is flagged as cancelled.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.store != null) {
            if (this.store.isRunning() || this.store.isPending()) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a job that is still
     * running on the worker; the CANCEL intent is still passed on and queued, and onHandleIntent
     * then ignores it because no branch matches.
     */
    public int onStartCommand(Intent intent, int n, int n2) {
        if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String string2 = intent.getAction();
        // LOAD reads the file name and a maximum age in milliseconds, which defaults to 86400000,
        // that is 24 hours.
        if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.LOAD".equals(string2)) {
            Playlist playlist;
            this.setStatus(PlaylistStatus.LOADING);
            String string3 = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            long l = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            // Null and empty names both fail before any loader is created.
            if (string3 == null) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(string3, null);
                return;
            }
            if ("".equals(string3)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(string3, null);
                return;
            }
            // loadPlaylist sets the status itself; the checks below replace it with
            // CANCELLED_LOADING when a cancel arrived during the load.
            playlist = this.loadPlaylist(string3, l);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(string3, null);
                return;
            }
            if (this.store != null && this.store.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(string3, null);
                return;
            }
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(string3, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so that receivers of PLAYLIST_LOADED find it
                // through getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", string3);
                this.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries STALE, NOT_FOUND or ERROR_LOADING. ERROR_LOADING also covers a loader
            // that reports failure without throwing.
            notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", string3);
            this.sendBroadcast(notLoadedIntent);
            return;
        }
        // EXPAND builds a new playlist from the current one plus four string-array resources whose
        // ids arrive as extras, passed in the order files, titles, descriptions, track types.
        if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.EXPAND".equals(string2)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if (source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is captured up front so that error broadcasts sent after expansion still name
            // the source playlist.
            String string4 = source.id;
            int n = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
            int n2 = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
            int n3 = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int n4 = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String string5 = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs both the flag and a non-empty name; a missing name
            // passes here and is rejected later by savePlaylist with ERROR_SAVING.
            boolean bl = "".equals(string5) ? false : intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, source.id);
                expanded = null;
                return;
            } else if (source != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(n);
                        String[] titles = resources.getStringArray(n2);
                        String[] descriptions = resources.getStringArray(n3);
                        String[] trackTypes = resources.getStringArray(n4);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // carry the source playlist's properties over to the expanded one
                        playlistExpander.annotation = source.annotation;
                        playlistExpander.creator = source.creator;
                        playlistExpander.image = source.image;
                        playlistExpander.info = source.info;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // Checked before the null test so that a cancel during expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, string4);
                return;
            }
            if (expanded == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, string4);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the shared playlist before broadcasting, so a save that follows writes
                // the expanded playlist.
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.sendBroadcast(expandedIntent);
            }
            // The save runs in the same job after PLAYLIST_EXPANDED has been sent, so the status
            // moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
            if (!bl) return;
            this.savePlaylist(expanded, string5);
            return;
        }
        // SAVE writes whatever currentPlaylist holds when the job runs, not when the intent was
        // sent.
        if ("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.action.SAVE".equals(string2)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    /**
     * The status is always included; FILENAME and PLAYLIST_ID are added only when non-null, so
     * load and save errors carry a file name while expand errors carry a playlist id.
     */
    private void broadcastError(String object, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
        if (object != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", (String)object);
        }
        if (string2 != null) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", string2);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Creates a new loader per call and keeps it in store so that CANCEL can reach it. On failure
     * it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader was
     * cancelled, it returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String object, long l) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                long l2 = System.currentTimeMillis();
                this.store.load(this, (String)object);
                if (!this.store.isCancelled()) {
                    if (this.store.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }
                    // Example: a start time of 1,000,000 and a file timestamp of 900,000 give an
                    // age of 100,000 ms, within the default 86,400,000; a timestamp of 1,100,000
                    // gives -100,000, which counts as stale.
                    l2 = l2 - this.store.timestamp;
                    // a positive max age rejects copies that are too old or dated in the future
                    if (l > 0) {
                        if (l2 < 0 || l2 > l) {
                            this.setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = this.store.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                // A missing file gets its own NOT_FOUND status, so receivers of the not-loaded
                // broadcast can tell it apart from a read error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by SAVE and by EXPAND when saving; a null playlist or a null or empty file name ends
     * as ERROR_SAVING with an ERROR broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String string2) {
        if (playlist == null || string2 == null || "".equals(string2)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(string2, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The wrapping loader replaces store, and onDestroy, which sees the SAVING status, leaves
        // it running.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null) return;
        try {
            this.store.save(this, string2);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", string2);
            this.sendBroadcast(savedIntent);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(string2, null);
            return;
        }
    }
}
