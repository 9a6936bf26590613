package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL actions on the IntentService worker thread, one intent at
 * a time. Each step's status is persisted to SharedPreferences so other components can read it
 * through the static helpers, and each outcome is reported by broadcast.
 */
public class Audio289669_PlaylistManager extends IntentService {

        // Keep a reference to the current Playlist
        private static volatile Playlist currentPlaylist;

        // The following all refer to the specific operation being performed at the time
        private volatile Playlist.PlaylistLoader store;
        /**
         * These fields are volatile because onStartCommand and onDestroy write them on the main
         * thread while onHandleIntent reads them on the worker thread.
         */
        private volatile Playlist.PlaylistExpander expander;
        private volatile boolean cancelled;
        /**
         * This is an in-memory copy of the last status passed to saveStatus. broadcastError sends
         * this value, so call saveStatus before broadcastError.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        public Audio289669_PlaylistManager () {
                // IntentService uses this name for its worker thread.
                super("Audio289669_PlaylistManager");
            }



        // Method to load the playlist
        private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
            // Create the PlaylistLoader
            store = new Playlist.PlaylistLoader();
            // Returns a playlist only when the load was not cancelled, did not fail and was fresh;
            // otherwise it returns null. On the null path the status is STALE, NOT_FOUND or
            // ERROR_LOADING. After a failure without an exception it is ERROR_LOADING; after a
            // cancel, it is left as the caller set it.
            if ( store != null ) {
                try {
                        // Save the current time
                        long now = System.currentTimeMillis();

                        // Load the playlist
                        store.load(this, fileName);

                        // Cancelled or failed stores return null here. onHandleIntent then tells a
                        // cancel apart by checking store.isCancelled().
                        if ( !store.isCancelled() &&  // If not cancelled
                                !store.hasFailed()      // and not in error state
                                        ) {
                                // Only check for staleness if maxAgeMillisecs > 0 indicating we need to
                                boolean fresh = true;
                                // A maxAgeMillisecs of zero or less turns the staleness check off.
                                if ( maxAgeMillisecs > 0 ) {
                                        // Example with the one-day default (86,400,000 ms): a
                                        // store written 25 hours before now gives dateDiff
                                        // 90,000,000, which is more than the limit, so it is
                                        // stale.
                                        long dateDiff = now - store.timestamp;
                                        // A store dated in the future also counts as stale
                                        if ( ( dateDiff < 0 ) || ( dateDiff > maxAgeMillisecs ) ) {
                                                fresh = false;
                                                // A stale store is never converted. The caller then
                                                // broadcasts PLAYLIST_NOT_LOADED with STATUS set to
                                                // STALE.
                                                saveStatus(PlaylistStatus.STALE);
                                            }
                                    }
                                // Only load the playlist store if it's fresh
                                if ( fresh ) {
                                        Playlist playlist = store.toPlaylist(this);
                                        saveStatus(PlaylistStatus.FRESH);
                                        return playlist;
                                    }
                            }
                        else if ( store.hasFailed() ) {
                                saveStatus(PlaylistStatus.ERROR_LOADING);
                            }
                    }
                catch(FileNotFoundException e) {
                        // This catch must stay before the IOException catch because
                        // FileNotFoundException is a subclass of IOException.
                        saveStatus(PlaylistStatus.NOT_FOUND);
                    }
                catch (IOException e) {
                        e.printStackTrace();
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
            }
            return null;
        }



        // Helper method to read the status
        static PlaylistStatus readStatus(ContextWrapper context) {
                // Returns UNKNOWN when no status was ever stored. Enum.valueOf throws on a name
                // that is not a PlaylistStatus constant, so renaming a constant breaks reading a
                // value stored under the old name.
                PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
                // This preferences name must match the one in saveStatus. Mode 0 is
                // Context.MODE_PRIVATE.
                SharedPreferences prefs = context.getSharedPreferences ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager", 0);
                if ( prefs != null ) {
                        if ( prefs.contains("STATUS")
                                ) {
                                theStatus = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name( ) ) );
                            }
                    }
                return theStatus;
            }   



        // Static method to get the current Playlist object
        static Playlist getCurrentPlaylist () {
                // The playlist is static, so it is shared by every instance of this service in the
                // process and outlives a single intent. It is lost when the process ends.
                return currentPlaylist;
        }

        // Static method to set the current Playlist object
        static void setCurrentPlaylist (Playlist playlist) {
                currentPlaylist = playlist;
                }


        private void savePlaylist (Playlist playlist, String fileName) {
            // A null playlist or a null or empty file name skips saving. The status becomes
            // ERROR_SAVING and an ERROR broadcast is sent.
            if ( ( playlist != null ) && ( fileName != null ) && ( !"".equals (fileName) ) ) {
                // Update status
                saveStatus (PlaylistStatus.SAVING);

                // Save the playlist
                store = new Playlist.PlaylistLoader (playlist);
                if ( store != null ) {
                        try {
                                // On success the method returns here, skipping the error path
                                // below.
                                store.save(this, fileName);
                                // Set the status to indicate save is complete
                                saveStatus (PlaylistStatus.SAVED);

                                // Broadcast intent that playlist has been saved
                                Intent intent = new Intent ();
                                // The SAVED broadcast carries only the file name, not the playlist
                                // ID.
                                intent.setAction ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_SAVED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Include the file name
                                intent.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast (intent);
                                return;
                            }
                        catch ( IOException e ) {
                                // After an IOException, execution falls through to the
                                // ERROR_SAVING status and the ERROR broadcast.
                                e.printStackTrace();
                            }
                    }
                }


                // Update status if something went wrong
                saveStatus (PlaylistStatus.ERROR_SAVING);

                // Broadcast that save failed
                broadcastError ( fileName, null );
        }

        // Helper method to save the status
        private void saveStatus (PlaylistStatus newStatus) {
                // The field is set first, so broadcastError reports the new status even if
                // preferences are unavailable.
                status = newStatus;
                SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager", 0);
                if ( prefs != null ) {
                        SharedPreferences.Editor edit = prefs.edit();
                        if ( edit != null ) {
                                edit.putString("STATUS", newStatus.name( ) );
                                // commit() writes synchronously. A receiver that calls readStatus
                                // after a later broadcast sees the status written before it.
                                edit.commit();
                            }
                    }
            } 


        // Helper method to broadcast an error
        private void broadcastError (String filename, String playlistID) {
                // Broadcast intent that the operation failed, including status information
                Intent intent = new Intent ();
                // One ERROR action covers every failure and cancel. Receivers tell them apart by
                // the STATUS extra.
                intent.setAction ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name( ) );
                // And include the filename and playlist ID
                if ( filename != null ) {
                        intent.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename );
                        }
                if ( playlistID != null ) {
                        intent.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistID );
                        }
                sendBroadcast (intent);
            }



        // Helper method to test if the status is expanding
        static boolean isExpanding (ContextWrapper context) {
                // This reads the persisted value, which is the last status written, even if the
                // process that wrote it has since ended.
                return ( readStatus (context) == PlaylistStatus.EXPANDING );
            }



        // Helper method to test if the status is loading or expanding
        static boolean isLoadingOrExpanding (ContextWrapper context) {
                PlaylistStatus status = readStatus (context);
                if ( ( status == PlaylistStatus.LOADING ) ||
                                ( status == PlaylistStatus.EXPANDING )
                                ) {
                        return true;
                    }
                return false;
            }



        // Helper method to test if the status is saving or expanding
        static boolean isSavingOrExpanding (ContextWrapper context) {
                PlaylistStatus status = readStatus (context);
                if ( ( status == PlaylistStatus.SAVING ) ||
                                ( status == PlaylistStatus.EXPANDING )
                                ) {
                        return true;
                    }
                return false;
            }



        @Override
        public void onCreate () {
            super.onCreate ();
        }

        @Override
        public void onDestroy () {
                // Unless a save is under way, cancel a store that is still loading or saving
                if ( status != PlaylistStatus.SAVING )  {
                        if ( store != null &&
                                        ( store.isPending() ||
                                                store.isRunning()
                                                )
                                ) {
                                // Same cancel signal as in onStartCommand, applied to a load that
                                // is still running when the service is destroyed.
                                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                            }
                    }

                // Then check to see if there is an expander with an active expansion
                if ( expander != null &&
                                ( expander.isPending() ||
                                        expander.isRunning()
                                        )
                        ) {
                        // If so stop it
                        expander.cancel();
                    }

                // Call the superclass
                super.onDestroy ();
            }

        @Override
        protected void onHandleIntent (Intent intent) {
            // Runs on the worker thread; a null intent is ignored.
            if (intent != null) {
               final String action = intent.getAction();
                if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.LOAD".equals(action)) {
                        // Update the status
                        saveStatus (PlaylistStatus.LOADING);

                        // Get the parameters
                        // The file name to load
                        final String fileName = intent.getStringExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                        // The maximum age, one day by default
                        final long maxAgeMillisecs = intent.getLongExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                        // A missing or empty file name is reported through ERROR with
                        // ERROR_LOADING, not through PLAYLIST_NOT_LOADED.
                        if ( fileName != null && ( !"".equals(fileName) ) ) {
                                // Load the playlist, or null if it couldn't be loaded
                                Playlist playlist = loadPlaylist ( fileName, maxAgeMillisecs );

                                // If the service was told to stop, or the store or expander was cancelled
                                if ( ( cancelled ) ||
                                                ( ( store != null ) && ( store.isCancelled() ) ) ||
                                                ( ( expander != null ) && ( expander.isCancelled( ) ) )) {
                                        // Broadcast that loading was cancelled
                                        saveStatus (PlaylistStatus.CANCELLED_LOADING);
                                        // This branch is also taken when an expander kept from an
                                        // earlier EXPAND reports cancelled. That check runs before
                                        // the null-playlist check.
                                        broadcastError (fileName, null);
                                        }
                                else if ( playlist == null ) {
                                        // Broadcast that loading failed
                                        Intent intent2 = new Intent();
                                        // Receivers learn the reason from STATUS: STALE,
                                        // NOT_FOUND or ERROR_LOADING.
                                        intent2.setAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                        // Include the status and the file name
                                        intent2.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name( ) );
                                        intent2.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);

                                        sendBroadcast(intent2);
                                    }
                                else {
                                        // Broadcast that loading is complete
                                        Intent intent2 = new Intent();
                                        intent2.setAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                        // Keep a reference to the playlist
                                        currentPlaylist = playlist;

                                        // Include the file name
                                        intent2.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);

                                        // Sent after currentPlaylist is set, so receivers can
                                        // fetch it with getCurrentPlaylist. The status stays
                                        // FRESH.
                                        sendBroadcast(intent2);
                                    }
                            }
                        else {
                                saveStatus (PlaylistStatus.ERROR_LOADING);
                                broadcastError (fileName, null);
                            }
                    }
                else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.EXPAND".equals(action)) {
                        // Update status
                        saveStatus (PlaylistStatus.EXPANDING);

                        // Get the currentPlaylist object
                        Playlist currentPlaylist = getCurrentPlaylist ();
                        // With no current playlist, the ERROR broadcast carries neither a file
                        // name nor an ID.
                        if ( currentPlaylist != null ) {
                                // Expand and save the current playlist
                                Playlist expandedPlaylist = null;
                                // The ID is captured up front, so the cancel and error broadcasts
                                // below still carry it.
                                String playlistID = currentPlaylist.id;

                                // Get the parameters
                                int filesResource = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0 );
                                // Each resource ID defaults to 0, which is never a valid resource.
                                // getStringArray then throws Resources.NotFoundException unless
                                // all four IDs are supplied.
                                int titlesResource = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0 );
                                int descriptionsResource = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                                int trackTypesResource = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                                String fileName = intent.getStringExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                                boolean saveAfterExpanding = false;
                                // An empty file name turns saving off. A missing name still lets
                                // the flag be read, and savePlaylist then rejects it with
                                // ERROR_SAVING.
                                if ( !"".equals (fileName) ) {
                                        saveAfterExpanding = intent.getBooleanExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                                        }

                                final boolean cancelledBeforeExpanding = cancelled;
                                if ( cancelledBeforeExpanding ) {
                                        // Broadcast that expanding was cancelled
                                        saveStatus (PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError (null, currentPlaylist.id);
                                        }
                                else if ( currentPlaylist != null ) {
                                        // Grab a resources object
                                        Resources resources = getResources();
                                        if ( resources != null ) {
                                                        // Create the PlaylistExpander
                                                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                                        if ( expander != null ) {
                                                                // Get the filenames and names
                                                                String[] fileNames = resources.getStringArray (filesResource);
                                                                String[] names = resources.getStringArray(titlesResource);
                                                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                                                String[] trackTypes = resources.getStringArray(trackTypesResource);

                                                                // Copy the playlist settings to the expander
                                                                expander.annotation = currentPlaylist.annotation;
                                                                // The expander is built from the ID and name only,
                                                                // so these settings are copied by hand. A playlist
                                                                // setting not copied here does not reach the
                                                                // expander.
                                                                expander.creator = currentPlaylist.creator;
                                                                expander.image = currentPlaylist.image;
                                                                expander.repeatMode = currentPlaylist.repeatMode;

                                                                // Expand the playlist track metadata
                                                                expandedPlaylist = expander.expand(fileNames, names, descriptions, trackTypes).build();
                                                            }
                                                }
                                    }

                                // If the expander was cancelled before completing, expandedPlaylist must
                                // be null, otherwise it MUST be non-null.
                                if ( cancelledBeforeExpanding ) {
                                        // The cancel was already reported above
                                        }
                                else if ( ( expander != null ) && expander.isCancelled( ) ) {
                                        // Broadcast that expanding was cancelled
                                        saveStatus (PlaylistStatus.CANCELLED_EXPANDING);
                                        // onStartCommand can cancel the expander from the main
                                        // thread while expand() runs; that is detected here.
                                        broadcastError (null, playlistID);
                                        }
                                else if ( expandedPlaylist != null ) {
                                        // Save the result
                                        saveStatus (PlaylistStatus.EXPANDED);

                                        // Broadcast that expanding is complete
                                        if ( expandedPlaylist != null ) {
                                                // The static currentPlaylist is replaced before the
                                                // broadcast, so receivers see the expanded playlist.
                                                // The class name is needed because a local variable
                                                // with the same name shadows the field.
                                                Intent intent2 = new Intent();
                                                intent2.setAction("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                                // Keep a reference to the playlist
                                                Audio289669_PlaylistManager.currentPlaylist = expandedPlaylist;

                                                // Include the playlist ID
                                                intent2.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );

                                                sendBroadcast(intent2);
                                            }

                                        // Save the new expanded playlist if we're instructed to
                                        if ( saveAfterExpanding && ( expandedPlaylist != null ) ) {
                                                // Saving runs after the EXPANDED broadcast.
                                                // Receivers then get PLAYLIST_SAVED or ERROR, and
                                                // the status moves on to SAVING.
                                                savePlaylist (expandedPlaylist, fileName);
                                            }
                                    }
                                else  {
                                        // Update status
                                        saveStatus (PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError (null, playlistID);
                                    }
                            }
                        else {
                                // There is no playlist to expand
                                saveStatus (PlaylistStatus.ERROR_EXPANDING);
                                broadcastError (null, null);
                            }
                    }
                else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.SAVE".equals(action)) {
                        // Update status
                        saveStatus (PlaylistStatus.SAVING);

                        // Save the current playlist
                        String fileName = intent.getStringExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                        // Saves whatever playlist is current. If there is none, the result is
                        // ERROR_SAVING.
                        savePlaylist ( getCurrentPlaylist(), fileName );
                    }
                else if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.CANCEL".equals(action)) {
                        // Cancelling is handled in onStartCommand
                    }
            }
        }


        @Override
        public int onStartCommand (Intent intent, int flags, int startId) {
                // Runs on the main thread before the intent is queued, so a CANCEL takes effect
                // while another intent is still being handled. The CANCEL intent is still queued
                // by super and reaches onHandleIntent, which ignores it.
                if ( intent != null )  {
                        final String action = intent.getAction();
                        if ("com.cymelia.gsdcysdvcytccft.Audio289669.PlaylistManager.action.CANCEL".equals(action)) {
                                // Set the stop flag, checked by the worker thread
                                cancelled = true;

                                // Signal the store and/or expander to cancel if there's something in progress
                                if ( store != null ) {
                                        // Writing the state is the only cancel signal the loader
                                        // gets. The worker sees it through isCancelled() after
                                        // load returns.
                                        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                    }
                                if ( expander != null ) {
                                        expander.cancel( );
                                    }

                                // Stop the service
                                stopSelf( );
                            }
                    }
                return super.onStartCommand(intent, flags, startId);
            }
    }
