/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A single static current playlist links the steps: a
 * successful LOAD or EXPAND replaces it, EXPAND builds on it, and SAVE writes it out, so EXPAND
 * and SAVE need an earlier LOAD or a call to setCurrentPlaylist. Each step records its status both
 * in a field and in SharedPreferences, and the static query methods read the stored copy. A CANCEL
 * intent is seen in onStartCommand on the main thread, ahead of the queue, and marks the shared
 * cancelled flag and the running loader or expander so the worker stops early.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289646_PlaylistManager extends IntentService {
	
	
	 /**
	  * Static and volatile, so a value set by the worker thread can be seen by any component that
	  * calls getCurrentPlaylist or setCurrentPlaylist.
	  */
	 private static volatile Playlist currentPlaylist;
	    /**
	     * Replaced by each load or save; onStartCommand and onDestroy on the main thread reach the
	     * running loader through this field to cancel it.
	     */
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistExpander expander;
	    /**
	     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by
	     * this same service instance reports a cancellation.
	     */
	    private volatile boolean cancelled;
	    /**
	     * In-memory copy of the last status passed to setStatus; broadcastError and the
	     * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before either is sent.
	     */
	    private volatile PlaylistStatus status;

	    
	    public Audio289646_PlaylistManager() {
	        // The name given to the superclass is used for the worker thread.
	        super("Audio289646_PlaylistManager");
	        this.status = PlaylistStatus.UNKNOWN;
	    }
  static Playlist getCurrentPlaylist() {
	        return Audio289646_PlaylistManager.currentPlaylist;
	    }
	    
	    
	        /**
	         * Returns null unless the file opens, is neither cancelled nor failed, and is within
	         * maxAgeMillis. On a cancelled open the status is left as the caller set it; a failed
	         * one sets ERROR_LOADING.
	         */
	        private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	            Playlist playlist = null;
	            this.loader = new Playlist.PlaylistLoader();
	            if (this.loader != null) {
	                try {
	                    // The time is taken before loading, so the age is measured from when the
	                    // load began, not from when it ended.
	                    final long now = System.currentTimeMillis();
	                    this.loader.load(this, filename);
	                    if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
	                        // For example, with the default maximum of 86400000 ms, a timestamp
	                        // 90000000 ms before now is STALE and null is returned; a timestamp
	                        // later than now gives a negative age, which is also STALE.
	                        final long age = now - this.loader.timestamp;
	                        // A non-positive maximum age accepts a playlist of any age.
	                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
	                            this.setStatus(PlaylistStatus.STALE);
	                        }
	                        else {
	                            playlist = this.loader.toPlaylist(this);
	                            this.setStatus(PlaylistStatus.FRESH);
	                        }
	                    } else if (this.loader.hasFailed()) {
	                    	setStatus(PlaylistStatus.ERROR_LOADING);
	                    }
	                }
	                catch (FileNotFoundException e) {
	                    // This catch has to come before the IOException catch, because
	                    // FileNotFoundException is a subclass of IOException.
	                    this.setStatus(PlaylistStatus.NOT_FOUND);
	                }
	                catch (IOException e2) {
	                
	                    e2.printStackTrace();
	                    
	                    this.setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            }
	            return playlist;
	        }
	        
	        /**
	         * Reads the status saved by setStatus, so other components can query it without a
	         * reference to the service; with no STATUS key stored, UNKNOWN is returned.
	         */
	        static PlaylistStatus getStatus(final ContextWrapper ctx) {
	            PlaylistStatus status = PlaylistStatus.UNKNOWN;
	            final SharedPreferences prefs = ctx.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager", 0);
	            final boolean preferencesExist = prefs != null;
	            if (preferencesExist && prefs.contains("STATUS")) {
	                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	            }
	            return status;
	        }
	    
	        /**
	         * Lets other code supply the playlist that a later EXPAND or SAVE will use without a
	         * LOAD first.
	         */
	        static void setCurrentPlaylist(final Playlist playlist) {
	            Audio289646_PlaylistManager.currentPlaylist = playlist;
	        }
	        
	        private void savePlaylist(final Playlist playlist, final String filename) {
	            // A null playlist, for example a SAVE sent before any load, is reported the same
	            // way as a missing file name.
	            if (playlist == null || filename == null || "".equals(filename)) {
	                this.setStatus(PlaylistStatus.ERROR_SAVING);
	                this.broadcastError(filename, null);
	            }
	            else {
	                this.setStatus(PlaylistStatus.SAVING);
	                // A new loader wraps the playlist for writing and replaces any earlier loader
	                // in the field, so a CANCEL now targets this save.
	                this.loader = new Playlist.PlaylistLoader(playlist);
	                if (this.loader != null) {
	                    try {
	                        this.loader.save(this, filename);
	                        // SAVED is set before the broadcast, so a receiver that calls
	                        // getStatus already sees it.
	                        this.setStatus(PlaylistStatus.SAVED);
	                        final Intent intent2Broadcast = new Intent();
	                        intent2Broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                        intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
	                        this.sendBroadcast(intent2Broadcast);
	                    }
	                    catch (IOException e) {
	                    
	                        e.printStackTrace();
	                        
	                        this.setStatus(PlaylistStatus.ERROR_SAVING);
	                        this.broadcastError(filename, null);
	                    }
	                }
	            }
	        }
	 
	        /**
	         * The stored copy is what getStatus and the isLoading, isSaving and isExpanding checks
	         * see.
	         */
	        private void setStatus(final PlaylistStatus status) {
	            this.status = status;
	            final SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager", 0);
	            if (prefs != null) {
	                final SharedPreferences.Editor prefsEditor = prefs.edit();
	                if (prefsEditor != null) {
	                    prefsEditor.putString("STATUS", status.name());
	                    // commit writes synchronously, so a getStatus call from another component
	                    // sees the new value as soon as this method returns.
	                    prefsEditor.commit();
	                }
	            }
	        }
	        
	        /**
	         * Either argument may be null, and a null value is left out of the extras; the status
	         * extra always comes from the field.
	         */
	        private void broadcastError(final String filename, final String playlistId) {
	            final Intent intent2Broadcast = new Intent();
	            intent2Broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.broadcast.ERROR");
	            intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
	            if (filename != null) {
	                intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
	            }
	            if (playlistId != null) {
	                intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	            }
	            this.sendBroadcast(intent2Broadcast);
	        }
	    
	        /**
	         * Reads the stored status rather than the field, so it can be called without a
	         * reference to the running service.
	         */
	        static boolean isExpanding(final ContextWrapper ctx) {
	            final PlaylistStatus status = getStatus(ctx);
	            return status == PlaylistStatus.EXPANDING;
	        }
	        
	        static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
	            final PlaylistStatus status = getStatus(ctx);
	            final boolean busy = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	            return busy;
	        }
	        
	        static boolean isSavingOrExpanding(final ContextWrapper ctx) {
	            final PlaylistStatus status = getStatus(ctx);
	            final boolean busy = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	            return busy;
	        }
	        
	        @Override
	        public void onCreate() {
	            super.onCreate();
	        }
	        
	        @Override
	        public void onDestroy() {
	            // A loader that is saving is left alone so the file write can finish; only an
	            // unfinished load is marked cancelled.
	            if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
	                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            // An unfinished expansion is stopped through its own cancel method before the
	            // service goes away.
	            if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
	                this.expander.cancel();
	            }
	            super.onDestroy();
	        }
	        
	        @Override
	        public int onStartCommand(final Intent intent, final int flags, final int startId) {
	            if (intent != null) {
	                final String action = intent.getAction();
	                if ("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.action.CANCEL".equals(action)) {
	                    // onHandleIntent reads this flag after loading and before expanding to
	                    // decide whether to report a cancellation.
	                    this.cancelled = true;
	                    if (this.loader != null) {
	                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                    }
	                    if (this.expander != null) {
	                        this.expander.cancel();
	                    }
	                    // stopSelf is called from inside onStartCommand, so the queued CANCEL
	                    // intent still passes through super.onStartCommand below and reaches
	                    // onHandleIntent, which ignores it.
	                    this.stopSelf();
	                }
	            }
	            return super.onStartCommand(intent, flags, startId);
	        }
	        
	        @Override
	        protected void onHandleIntent(final Intent intent) {
	            if (intent != null) {
	                final String action = intent.getAction();
	                if ("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.action.LOAD".equals(action)) {
	                    // LOADING is stored first, so isLoadingOrExpanding is true for the whole
	                    // load, and a cancelled load that sets no status of its own is still in
	                    // this state until it is reported below.
	                    this.setStatus(PlaylistStatus.LOADING);
	                    final String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
	                    // Defaults to one day.
	                    final long maxMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	                
	                    if (filename == null || "".equals(filename)) {
	                        this.setStatus(PlaylistStatus.ERROR_LOADING);
	                        this.broadcastError(filename, null);
	                    }
	                    else {
	                        final Playlist playlist = this.loadPlaylist(filename, maxMillis);
	                        // Cancellation is checked before the result, so a playlist that did
	                        // load is thrown away if a CANCEL came in during the load.
	                        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                            this.broadcastError(filename, null);
	                        }
	                        else if (playlist != null) {
	                            if (playlist != null) {
	                                final Intent intent2Broadcast = new Intent();
	                                intent2Broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                                intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                               // The current playlist is replaced before the broadcast is
	                               // sent, so a receiver that calls getCurrentPlaylist gets the
	                               // new one.
	                               Audio289646_PlaylistManager.currentPlaylist = playlist;
	                                intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
	                                this.sendBroadcast(intent2Broadcast);
	                            }
	                        }
	                        else {
	                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
	                            // or ERROR_LOADING.
	                            final Intent intent2Broadcast = new Intent();
	                            intent2Broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                            intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
	                            intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
	                            this.sendBroadcast(intent2Broadcast);
	                        }
	                    }
	                }
	                else if ("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.action.EXPAND".equals(action)) {
	                    this.setStatus(PlaylistStatus.EXPANDING);
	                    // Read once into a local so a change to the static field during the
	                    // expansion does not affect this request.
	                    final Playlist currPlaylist =Audio289646_PlaylistManager.currentPlaylist;
	                    Playlist expandedPlaylist = null;
	                    String progressPlaylistId = null;
	                    if (currPlaylist != null) {
	                        progressPlaylistId = currPlaylist.id;
	                        final int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
	                        
	                        final int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
	                        final int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                        final int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                        final String filename2 = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
	                        // Only an empty name turns the save off here; a null name passes this
	                        // check, and savePlaylist then reports ERROR_SAVING.
	                        final boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                        if (this.cancelled) {
	                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                            this.broadcastError(null, currPlaylist.id);
	                        }
	                        else if (currPlaylist != null) {
	                            final Resources res = this.getResources();
	                            if (res != null) {
	                                // The new expander starts from the current playlist's id and
	                                // name, and the lines below copy its other metadata, so the
	                                // expanded playlist keeps them.
	                                this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
	                                if (this.expander != null) {
	                                    final String[] files = res.getStringArray(filesResId);
	                                    final String[] titles = res.getStringArray(titlesResId);
	                                    final String[] descriptions = res.getStringArray(descriptionsResId);
	                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
	                                    this.expander.annotation = currPlaylist.annotation;
	                                    this.expander.creator = currPlaylist.creator;
	                                    this.expander.image = currPlaylist.image;
	                                    this.expander.info = currPlaylist.info;
	                                    // The four resource ids come from the intent extras, and
	                                    // each one is read as a string array passed in the same
	                                    // order.
	                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	                                }
	                            }
	                        }
	                        if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
	                            // Already reported above, before expanding.
	                        }
	                        else if (this.expander != null && this.expander.isCancelled()) {
	                            // This covers a CANCEL that arrives while expand runs, after the
	                            // flag check above has passed.
	                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                            this.broadcastError(null, progressPlaylistId);
	                        }
	                        else if (expandedPlaylist == null) {
	                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                            this.broadcastError(null, progressPlaylistId);
	                        }
	                        else {
	                            this.setStatus(PlaylistStatus.EXPANDED);
	                            if (expandedPlaylist != null) {
	                                final Intent intent2Broadcast = new Intent();
	                                intent2Broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                                intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                                // As with a load, the expanded playlist becomes the current
	                                // one before receivers hear about it.
	                                Audio289646_PlaylistManager.currentPlaylist = expandedPlaylist;
	                                intent2Broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                                this.sendBroadcast(intent2Broadcast);
	                            }
	                            // The save runs only after the EXPANDED broadcast is sent, so
	                            // receivers get the expanded notice before the saved notice or a
	                            // save error.
	                            if (saveAfterExpanding) {
	                                this.savePlaylist(expandedPlaylist, filename2);
	                            }
	                        }
	                    }
	                    else {
	                        // Reached when no playlist is loaded; the error broadcast carries
	                        // neither a file name nor an id.
	                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        this.broadcastError(null, null);
	                    }
	                 
	                }
	                else if ("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.action.SAVE".equals(action)) {
	                    // SAVING is stored here before savePlaylist runs, so onDestroy does not
	                    // cancel the loader and isSavingOrExpanding is true for the whole save.
	                    this.setStatus(PlaylistStatus.SAVING);
	                    final String filename3 = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
	                    this.savePlaylist(Audio289646_PlaylistManager.currentPlaylist, filename3);
	                }
	                // Cancellation is handled in onStartCommand.
	                else if ("com.cymelia.gsdcysdvcytccft.Audio289646.PlaylistManager.action.CANCEL".equals(action)) {}
	            }
	        }
	    
}
