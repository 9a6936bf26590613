/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and keeps it
 * only if it is fresh, EXPAND builds a larger playlist from the loaded one plus string-array
 * resources and can then save it, and SAVE writes the loaded playlist to a file. Each step writes
 * a status both to a field and to private SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers, and results go out as broadcasts. The current playlist
 * lives in a static field shared with callers. A CANCEL intent is acted on in onStartCommand on
 * the main thread, while onHandleIntent checks the cancel flags after each step.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289673_PlaylistManager extends IntentService {
    
    private static final String ACTION_LOAD =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT, so receivers filter on these action
     * strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_PLAYLIST_ID =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS =
            "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";
    
    /**
     * The status is stored under PREF_STATUS as the enum constant's name, and readStatus parses it
     * back with valueOf.
     */
    private static final String PREFS_FILE =
            "com.cymelia.gsdcysdvcytccft.Audio289673.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static so the playlist outlives a single service instance, and volatile so a value written
     * on the worker thread is seen by main-thread callers of getLoadedPlaylist.
     */
    private static volatile Playlist sLoadedPlaylist;
    
    /**
     * Mirrors the last status written by writeStatus and supplies the EXTRA_STATUS value of the
     * broadcasts.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * The expander, loader and cancel flag are volatile because onStartCommand and onDestroy touch
     * them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander mExpander;

    private volatile Playlist.PlaylistLoader mLoader;
    
    /**
     * Set only by a CANCEL intent in onStartCommand, and read after a load and before an expansion
     * starts.
     */
    private volatile boolean mCancelled;

    public Audio289673_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio289673_PlaylistManager");
    }
    
    static Playlist getLoadedPlaylist() {
        return sLoadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * EXPANDING counts as both loading and saving because an expansion may be followed by a save
     * of its result.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        sLoadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress; otherwise a loader that is pending
        // or running is marked cancelled by writing its state directly.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
            if (mLoader.isPending() || mLoader.isRunning()) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                mExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time, in arrival order, so only one action
        // runs at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see progress even
                // for a request that fails at once.
                writeStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // A cancel from any source wins over a loaded result; the error broadcast then
                    // carries the filename but no playlist id.
                    if (mCancelled
                            || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast is sent, so a
                            // receiver calling getLoadedPlaylist sees the new one.
                            sLoadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader was cancelled.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                
                // Expansion starts from whatever playlist is loaded now; with none loaded it ends
                // in ERROR_EXPANDING with a null id.
                Playlist orig = sLoadedPlaylist;
                Playlist expanded = null;
                String id = null;
                if (orig != null) {
                    id = orig.id;
                    // The four resource ids name string arrays that are read below and passed to
                    // expand in this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save follows the flag
                    // alone; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before expansion began skips the work entirely.
                    if (mCancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                    } else if (orig != null) {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(orig.id, orig.name);
                            if (mExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander gets the original's id and name through its
                                // constructor and its other metadata here, so the expanded
                                // playlist keeps them.
                                Playlist.PlaylistExpander expander = mExpander;
                                expander.annotation = orig.annotation;
                                expander.creator = orig.creator;
                                expander.image = orig.image;
                                expander.info = orig.info;
                                expanded = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after expand returns, so a cancel that arrives during the expansion
                    // is reported as CANCELLED_EXPANDING and its result is dropped.
                    if (mExpander != null && mExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the shared playlist is replaced before receivers
                            // are told its id.
                            sLoadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!mCancelled) {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at the moment this intent is handled.
                writeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(sLoadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns the playlist only when it is fresh and leaves the outcome in the status. For
     * example, with the default 24-hour limit, a file stamped 2 hours before now yields FRESH,
     * while one stamped 30 hours earlier yields STALE and null. A timestamp later than now gives a
     * negative age, which counts as stale unless maxAge is non-positive.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;
        long timestamp = 0L;

        // Stored in the field before loading starts, so a CANCEL handled on the main thread can
        // mark this loader cancelled mid-load.
        mLoader = new Playlist.PlaylistLoader();
        
        if (mLoader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count towards the age.
                timestamp = System.currentTimeMillis();
                mLoader.load(this, filename);
                
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    long age = timestamp - mLoader.timestamp;
                    
                    // A non-positive maxAge means the playlist never gets stale.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = mLoader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (!mLoader.isCancelled()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all leave saved false, which
     * ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing mLoader means a later cancel or onDestroy acts on this save loader rather
            // than on an earlier load loader.
            mLoader = new Playlist.PlaylistLoader(playlist);
            
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (!saved) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * mStatus is updated first so broadcasts built after this call carry the new value; commit
     * writes synchronously, so readStatus in another component sees the status at once.
     */
    private void writeStatus(PlaylistStatus status) {
        mStatus = status;
        
        SharedPreferences prefs = getSharedPreferences(
                PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Takes its status from mStatus, so every caller writes the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while earlier work is still running instead of waiting its turn. The cancel intent
     * is still passed on to super and later reaches onHandleIntent, where it does nothing.
     * stopSelf asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
