/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a saved playlist file
 * and keeps it only if it is young enough. An expand intent rebuilds the current playlist from
 * four string-array resources and can save it afterwards. A save intent writes the current
 * playlist to a file. The accepted playlist lives in a static field shared by every instance, each
 * stage writes its status to a field and to private shared preferences that the static helpers
 * read, and results go out as broadcasts with the default category. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the flag field and the running loader or
 * expander.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289701_PlaylistManager extends IntentService {

    public Audio289701_PlaylistManager() {
        super("Audio289701_PlaylistManager");
    }

    /**
     * Static and volatile, so a playlist published on the worker thread is visible to callers of
     * getCurrentPlaylist on other threads, and it survives after this service instance is
     * destroyed.
     */
    private static volatile Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Names the preferences file holding the single "STATUS" key that setStatus writes and
     * readStatus reads.
     */
    private static final String status_preferences_name = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager";

    /**
     * Load takes a filename and an optional maximum age; the result goes out as
     * broadcast_playlist_loaded or broadcast_playlist_not_loaded, or broadcast_error for an empty
     * filename or a cancel.
     */
    public static final String action_load = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.action.LOAD";
    public static final String extra_filename = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    public static final String extra_max_age_millisecs = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String broadcast_playlist_loaded = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcast_playlist_not_loaded = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String extra_status = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    /**
     * Expand takes four resource ids of string arrays read as parallel lists, plus an optional
     * filename and save flag.
     */
    public static final String action_expand = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.action.EXPAND";
    public static final String extra_files_res_id = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_res_id = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_res_id = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_res_id = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String extra_save_after_expanding = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String broadcast_playlist_expanded = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String extra_playlist_id = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";

    public static final String action_save = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.action.SAVE";
    public static final String broadcast_playlist_saved = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String action_cancel = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.action.CANCEL";
    public static final String broadcast_error = "com.cymelia.gsdcysdvcytccft.Audio289701.PlaylistManager.broadcast.ERROR";

    /**
     * Sends the status field's current name, so receivers can tell which stage failed; the
     * filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(broadcast_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio289701_PlaylistManager.extra_status, status.name());
        if (null != filename) {
            intent.putExtra(Audio289701_PlaylistManager.extra_filename, filename);
        }
        if (null != playlist_id) {
            intent.putExtra(Audio289701_PlaylistManager.extra_playlist_id, playlist_id);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException for a
     * string that is not a constant name, and setStatus only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences status_prefs = context_wrapper.getSharedPreferences(status_preferences_name, MODE_PRIVATE);
        if (null != status_prefs) {
            if (status_prefs.contains("STATUS")) {
                String status_string = status_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_string);
            }
        }
        return status;
    }

    /**
     * These read the stored value rather than the field, so they work from any component and keep
     * reporting the last stage written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status = readStatus(context_wrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Mirrors the stored status for this instance; broadcasts and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is set first, then commit writes synchronously, so once this returns readStatus in
     * another component already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences status_prefs = getSharedPreferences(status_preferences_name, MODE_PRIVATE);
        if (null != status_prefs) {
            SharedPreferences.Editor editor = status_prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaced by each load, save or expand; volatile because onStartCommand and onDestroy run on
     * the main thread and must see the instance the worker thread just created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent, and nothing shown clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled = false;

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the intent carries no max-age extra.
        long max_age_millisecs = (long) (24 * 60 * 60 * 1000); // one day
        String filename = "";
        if (intent != null) {
            final String action = intent.getAction();
            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(extra_filename);
                max_age_millisecs = intent.getLongExtra(extra_max_age_millisecs, max_age_millisecs);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // A cancel can arrive while loadPlaylist runs, so the flag and both workers
                    // are checked afterwards; an expander left from an earlier expand on this
                    // instance counts as well.
                    if (cancelled ||  ((null != playlistLoader) && playlistLoader.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction(broadcast_playlist_loaded);
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist; the status stays FRESH
                                // as set by loadPlaylist.
                                currentPlaylist = playlist;
                                broadcast_intent.putExtra(extra_filename, filename);
                                sendBroadcast(broadcast_intent);
                            }
                        } else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                            // It is still LOADING if the loader was cancelled without an exception.
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(broadcast_playlist_not_loaded);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast_intent.putExtra(extra_status, status.name());
                            broadcast_intent.putExtra(extra_filename, filename);
                            sendBroadcast(broadcast_intent);
                        }
                    }
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever a load or an earlier expand last published.
                playlist = currentPlaylist;
                if (null != playlist) {
                    // Kept because playlist is replaced below, so error broadcasts can still name
                    // the original id.
                    String playlist_id = playlist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no array.
                    int files_res_id = intent.getIntExtra(extra_files_res_id, 0);
                    int titles_res_id = intent.getIntExtra(extra_titles_res_id, 0);
                    int descriptions_res_id = intent.getIntExtra(extra_descriptions_res_id, 0);
                    int track_types_res_id = intent.getIntExtra(extra_track_types_res_id, 0);
                    filename = intent.getStringExtra(extra_filename);
                    boolean save = false;
                    // A null filename passes this test and leaves save as requested; savePlaylist
                    // then reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        save = intent.getBooleanExtra(extra_save_after_expanding, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander starts from the current id and name and copies the
                            // remaining header fields, then expand combines the four arrays and
                            // build returns a new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != playlistExpander) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.image = playlist.image;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                playlist = playlistExpander.expand(files, titles, descriptions, track_types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    if (PlaylistStatus.CANCELLED_EXPANDING == status) {
                        // The cancel was already reported before expanding began.
                    } else if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                        // The expander was cancelled while running, so any partial result is
                        // dropped and reported as a cancel.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                    if (null != playlist) {
                        // EXPANDED is set before publishing; a following save overwrites it with
                        // SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(broadcast_playlist_expanded);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(extra_playlist_id, playlist.id);
                            sendBroadcast(broadcast_intent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                        }
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(extra_filename);
                savePlaylist(playlist, filename);
            } else if (action_cancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is young enough, leaving status
     * FRESH; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. Time is read
     * before loading so slow reads don't add to the age. With a max of 86,400,000 ms and a
     * timestamp 90,000,000 ms before now, the age exceeds the max, so the result is STALE. A
     * timestamp in the future gives a negative age, which is also STALE, and a max of 0 or less
     * skips the age test.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                long now_millisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((! playlistLoader.isCancelled()) && (! playlistLoader.hasFailed())) {
                    long playlist_age = now_millisecs - playlistLoader.timestamp;
                    if ((max_age_millisecs <= 0) || ((playlist_age >= 0) && (playlist_age <= max_age_millisecs))) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename; otherwise it wraps the playlist in a
     * loader that writes it and broadcasts the filename on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so a cancel arriving during the save marks this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(broadcast_playlist_saved);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(extra_filename, filename);
                    sendBroadcast(broadcast_intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_cancel.equals(action)) {
                this.cancelled = true;
                if (null != playlistLoader) {
                    // The loader is cancelled by setting its state directly, and the expander
                    // through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any worker that is still pending
                // or running.
                stopSelf();
            }
        }
        // super queues every intent, cancel included, and onHandleIntent then ignores the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish so a partly written file isn't cut off; a
        // loading one is marked cancelled.
        if (PlaylistStatus.SAVING != status) {
            if ((null != playlistLoader) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
