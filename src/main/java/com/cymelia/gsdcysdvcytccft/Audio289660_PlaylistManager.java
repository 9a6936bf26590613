/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static readers can report progress
 * without a service instance. The result is held in the static current playlist and announced by
 * broadcasts, with a shared ERROR broadcast for failures. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the running loader or expander, which the worker checks
 * afterwards.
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

public class Audio289660_PlaylistManager
            extends IntentService {

        /**
         * Static, so it outlives this service instance within the process; the service replaces it
         * only after a successful load or expand.
         */
        private static volatile Playlist currentPlaylist = null;
        /**
         * Written on the worker thread and read by onStartCommand and onDestroy on the main
         * thread, hence volatile.
         */
        private volatile Playlist.PlaylistExpander playlistBuilder;
        /**
         * Holds the loader for loads and also for saves, so onDestroy must check the status before
         * cancelling it.
         */
        private volatile Playlist.PlaylistLoader playlistFile;
        /**
         * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by this
         * instance reports cancellation.
         */
        private volatile boolean cancelled;
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        public Audio289660_PlaylistManager () {
            // IntentService uses this name for its worker thread.
            super ("Audio289660_PlaylistManager");
        }


        static void setCurrentPlaylist (Playlist playlist) {
            currentPlaylist = playlist;
        }

        static Playlist getCurrentPlaylist () {
            return currentPlaylist;
        }

        /**
         * These checks read the persisted status, not the field, so any component with a Context
         * can call them.
         */
        static boolean isLoadingOrExpanding (ContextWrapper wrapper){
            PlaylistStatus status = readStatus (wrapper);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isExpanding (ContextWrapper wrapper){
            PlaylistStatus status = readStatus (wrapper);
            return status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding (ContextWrapper wrapper){
            PlaylistStatus status = readStatus (wrapper);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet; a
         * stored value must be a PlaylistStatus constant name, which setStatus guarantees by
         * writing name().
         */
        static PlaylistStatus readStatus (ContextWrapper wrapper){

            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            // Must match the file name used in setStatus, or the status written there is never
            // seen here.
            String name = "com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager";

            // Open the shared preferences
            SharedPreferences sharedPreferences = wrapper.getSharedPreferences (name, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {

                // Is the status stored?
                if (sharedPreferences.contains ("STATUS")) {

                    String statusString = sharedPreferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name());
                    status = PlaylistStatus.valueOf (statusString);
                }
            }

            return status;
        }

        @Override
        public void onCreate () {

            super.onCreate ();

        }

        @Override
        protected void onHandleIntent (Intent intent) {

            // The system may deliver a null intent, which is ignored.
            if (intent != null) {

                String action = intent.getAction ();

                if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.LOAD".equals (action)) {

                    // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                    // reports true even for a request that will fail at once.
                    setStatus(PlaylistStatus.LOADING);

                    String filename = intent.getStringExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                    // The default maximum age of 86400000 ms is 24 hours; loadPlaylist treats zero
                    // or a negative value as no limit.
                    long maxAge = intent.getLongExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                    if (filename == null || "".equals (filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError (filename, null);

                    } else {

                        // Leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader was cancelled.
                        Playlist newPlaylist = loadPlaylist (filename, maxAge);

                        // Cancellation is checked before the result, so a cancelled load goes out
                        // as CANCELLED_LOADING on the ERROR broadcast even if a playlist came
                        // back.
                        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                                (playlistBuilder != null && playlistBuilder.isCancelled())) {

                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError (filename, null);

                        } else if (newPlaylist == null) {

                            // The status extra tells receivers why nothing loaded: NOT_FOUND,
                            // STALE or ERROR_LOADING. It stays LOADING when the loader was
                            // cancelled.
                            Intent broadcast = new Intent ();
                            broadcast.setAction ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name ());
                            broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast (broadcast);

                        } else {

                            if (newPlaylist != null) {

                                Intent broadcast = new Intent ();
                                broadcast.setAction ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                                // The status stays FRESH from loadPlaylist, and this broadcast
                                // carries only the filename, not a status.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast (broadcast);
                            }
                        }
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.EXPAND".equals (action)) {

                    setStatus(PlaylistStatus.EXPANDING);

                    // Works on a snapshot so a concurrent setCurrentPlaylist cannot swap the
                    // playlist partway through expansion.
                    Playlist complexPlaylist = currentPlaylist;
                    Playlist newPlaylist = null;

                    //  No current playlist?
                    if (complexPlaylist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, null);

                    } else {

                        String complexPlaylistId = complexPlaylist.id;

                        // All four ids default to 0, so the caller must supply each one for the
                        // getStringArray calls below.
                        int filesResId = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypeResId = intent.getIntExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
                        boolean save = false;
                        // An empty filename turns saving off, but a null one still reads the flag
                        // and then reaches savePlaylist, which reports ERROR_SAVING.
                        if (!"".equals (filename)) {
                            save = intent.getBooleanExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }

                        // A CANCEL that arrived before this point skips building entirely; the
                        // original playlist id identifies which expansion was cancelled.
                        if (cancelled) {

                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError (null, complexPlaylist.id);

                        } else {

                            //  Set up the builder
                            if (complexPlaylist == null) {
                                newPlaylist = null;
                            } else {

                                Resources res = getResources ();
                                if (res != null) {
                                    // The expander gets only id and name; the other metadata is
                                    // copied onto it before expand so the new playlist keeps it.
                                    playlistBuilder =
                                            new Playlist.PlaylistExpander (complexPlaylist.id,
                                                    complexPlaylist.name);
                                    if (playlistBuilder != null) {
                                        String[] files = res.getStringArray (filesResId);
                                        String[] titles = res.getStringArray (titlesResId);
                                        String[] descriptions = res.getStringArray (descriptionsResId);
                                        String[] trackTypes = res.getStringArray (trackTypeResId);
                                        playlistBuilder.annotation = complexPlaylist.annotation;
                                        playlistBuilder.creator = complexPlaylist.creator;
                                        playlistBuilder.image = complexPlaylist.image;
                                        playlistBuilder.info = complexPlaylist.info;
                                        // The four arrays are passed in the order files, titles,
                                        // descriptions, track types.
                                        newPlaylist = playlistBuilder
                                                .expand (files, titles, descriptions, trackTypes)
                                                .build();
                                    } else {
                                        newPlaylist = null;
                                    }
                                } else {
                                    newPlaylist = null;
                                }
                            }
                        }

                        //  Did the build get cancelled?
                        if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // Already reported before the builder was set up
                        } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {

                            // Covers a cancel from onStartCommand or onDestroy that reached the
                            // expander while it was working.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError (null, complexPlaylistId);

                        } else if (newPlaylist == null) {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError (null, complexPlaylistId);

                        } else {

                            // EXPANDED is set before saving; a save then moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (newPlaylist != null) {

                                Intent broadcast = new Intent ();
                                broadcast.setAction ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                                // The saved playlist is this expanded one, not the snapshot it was
                                // built from.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                sendBroadcast (broadcast);
                            }

                            if (save) {
                                savePlaylist (newPlaylist, filename);
                            }
                        }
                    }

                } else if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.SAVE".equals (action)) {
                    // Saves whatever the static playlist holds when this intent is handled; a null
                    // playlist or filename ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

                    savePlaylist (currentPlaylist, filename);

                } else if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
        }

        @Override
        public int onStartCommand (Intent intent, int flags, int startId) {

            if (intent != null) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // takes effect while the worker is still busy with an earlier intent; it is still
                // passed to super and queued, where onHandleIntent ignores it.
                if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.CANCEL".equals (intent.getAction ())) {
                    cancelled = true;
                    if (playlistFile != null) {
                        // The loader is cancelled by setting its state directly; the expander has
                        // a cancel method instead.
                        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (playlistBuilder != null) {
                        playlistBuilder.cancel();
                    }
                    // Ends the service, which runs onDestroy to cancel whatever the worker still
                    // has in progress.
                    stopSelf ();
                }
            }

            return super.onStartCommand (intent, flags, startId);
        }

        @Override
        public void onDestroy () {

            // During a save, playlistFile is the saving loader, so it is left alone and the write
            // can finish; otherwise a pending or running load is cancelled.
            if (status != PlaylistStatus.SAVING) {

                //  If the loader is working away, cause it to cancel as soon as it can
                if (playlistFile != null) {
                    if (playlistFile.isPending() || playlistFile.isRunning()) {
                        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
            }

            //  If the builder is doing something, cause it to cancel as soon as it can
            if (playlistBuilder != null) {
                if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                    playlistBuilder.cancel();
                }
            }

            super.onDestroy ();
        }

        /**
         * Validates first, then wraps the playlist in a new loader and writes it. Success sets
         * SAVED and sends PLAYLIST_SAVED; an IOException falls through to ERROR_SAVING and the
         * ERROR broadcast.
         */
        private void savePlaylist (Playlist playlist, String filename) {

            if (playlist == null || filename == null || "".equals (filename)) {

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError (filename, null);

            } else {

                setStatus(PlaylistStatus.SAVING);
                // Replacing the field lets onDestroy see this loader and know it is saving.
                playlistFile = new Playlist.PlaylistLoader (playlist);

                if (playlistFile == null) {
                    return;

                } else {

                    try {
                        playlistFile.save (this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent intent = new Intent ();
                        intent.setAction ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory (Intent.CATEGORY_DEFAULT);
                        intent.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast (intent);
                        // Returning here keeps the error report below for the exception path only.
                        return;

                    } catch (IOException Ex) {
                        Ex.printStackTrace ();
                    }

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }

        /**
         * Returns the playlist only when it was read without cancel or failure and is fresh. The
         * age is the time before the read minus the file's timestamp: with maxAge 86400000 and a
         * timestamp 5000 ms old, ageMS is 5000 and the playlist is FRESH; with a timestamp
         * 90000000 ms old it is STALE and null is returned. A timestamp in the future gives a
         * negative age, which is also STALE unless maxAge is 0 or less.
         */
        private Playlist loadPlaylist (String filename, long maxAge) {
            Playlist newPlaylist = null;
            playlistFile = new Playlist.PlaylistLoader ();

            if (playlistFile != null) {
                try {

                    long timeNow = System.currentTimeMillis ();
                    playlistFile.load (this, filename);

                    //  A cancelled read leaves the status as it was; a failed one sets ERROR_LOADING
                    if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                        long ageMS = timeNow - playlistFile.timestamp;
                        if (maxAge <= 0 || ageMS >= 0 && ageMS <= maxAge) {
                            // Stale data is never converted, so a STALE result still returns null.
                            newPlaylist = playlistFile.toPlaylist (this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } catch (FileNotFoundException Ex) {
                    // Caught before IOException, which it extends, so a missing file is reported
                    // apart from other read errors.
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace ();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            return newPlaylist;
        }

        /**
         * Updates the field and the preferences together; commit writes synchronously, so a
         * readStatus call that runs after this returns sees the new value.
         */
        private void setStatus (PlaylistStatus newStatus) {

            status = newStatus;
            String name = "com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager";

            // Open the shared preferences
            SharedPreferences sharedPreferences = getSharedPreferences (name, Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit ();
                if (editor != null) {

                    editor.putString ("STATUS", newStatus.name ());
                    editor.commit ();
                }
            }
        }

        /**
         * The status extra comes from the field, so every caller sets the status first; filename
         * and playlist id are added only when non-null.
         */
        private void broadcastError (String filename, String playlistId) {

            Intent broadcast = new Intent ();
            broadcast.setAction ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.ERROR");
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name ());

            if (filename != null) {
                broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
            }

            if (playlistId != null) {
                broadcast.putExtra ("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }

            sendBroadcast (broadcast);
        }
    }
