/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one at a time
 * on an IntentService worker thread. LOAD and EXPAND replace a single static current playlist,
 * which EXPAND and SAVE then read. Each step records a status in a field and in SharedPreferences,
 * so other components can poll it through readStatus and the is… helpers. Outcomes go out as
 * broadcasts, and error and not-loaded broadcasts carry the status name. A CANCEL intent is
 * handled in onStartCommand on the main thread, so it can flag a loader or expander that is
 * already running.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289654_PlaylistManager extends IntentService {
   /**
    * Last status set by setStatus; broadcastError and the not-loaded broadcast report its name.
    */
   private volatile PlaylistStatus status;
   /**
    * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
    * read it.
    */
   private static volatile Playlist currentPlaylist;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never reset, so it stays true until the instance is
    * destroyed.
    */
   private volatile boolean cancelled;

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
    * the stored string is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager", 0);
      if (prefs != null && prefs.contains("STATUS")) {
         String status = prefs.getString("STATUS", result.name());
         result = PlaylistStatus.valueOf(status);
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus ps = readStatus(contextWrapper);
      return ps == PlaylistStatus.EXPANDING;
   }

   /**
    * True while a LOAD or an EXPAND is in progress, as recorded by the last setStatus call in any
    * instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus ps = readStatus(contextWrapper);
      return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus ps = readStatus(contextWrapper);
      return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
   }

   public Audio289654_PlaylistManager() {
      super("Audio289654_PlaylistManager");
      // UNKNOWN is held only in the field; nothing reaches the preferences until the first
      // setStatus.
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
      // reaches a running job instead of waiting in the queue.
      if (intent != null) {
         String action = intent.getAction();
         if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
               this.expander.cancel();
            }

            // Stopping the service also runs onDestroy, which cancels pending or running work
            // again.
            this.stopSelf();
         }
      }

      // Passing every intent to super queues it for onHandleIntent, where CANCEL does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String action;
      if (intent != null) {
         action = intent.getAction();
         String filename;
         Playlist myPlaylist;
         Intent loadedIntent;
         Intent broadcast;
         Playlist playlist;
         if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, that is 24 hours.
            long maxAgeMS = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename gives ERROR_LOADING without attempting a load.
            if (filename != null && !"".equals(filename)) {
               myPlaylist = this.loadPlaylist(filename, maxAgeMS);
               // A cancel from any of the three sources gives CANCELLED_LOADING even if a playlist
               // was read, and the current playlist stays unchanged.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if (myPlaylist != null) {
                     if (myPlaylist != null) {
                        loadedIntent = new Intent();
                        loadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers read the new
                        // one; the status stays FRESH as set in loadPlaylist.
                        currentPlaylist = myPlaylist;
                        loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedIntent);
                     }
                  } else {
                     // A null result without a cancel sends whatever status loadPlaylist left:
                     // NOT_FOUND, STALE, or ERROR_LOADING, also when the loader itself failed.
                     loadedIntent = new Intent();
                     loadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
                     loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                     this.sendBroadcast(loadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            myPlaylist = currentPlaylist;
            if (myPlaylist != null) {
               String playlistId = myPlaylist.id;
               // A missing extra leaves 0, which getStringArray cannot resolve, so it throws
               // Resources.NotFoundException.
               int filesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
               // An empty filename disables the follow-up save; a null filename passes this test,
               // and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               playlist = null;

               // With the flag already set, playlist stays null, and the guard before
               // ERROR_EXPANDING keeps this the only broadcast unless the expander reports a
               // cancel.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, myPlaylist.id);
               } else if (myPlaylist != null) {
                  Resources res = this.getResources();
                  if (res != null) {
                     this.expander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.name);
                     if (this.expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        this.expander.annotation = myPlaylist.annotation;
                        this.expander.creator = myPlaylist.creator;
                        this.expander.image = myPlaylist.image;
                        this.expander.info = myPlaylist.info;
                        // The four arrays are passed in this order; the metadata copied from the
                        // old playlist carries over to the rebuilt one.
                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel seen by the expander wins over a built result, which is then discarded.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if (playlist != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.sendBroadcast(broadcast);
                  }

                  // The save runs after the expanded broadcast, moving the status on to SAVING and
                  // then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(playlist, filename);
                  }
               } else if (!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // With no current playlist, the error broadcast carries neither a filename nor an
               // id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
            // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            this.savePlaylist(playlist, filename);
         } else if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }

   }

   /**
    * Returns a playlist only when the status ends as FRESH. The time is taken before loading, so
    * load time does not count toward age. Example: maxAgeMS 86400000 and a timestamp 90000000 ms
    * before nowMS give an age of 90000000, which is STALE and returns null. A maxAgeMS of 0 or
    * less turns the check off, and a timestamp in the future also counts as stale.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMS) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            long nowMS = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = nowMS - this.loader.timestamp;
               if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            } else if (!this.loader.isCancelled()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught first to get
            // NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The save replaces the loader field, which is why onDestroy leaves the loader alone
         // while the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            // keeps the IOException handler below reachable for the compiler
            if (false) {
               throw (IOException) null;
            }

            // Any IOException from save skips the success broadcast and ends at ERROR_SAVING.
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   /**
    * commit writes synchronously, so readStatus sees the new value as soon as this returns; the
    * preferences name and key match readStatus.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager", 0);
      if (prefs != null) {
         SharedPreferences.Editor prefsEd = prefs.edit();
         if (prefsEd != null) {
            prefsEd.putString("STATUS", status.name());
            prefsEd.commit();
         }
      }

   }

   /**
    * The status name is always sent; the filename and the playlist id are added only when
    * non-null.
    */
   private void broadcastError(String name, String playlistID) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
      if (name != null) {
         errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", name);
      }

      if (playlistID != null) {
         errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }

      this.sendBroadcast(errorIntent);
   }

   @Override
   public void onDestroy() {
      // The loader is skipped while the status is SAVING, since it then holds the save; otherwise
      // a pending or running load is marked CANCELLED.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }
}
