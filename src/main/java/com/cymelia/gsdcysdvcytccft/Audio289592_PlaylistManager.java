/*
 * Runs playlist work for the app as an IntentService: LOAD reads a playlist file, EXPAND builds a
 * fuller playlist from the loaded one plus string-array resources, and SAVE writes the current
 * playlist to a file. LOAD, EXPAND and SAVE run one at a time on the worker thread in
 * onHandleIntent. CANCEL is acted on earlier, in onStartCommand, by flagging and cancelling the
 * running loader or expander. The shared static currentPlaylist links the steps: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a prior successful
 * LOAD or a call to setCurrentPlaylist. Each step stores its status in shared preferences, which
 * the static helpers can read from any context, and reports results as broadcasts in the default
 * category.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289592_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is also matched in onStartCommand so it
     * can take effect before queued work reaches it.
     */
    private static final String ACTION_LOAD =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result broadcasts; ERROR always carries EXTRA_STATUS and, when known, the filename or
     * playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.ERROR";

    /**
     * The persisted status lives here so readStatus works without a service instance; the status
     * field only mirrors what this instance last wrote.
     */
    private static final String PREFERENCES_NAME =
            "com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * This is shared by all instances and is volatile. LOAD and EXPAND replace it, and EXPAND
     * and SAVE read it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError sends this value, so updateStatus must run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are kept in fields so onStartCommand and onDestroy can cancel
     * whichever is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Loads the playlist with the given parameters.
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = startTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the shared preferences, so they reflect the last status written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it marks SAVING, saves through a loader wrapping the playlist, then
     * marks SAVED and broadcasts the filename. An IOException becomes ERROR_SAVING. Because status
     * is SAVING during the write, onDestroy leaves this loader's state alone.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so a following broadcastError reports this status. commit writes
     * synchronously, so readStatus callers see the new value before any broadcast that follows.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    public Audio289592_PlaylistManager() {
        super("Audio289592_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                // LOADING is stored before the filename check so status queries see the request at
                // once.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, that is 24 hours.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled LOAD reports
                    // CANCELLED_LOADING and leaves currentPlaylist unchanged even if a playlist
                    // was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, before the broadcast,
                            // so receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // A local copy keeps the input fixed even if setCurrentPlaylist is called during
                // expansion.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                updateStatus(PlaylistStatus.EXPANDING);

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when missing and is passed straight to
                    // getStringArray, so callers must supply all four ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If cancelled before starting, nothing is built; the checks below then send
                    // nothing more, because cancelled is still true.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlistToExpand.id,
                                                playlistToExpand.name);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The source playlist's metadata is copied to the expander
                                    // before expand so the built playlist keeps it.
                                    playlistExpander.annotation = playlistToExpand.annotation;
                                    playlistExpander.creator = playlistToExpand.creator;
                                    playlistExpander.image = playlistToExpand.image;
                                    playlistExpander.info = playlistToExpand.info;
                                    expandedPlaylist = playlistExpander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander wins over any result, so a partly built playlist is
                    // never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast and overwrites the stored
                        // status with SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, EXPAND fails with no playlist id in the error
                    // broadcast.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist validates its inputs, which then replaces
                // it with SAVED or ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { // Cancellation happens in onStartCommand
            }
        }
    }
}
