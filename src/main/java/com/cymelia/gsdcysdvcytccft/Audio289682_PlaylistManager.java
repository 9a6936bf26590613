/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome with a broadcast. The working playlist lives in the static
 * mCurrentPlaylist, so it outlives each service instance; expand and save act on whatever an
 * earlier load or setCurrentPlaylist left there. Every stage change goes through updateStatus,
 * which persists it so readStatus and the is... helpers can query it from any component. A cancel
 * request arrives in onStartCommand on the main thread, sets flags on the running loader or
 * expander, and the worker checks those flags once the step returns.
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
 * IntentService that loads, expands and saves the current playlist. The
 * current playlist is kept in a static variable.
 * <p>
 * The status of playlist-related operations is persisted in a
 * SharedPreferences preference so that all clients can read it through
 * readStatus.
 * </p>
 */
public class Audio289682_PlaylistManager extends IntentService {
    /**
     * TAG is also the SharedPreferences file name and the prefix of every action and broadcast
     * string, so changing it loses the stored status and changes the strings that receivers must
     * match.
     */
    private static final String TAG = "com.cymelia.gsdcysdvcytccft.Audio289682.PlaylistManager";
    /**
     * Extra keys use this prefix rather than TAG, so they differ from the action strings.
     */
    private static final String EXTRA_PREFIX = "com.cymelia.gsdcysdvcytccft.PlaylistManager";

