/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, one
 * queued LOAD, EXPAND or SAVE intent at a time, and reports each outcome by broadcast. A
 * successful load or expansion replaces the static current playlist. EXPAND and SAVE then work on
 * that playlist, so one of them needs a prior LOAD or setCurrentPlaylist call. Every status change
 * is written to SharedPreferences, so other components can poll it through readStatus and its
 * helpers without a service instance. A CANCEL intent is handled at once in onStartCommand rather
 * than queued: it flags the instance and cancels the live loader and expander.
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

public class Audio289618_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors; only a successful load or
     * expansion writes it from inside the service.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach this loader
     * and the expander while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value setStatus persisted; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never cleared, so once it is set every later LOAD or EXPAND on this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio289618_PlaylistManager() {
        super("Audio289618_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio289618_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio289618_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns null unless the file was read and is fresh. A loader that is cancelled leaves
     * the status untouched, so it stays LOADING; one that fails sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio289618_PlaylistManager.this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the default maximum age of 86400000 and a playlist stamped two days
                    // ago, deltaT is 172800000, which is over the limit, so the status becomes
                    // STALE. A timestamp later than now makes deltaT negative, which is also STALE
                    // unless the maximum age is non-positive.
                    long deltaT = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if(maxAgeMillisecs <= 0 || (deltaT >= 0 && deltaT <= maxAgeMillisecs)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the STATUS key must match those written by setStatus.
        SharedPreferences prefs = owner.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses the same field and
        // marking it CANCELLED would interfere with the save.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the work starts, so pollers see it for the whole
                // load; a cancelled loader leaves it in place until it is replaced.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers can fetch it through getCurrentPlaylist.
                            Audio289618_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers the reason for the failure: STALE, NOT_FOUND,
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the shared playlist, so a concurrent setCurrentPlaylist
                // cannot change it partway through the expansion.
                Playlist playlist = this.currentPlaylist;
                if(playlist != null) {
                    // The id is kept separately because the local playlist may be set to null
                    // before the error broadcasts need it.
                    String currentPlaylistId = playlist.id;
                    // A missing extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The flag is checked only before the expansion starts; a CANCEL that arrives
                    // during expansion shows up through the expander's own isCancelled check
                    // below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if(playlist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(playlistExpander != null) {
                                String[] mediaResIds = res.getStringArray(filesResId);
                                String[] titleResIds = res.getStringArray(titlesResId);
                                String[] descrResIds = res.getStringArray(descriptionsResId);
                                String[] trackTypesResIds = res.getStringArray(trackTypesResId);
                                // The expander is built from the id and name alone, so the
                                // remaining metadata is copied over by hand to carry it into the
                                // expanded playlist.
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.image = playlist.image;
                                playlistExpander.info = playlist.info;
                                // The expanded build is a new Playlist; the shared playlist stays
                                // unchanged until the success branch replaces it.
                                playlist = playlistExpander.expand(mediaResIds, titleResIds, descrResIds, trackTypesResIds).build();
                            } else playlist = null;
                        } else playlist = null;
                    }
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio289618_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if(!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(this.currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent only takes queued intents, so this is how CANCEL can interrupt work in
        // progress. The intent is still passed to super and queued, but onHandleIntent has no
        // branch for it and does nothing.
        if(intent != null && "com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated before the preferences, so a broadcastError that follows always carries
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                // commit writes synchronously, so by the time setStatus returns, readStatus in
                // another component already sees the new value.
                prefsEdit.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(Audio289618_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist, or a null or empty filename, ends here without touching any file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289618.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is read from the field, so callers must call setStatus before
        // broadcastError to report the right reason.
        broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcastIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }
}
