/*
 * Runs playlist jobs on a background worker, each requested by an intent action: loading a saved
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it to a file. Requests pass through onStartCommand, where a CANCEL action flags the
 * running job at once, and then reach onHandleIntent, which handles them one at a time. The
 * current playlist lives in a static field shared by the whole process. Each step's status is
 * written to shared preferences so static helpers can read it from any context, and results are
 * reported by broadcasts.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289677_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers in the same process. LOAD and EXPAND replace it only
     * on success, and SAVE writes whatever it holds.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread while onHandleIntent may be running on the worker
     * thread, hence volatile. LOAD and EXPAND check it to report a cancellation.
     */
    private volatile boolean            cancelled;
    /**
     * Holds the loader last used for either loading or saving, so onStartCommand and onDestroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirror of the value last written to preferences. broadcastError and the NOT_LOADED broadcast
     * read this field, so setStatus must run before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio289677_PlaylistManager() {
        super("Audio289677_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh. If the loader ends failed without
     * throwing, the status is ERROR_LOADING. If it ends cancelled, the status is left as the
     * caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from a time taken before loading, so the time spent reading the
                // file does not count. Example: a limit of 86400000 and a timestamp 3600000 before
                // now give an age of 3600000, which is FRESH; a timestamp later than now gives a
                // negative age, which is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A zero or negative limit turns the age check off, so any file that loads is
                    // FRESH.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without the service
     * running, and returns UNKNOWN when nothing was stored. The stored string must be an enum
     * constant name or valueOf throws IllegalArgumentException; setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager", 0);

        PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;

        if (null != prefs && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            managerStatus = PlaylistStatus.valueOf(status);
        }

        return managerStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an ERROR broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                
                // Returning here keeps the success path away from the ERROR_SAVING lines below; an
                // IOException falls through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and commits synchronously to private preferences, so a static
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus plmStatus) {
        status = plmStatus;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager", 0);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", plmStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist ID extras are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String plid) {
        Intent intent = new Intent();
        intent.setAction("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != plid) {
            intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", plid);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus plmStatus = getStatus(contextWrapper);
        return plmStatus == PlaylistStatus.LOADING || plmStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus plmStatus = getStatus(contextWrapper);
        return plmStatus == PlaylistStatus.SAVING || plmStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is not marked cancelled.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms accepts files up to 24 hours old.
                final long maxAgeSecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeSecs);
                    // Cancellation wins even when a playlist was loaded, and currentPlaylist is
                    // then left unchanged.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        // The status is whatever loadPlaylist left (STALE, NOT_FOUND or
                        // ERROR_LOADING). No ERROR broadcast is sent on this path.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(localIntent);
                    } else {
                        if (null != playlist) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                // The expansion works from a snapshot of the static playlist taken at the start.
                Playlist oldPlaylist = currentPlaylist;
                if (null != oldPlaylist) {
                    // Each of the four IDs must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an ID that names none, including the
                    // default 0.
                    final int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResiD = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null one does not, and then
                    // savePlaylist ends in ERROR_SAVING.
                    doSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (null != oldPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander carries over the old playlist's id, name, creator,
                            // annotation, info and image; only the tracks come from the resources.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResiD);
                                expander.creator = oldPlaylist.creator;
                                expander.annotation = oldPlaylist.annotation;
                                expander.info = oldPlaylist.info;
                                expander.image = oldPlaylist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelledBeforeExpanding) {
                        // The cancellation was already reported above.
                    } else if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (null == expandedPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading the current
                            // playlist get the expanded one.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(localIntent);
                        }
                        // Saving here moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED stays stored only briefly.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // EXPAND needs a current playlist, set by an earlier LOAD or by
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
                // sends an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        (currentPlaylist),
                        intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME")
                );
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while another job is still running on the worker. The CANCEL intent itself is
            // still passed to super below, reaches onHandleIntent, and does nothing there.
            if ("com.cymelia.gsdcysdvcytccft.Audio289677.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