    private static final String PLAYLIST_MANAGER_PREFS_NAME = TAG;
    private static final String STATUS_PREF = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = TAG + ".action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = TAG + ".action.SAVE";
    private static final String ACTION_EXPAND_LOADED_PLAYLIST = TAG + ".action.EXPAND";
    private static final String ACTION_CANCEL_BKG_TASK = TAG + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String BKG_ERROR_ACTION = TAG + ".broadcast.ERROR";
    private static final String BKG_PLAYLIST_LOADED_ACTION = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String BKG_PLAYLIST_SAVED_ACTION = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String BKG_PLAYLIST_NOT_LOADED_ACTION = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BKG_PLAYLIST_EXPANDED_ACTION = TAG + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Mirrors the persisted status so that broadcasts can attach it. It is volatile because the
     * worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives after the service stops itself once its queue is empty.
     */
    private static volatile Playlist mCurrentPlaylist;
    /**
     * Set only by a cancel request and never reset within an instance. Later load and expand
     * intents in the same instance therefore end as cancelled, but save does not check it.
     */
    private volatile boolean mCancelled;
    /**
     * Kept in fields so the main-thread cancel path can reach the step now running. The loader
     * field is also reused by savePlaylist.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    public Audio289682_PlaylistManager() {
        super("Audio289682_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    } /* getCurrentPlaylist() */

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    } /* setCurrentPlaylist() */

    /**
     * Returns UNKNOWN when nothing has been stored. Otherwise valueOf turns the stored name,
     * written only by updateStatus, back into the constant; for example, "EXPANDING" gives
     * EXPANDING.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    } /* readStatus() */

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other helpers, this reads the last persisted stage, which stays in place until the
     * next updateStatus call, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    } /* onCreate() */

    @Override
    public void onDestroy() {
        // Cancel loading or expanding that is still going on.
        if ((mStatus != PlaylistStatus.SAVING) && (mPlaylistLoader != null)) {
            if ((mPlaylistLoader.isPending())
                    || (mPlaylistLoader.isRunning()))
            {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((mPlaylistExpander != null)
                && ((mPlaylistExpander.isPending())
                    || (mPlaylistExpander.isRunning())))
        {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    } /* onDestroy() */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load the playlist from the given file, unless it is older
                // than the given max age.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns. Any of the three flags discards a loaded
                    // playlist and reports CANCELLED_LOADING, with the filename, through the error
                    // broadcast.
                    if ((mCancelled)
                            || ((mPlaylistLoader != null) && (mPlaylistLoader.isCancelled()))
                            || ((mPlaylistExpander != null) && (mPlaylistExpander.isCancelled())))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Update the current playlist and broadcast that it has been loaded.
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BKG_PLAYLIST_LOADED_ACTION);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on this success path.
                            // loadPlaylist has already moved the status from LOADING to FRESH.
                            mCurrentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    } else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BKG_PLAYLIST_NOT_LOADED_ACTION);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcastIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_LOADED_PLAYLIST.equals(action)) {
                // Use the given info to expand the current loaded playlist.
                updateStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expanding.
                Playlist playlist = mCurrentPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;

                    // Each id defaults to 0 when the extra is absent. getStringArray then throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                    // True when the flag is set and the filename is not empty. A missing filename
                    // still passes this test, and savePlaylist then answers it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(saveToFile)))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] files;
                    String[] titles;
                    String[] descrptns;
                    String[] trackTypes;
                    Playlist expandedPlaylist = null;

                    // A cancel received earlier in this instance stops the expansion before it
                    // starts. Setting playlist to null makes every later branch skip.
                    if (mCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        // Expand the playlist.
                        Resources resources = getResources();
                        if (resources != null) {
                            mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (mPlaylistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descrptns = resources.getStringArray(descrsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The loaded playlist's metadata is copied onto the expander
                                // before expand takes the four arrays, and build produces a new
                                // Playlist.
                                Playlist.PlaylistExpander expander = mPlaylistExpander;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.info = playlist.info;
                                expandedPlaylist = expander.expand(files,
                                        titles, descrptns, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that the main thread issued while expand was running, and
                    // reports it with the id captured before expanding.
                    if ((playlist != null) && (mPlaylistExpander != null)
                            && (mPlaylistExpander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that we have expanded the playlist.
                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BKG_PLAYLIST_EXPANDED_ACTION);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the expanded playlist.
                            mCurrentPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bcastIntent);
                        }

                        // Save the playlist, if requested.
                        if (saveAfterExpanding) {
                            // The save starts only after the EXPANDED broadcast, so the status
                            // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveToFile);
                        }
                    } else if (playlist != null) {
                        // The expander produced no playlist and was not cancelled.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist was loaded, so the error broadcast carries neither a filename
                    // nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save the current playlist to the given file.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. A null playlist or a null or empty filename ends as
                // ERROR_SAVING.
                savePlaylist(mCurrentPlaylist, filename);
            } else if (ACTION_CANCEL_BKG_TASK.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    } /* onHandleIntent() */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect even while the worker is busy in
        // onHandleIntent. The cancel intent is still passed to super and queued, where
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_BKG_TASK.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null)
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (mPlaylistExpander != null)
                    mPlaylistExpander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    } /* onStartCommand() */

    /**
     * Returns a playlist only when the load succeeds and the playlist is fresh; otherwise it
     * returns null and leaves the reason in mStatus. After a cancelled load the status is not
     * touched and stays LOADING until the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillisecs = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    // If we successfully loaded the playlist from the file,
                    // check to see if the max age expiry is exceeded.
                    long playlistSavedMillisecs = mPlaylistLoader.timestamp;
                    long playlistAgeMillisecs = currentTimeMillisecs - playlistSavedMillisecs;
                    // A maxAge of zero or less turns the check off. A timestamp in the future,
                    // which gives a negative age, counts as stale. Example: maxAge 86,400,000 and
                    // a save 90,000,000 ms ago give an age above the limit, so the status is STALE
                    // and the method returns null.
                    if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!mPlaylistLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be handled as a general error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } /* loadPlaylist() */

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * it. A receiver that calls readStatus therefore sees it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        mStatus = newStatus;
        // Persist the status in the corresponding SharedPreference.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    } /* updateStatus() */

    /**
     * Attaches mStatus as it stands, so callers set the failing status with updateStatus before
     * calling this.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BKG_ERROR_ACTION);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        sendBroadcast(bcastIntent);
    } /* broadcastError() */

    /**
     * The success path returns early. Every other outcome, including a rejected argument or an
     * IOException, falls through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!("".equals(filename))))
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved. While the status is SAVING,
            // onDestroy leaves it uncancelled.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }
            try {
                mPlaylistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BKG_PLAYLIST_SAVED_ACTION);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcastIntent);
                return;
            } catch (IOException e) {
                // After the trace is printed, control drops through to the failure status below.
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } /* savePlaylist() */

} /* Audio289682_PlaylistManager class */
