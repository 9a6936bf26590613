/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. Each outcome
 * is sent as a broadcast, and a status name is also written to private shared preferences so other
 * components can check progress through the static helpers. A successful load or expansion puts
 * the result in a static field, which ACTION_SAVE and callers read. Cancellation is handled in
 * onStartCommand on the main thread: it flags this instance and cancels the active loader or
 * expander while the worker is still busy with an earlier intent.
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

public class Audio289608_PlaylistManager extends IntentService {

    /**
     * Matched in onHandleIntent; ACTION_CANCEL is also checked earlier, in onStartCommand, so it
     * can act while other intents are still queued.
     */
    private static final String ACTION_LOAD = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.action.CANCEL";

    /**
     * Sent with CATEGORY_DEFAULT; the error broadcast carries EXTRA_STATUS plus EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID when those are known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from incoming intents and also put on outgoing broadcasts;
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only put on broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, the default max age for ACTION_LOAD when the extra is
     * absent.
     */
    private static final long DAYS_AS_MILLISECS = 86400000L;

    /**
     * Static so it outlives this service instance; volatile because the worker thread writes it
     * and other threads read it through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread; once true it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read when building broadcasts; setStatus keeps it and the
     * stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work the
     * worker thread started.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio289608_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio289608_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; the preferences name and "STATUS" key must
     * match setStatus. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as saving as well as loading, so during an expansion isSaving, isLoading
     * and isExpanding all return true.
     */
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus current = readStatus(cw);
        return current == PlaylistStatus.SAVING ||
                current == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus current = readStatus(cw);
        return current == PlaylistStatus.LOADING ||
                current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * ACTION_SAVE writes whatever playlist is held here.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader field holds the saving loader, so it is left alone; otherwise a
        // pending or running load is marked CANCELLED. A pending or running expander is cancelled
        // in every case.
        if(status != PlaylistStatus.SAVING &&
           loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Stored before the work starts so isLoading reports true for its whole length.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DAYS_AS_MILLISECS);
                if(filename!= null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load discards the result even if a playlist
                    // was read.
                    if(!cancelled && (loader == null || !loader.isCancelled())
                                  && (expander == null || !expander.isCancelled()))
                    {
                        if(pl != null) {
                            if(pl != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only when the file was loaded and
                                // fresh.
                                currentPlaylist = pl;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(localIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancellation.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // the file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if(pl != null) {
                    // Kept so the error broadcasts below can name the playlist.
                    final String plId = pl.id;
                    // Each id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    final int fileResResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titleResResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descResResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing filename leaves the flag as
                    // sent, and savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPl = null;
                    // A cancel that came before this point skips the expansion and leaves
                    // expandedPl null.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if(pl != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its other metadata before the resource arrays are added.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if(expander != null) {
                                final String[] files = res.getStringArray(fileResResId);
                                final String[] titles = res.getStringArray(titleResResId);
                                final String[] descriptions = res.getStringArray(descResResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResResId);
                                expander.annotation = pl.annotation;
                                expander.creator = pl.creator;
                                expander.image = pl.image;
                                expander.info = pl.info;
                                expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if(expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPl != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before listeners hear
                            // about it.
                            currentPlaylist = expandedPl;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            sendBroadcast(localIntent);
                        }
                        // Runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                        // first, then PLAYLIST_SAVED or an error.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPl, filename);
                        }
                    } else if(!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    // No playlist had been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only if its inputs are valid; otherwise it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh, and sets the status for each
     * outcome. For example, with the default max age of 86,400,000 and a timestamp two hours old,
     * the age is 7,200,000, which is within the limit, so the result is FRESH. A timestamp later
     * than now gives a negative age, so the result is STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive max age disables the staleness check
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * On success it returns early. A null playlist, a null or empty filename, or an IOException
     * all fall through to ERROR_SAVING. It replaces the loader field, so onDestroy and cancel see
     * the saving loader.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if(pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
                return;
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is on disk before this returns and readStatus
     * in another component sees it right away; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289608.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers set the status first.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        sendBroadcast(intent);
    }
}
