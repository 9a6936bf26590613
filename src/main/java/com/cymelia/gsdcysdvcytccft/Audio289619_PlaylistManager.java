/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action: loading
 * goes through loadPlaylist, expanding builds a PlaylistExpander from four string-array resources
 * plus the current playlist's metadata, and saving goes through savePlaylist. Every step records a
 * PlaylistStatus through setStatus, which keeps it in a field and in private SharedPreferences, so
 * the static helpers can read it from any ContextWrapper. The resulting playlist lives in a static
 * field shared by all instances. Cancel intents are intercepted in onStartCommand, on the main
 * thread, so they can flag the loader or expander that the worker is currently running.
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
 * An {@link IntentService} subclass for handling loading, saving,
 * and expanding Playlists.
 */
public class Audio289619_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus                   status       = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, used for both loading and saving; onStartCommand and onDestroy
     * cancel it by setting its state field directly.
     */
    private volatile Playlist.PlaylistLoader          loader;
    private volatile Playlist.PlaylistExpander        expander;
    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean                          cancelled;
    /**
     * Static so that the playlist outlives a single service instance and getCurrentPlaylist works
     * from callers that never bind to the service.
     */
    private static volatile Playlist                      currentPlaylist;

    /**
     * Action that loads a Playlist given a filename parameter.
     */
    static private final String ACTION_LOAD   = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.LOAD";

    /**
     * Action that expands or re-expands the current Playlist given String
     * array resource ids for:
     *  - a playlist files array
     *  - a playlist titles array
     *  - a playlist descriptions array
     *  - a playlist track types array
     *  - Whether the Playlist is to be saved immediately after
     *    expanding, boolean
     *  - filename for target for saving, String
     */
    static private final String ACTION_EXPAND = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.EXPAND";

    /**
     * Action that saves the current Playlist to the filename given
     * by the filename parameter.
     */
    static private final String ACTION_SAVE   = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.SAVE";

    /**
     * Generic action that cancels any current load/save/expand operation.
     */
    static private final String ACTION_CANCEL = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.action.CANCEL";

    /**
     * Loaded result broadcast action
     */
    static final String BROADCAST_PLAYLIST_LOADED   = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without a playlist; EXTRA_STATUS carries the reason.
     */
    static final String BROADCAST_NO_PLAYLIST_LOADED= "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Saved result broadcast action
     */
    static final String BROADCAST_PLAYLIST_SAVED    = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Expanded result broadcast action
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Error broadcast action
     */
    static final String BROADCAST_ERROR            = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager.broadcast.ERROR";

    /**
     * The extra key for the filename parameter in intents
     */
    static final String EXTRA_FILENAME              = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME";

    /**
     * The extra key for the playlist id parameter in intents
     */
    static final String EXTRA_PLAYLIST_ID           = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The extra key for the status parameter in intents
     */
    static final String EXTRA_STATUS                = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS";

    /**
     * Read as a long; when absent, DEFAULT_ALLOWABLE_AGE_MILLISECS applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra key for the filesArrayId parameter
     */
    private static final String EXTRA_FILES_RES_ID     = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The extra key for the titlesArrayId parameter
    */
    private static final String EXTRA_TITLES_RES_ID    = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The extra key for the descriptionsArrayId parameter
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra key for the track types parameter
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The extra key for the save-after-expanding flag
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME                         = "com.cymelia.gsdcysdvcytccft.Audio289619.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus enum name.
     */
    private static final String PREFS_CURRENT_PLAYLIST_STATUS      = "STATUS";

    public Audio289619_PlaylistManager() {
        super("Audio289619_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last value any instance wrote,
     * even after the service has stopped. Missing preferences or a missing key give UNKNOWN;
     * valueOf maps the stored name() string back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_CURRENT_PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_CURRENT_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers below read the persisted status, not the instance field, so they also work when
     * no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress save keeps its loader untouched, so stopping the service does not mark a
        // save as cancelled; a pending or running load is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the current status is.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }


    static final int DEFAULT_ALLOWABLE_AGE_DAYS = 1;
    static final int MILLISECS_PER_SEC          = 1000;
    static final int SECS_PER_MIN               = 60;
    static final int MINS_PER_HOUR              = 60;
    static final int HOURS_PER_DAY              = 24;

    /**
     * Evaluated in int arithmetic before widening to long: 1000 * 60 * 60 * 24 * 1 = 86,400,000
     * ms, and at that rate the int product only fits for up to 24 days.
     */
    static final long DEFAULT_ALLOWABLE_AGE_MILLISECS = MILLISECS_PER_SEC
                                                      * SECS_PER_MIN
                                                      * MINS_PER_HOUR
                                                      * HOURS_PER_DAY
                                                      * DEFAULT_ALLOWABLE_AGE_DAYS;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less turns off the staleness check in loadPlaylist.
                final long   allowableAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_ALLOWABLE_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING; with a null
                // filename the error broadcast carries no filename extra.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, allowableAge);

                    // Cancellation is checked after the load returns and wins even when a playlist
                    // was produced, in which case the current playlist is left unchanged. The
                    // expander check also sees an expander left over from an earlier expand in
                    // this instance.
                    if (this.cancelled
                     || ((this.loader != null) && this.loader.isCancelled())
                     || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent notify =
                                new Intent();

                            notify.setAction(BROADCAST_PLAYLIST_LOADED);
                            notify.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced only on a successful load;
                            // loadPlaylist has already set FRESH.
                            setCurrentPlaylist(playlist);
                            notify.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notify);
                        }
                    } else {
                        // This carries whatever status loadPlaylist left (STALE, NOT_FOUND
                        // or ERROR_LOADING), so receivers can tell these cases
                        // apart.
                        Intent notify =
                            new Intent();
                        
                        notify.setAction(BROADCAST_NO_PLAYLIST_LOADED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        notify.putExtra(EXTRA_STATUS,   this.status.name());
                        notify.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notify);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
               // EXPANDING is set before the current playlist is checked, so the no-playlist path
               // also passes through EXPANDING before ERROR_EXPANDING.
               setStatus(PlaylistStatus.EXPANDING);

               Playlist oldPlaylist = getCurrentPlaylist();
               if (oldPlaylist != null) {
                   final String playlistId = oldPlaylist.id;

                   // Each resource id defaults to 0 when the extra is absent.
                   final int filesArrayId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   final int typesArrayId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   final String   filename   = intent.getStringExtra(EXTRA_FILENAME);
                   // The null filename passes this test, because "".equals(null) is false;
                   // savePlaylist then rejects it and reports ERROR_SAVING.
                   final boolean  shouldSave = !"".equals(filename)
                                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                   Playlist playlist = null;
                   // Snapshot of the flag taken before expansion starts; a cancel that arrives
                   // during expansion is seen through the expander's own isCancelled instead.
                   final boolean cancelledEarly = this.cancelled;

                   if (cancelledEarly) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, oldPlaylist.id);
                   } else if (oldPlaylist != null) {
                       Resources resources = getResources();

                       if (resources != null) {
                           // The expander takes the old playlist's id and name, and the four
                           // copied fields below carry its remaining metadata into the expanded
                           // playlist.
                           this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                           if (this.expander != null) {
                               String[] files = resources.getStringArray(filesArrayId);

                               String[] titles = resources.getStringArray(titlesArrayId);

                               String[] descrips = resources.getStringArray(descriptionsArrayId);

                               String[] types = resources.getStringArray(typesArrayId);

                               this.expander.annotation   = oldPlaylist.annotation;
                               this.expander.creator = oldPlaylist.creator;
                               this.expander.image        = oldPlaylist.image;
                               this.expander.info      = oldPlaylist.info;

                               // The four arrays are read from the resource ids in the intent, and
                               // build() returns a new Playlist that replaces the old one further
                               // down.
                               playlist = this.expander.expand(files, titles, descrips, types).build();
                           }
                       }
                   }

                   // Order matters: an early cancel has already broadcast, a cancel during
                   // expansion comes next, and only then is a non-null result treated as success.
                   if (cancelledEarly) {
                       // Already reported as CANCELLED_EXPANDING above
                   } else if ((this.expander != null) && this.expander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistId);
                   } else if (playlist != null) {
                       // EXPANDED is set before the broadcast; when shouldSave holds, savePlaylist
                       // then moves the status on to SAVING and then SAVED or ERROR_SAVING, each
                       // with its own broadcast.
                       setStatus(PlaylistStatus.EXPANDED);

                       if (playlist != null) {
                           // Broadcast that the Playlist has been expanded
                           Intent notify =
                               new Intent();

                           notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           notify.addCategory(Intent.CATEGORY_DEFAULT);

                           // The playlist is stored before the broadcast is sent, so receivers
                           // that call getCurrentPlaylist see the expanded one.
                           setCurrentPlaylist(playlist);
                           notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           sendBroadcast(notify);
                       }

                       if (shouldSave) {
                           savePlaylist(playlist, filename);
                       }
                   } else {
                       // An error has occurred somewhere
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                       broadcastError(null, playlistId);
                   }
               } else {
                   // An error has occurred somewhere
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
               }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when there is no current playlist; savePlaylist then ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and its timestamp
     * lies within maxAgeMillis; otherwise it returns null and leaves STALE, NOT_FOUND,
     * ERROR_LOADING or, after a cancel, LOADING as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The current time is taken before the load, so the age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                
                // If readHeader leaves the loader cancelled or failed, nothing is loaded; a
                // cancel leaves the status at LOADING, a failure sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    
                    // Example: a timestamp two days old with the one-day default gives 172,800,000
                    // > 86,400,000, so the status becomes STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = now - this.loader.timestamp;
                    
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh result is converted, so a stale file never becomes the
                        // current playlist.
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException noFile) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException during save all reach the tail,
     * which sets ERROR_SAVING and broadcasts an error with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);

                    // The loader field is replaced by one wrapping the playlist; while the status
                    // is SAVING, onDestroy leaves it alone.
                    this.loader = new Playlist.PlaylistLoader(playlist);
                    if (this.loader == null) {
                        return;
                    }
                        try {
                            this.loader.save(this, filename);

                            setStatus(PlaylistStatus.SAVED);

                            // Broadcast that the Playlist has been saved.
                            Intent notifyIntent =
                                new Intent();
                            
                            notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notifyIntent);

                            // Returning here skips the shared error tail below.
                            return;

                        } catch (IOException iex) {
                            iex.printStackTrace();

                            // Fall through
                        }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // Notify in case of error
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is already persisted when getStatus is
     * called afterwards from another context.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_CURRENT_PLAYLIST_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist id extras
     * are added only when non-null, so receivers must check for their presence.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify in case of error
        Intent notify =
                new Intent();

        notify.setAction(BROADCAST_ERROR);
        notify.addCategory(Intent.CATEGORY_DEFAULT);

        notify.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            notify.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(notify);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
