/*
 * Runs playlist work on the IntentService worker thread: LOAD, EXPAND and SAVE intents reach
 * onHandleIntent, which calls loadPlaylist or savePlaylist and reports each outcome by broadcast.
 * Every status change goes through setStatus, which writes it to a field and to shared
 * preferences, so the static helpers can read it from any context. The loaded or expanded playlist
 * lives in a static field that outlives any one service instance. A CANCEL intent is caught in
 * onStartCommand, before it is queued, so it can flag the loader and expander of the intent that
 * is running.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289661_PlaylistManager extends IntentService {
  /**
   * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
   * onHandleIntent runs on the worker thread; volatile lets the worker see the change.
   */
  private volatile boolean cancelled;
  /**
   * Replaced only after a load or expansion that was not cancelled; EXPAND and SAVE read it as
   * their input.
   */
  private static volatile Playlist currentPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Holds the loader from the latest load or save, so onStartCommand and onDestroy can mark it
   * cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status;

  public Audio289661_PlaylistManager() {
    super("Audio289661_PlaylistManager");
    // The status starts only in this field; preferences keep the previous value until the first
    // setStatus.
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the file loads, is not cancelled or failed, and is fresh enough. If the
   * loader reports cancelled without throwing, the status stays whatever the caller set; if it
   * reports failed, the status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long freshTimeout) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before load runs, so time spent reading the file does not add to the
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long loadedAge =now - this.loader.timestamp;
          // A timeout of zero or less turns off the age check, and a timestamp later than now
          // counts as stale. Example: timeout 86400000 and a timestamp 90000000 ms before now give
          // an age of 90000000, so the status is STALE and null is returned.
          if (freshTimeout > 0 && (loadedAge < 0 || loadedAge > freshTimeout)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch comes before the IOException one because FileNotFoundException is a subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e2) {
        e2.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone; otherwise only a loader that is pending
    // or running is marked cancelled.
    if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
        // defaults to one day
        long maxAge = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
        // A missing or empty filename skips loading and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // A cancel that arrives during loading discards even a loaded playlist. The expander
          // field still holds the one from any earlier EXPAND, so its cancelled state counts here
          // too.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                Intent loadAnnounce = new Intent();
                loadAnnounce.setAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadAnnounce.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                loadAnnounce.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadAnnounce);
              }
            } else {
              // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
              // still LOADING if the loader reported cancelled without failing.
              Intent fail = new Intent();
              fail.setAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              fail.addCategory(Intent.CATEGORY_DEFAULT);
              fail.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
              fail.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(fail);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.EXPAND".equals(action)) {
        // Builds a new playlist from four string-array resources, named by resource ids in the
        // extras, plus the current playlist's id, name and metadata.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          String playlistId = basePlaylist.id;
          int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off. A null filename passes this check, but
          // savePlaylist then rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          // A cancel that arrives before expansion starts is reported without building anything.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
          } else if (basePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
              if (this.expander != null) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander pe = this.expander;
                // Metadata is copied from the base playlist so that the expanded one keeps it.
                pe.annotation = basePlaylist.annotation;
                pe.creator = basePlaylist.creator;
                pe.image = basePlaylist.image;
                pe.info = basePlaylist.info;
                playlist = pe.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This check comes before the result check, so a cancel during expansion wins even if
          // build returned a playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent expandAnnounce = new Intent();
              expandAnnounce.setAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandAnnounce.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandAnnounce.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(expandAnnounce);
            }
            // The save runs after currentPlaylist is replaced and the broadcast is sent, and moves
            // the status on to SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else if (!this.cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared playlist holds at this moment; a null playlist or filename
        // ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
      } else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Starting at true means every path that does not finish save, including a null playlist, a
    // null or empty filename and an IOException, reports ERROR_SAVING.
    boolean saveFailed = true;
    if (!(playlist == null || filename == null || "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a new loader and stores it in the field; with the status at SAVING,
      // onDestroy does not cancel it.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        // The status becomes SAVED before the broadcast, so a receiver that calls getStatus sees
        // the result.
        setStatus(PlaylistStatus.SAVED);
        saveFailed = false;
        Intent saveAnnounce = new Intent();
        saveAnnounce.setAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saveAnnounce.addCategory(Intent.CATEGORY_DEFAULT);
        saveAnnounce.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(saveAnnounce);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (saveFailed) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the stored status is current before
    // any broadcast that follows.
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers set the status before calling this.
    error.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      error.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      error.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(error);
  }

  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager", 0);
    // With no stored value yet, UNKNOWN is returned.
    if (prefs == null || !prefs.contains("STATUS")) {
      return result;
    }
    // valueOf throws IllegalArgumentException if the stored string is not a constant name.
    return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // EXPANDING also counts as loading.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // EXPANDING also counts as saving.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets other code replace the shared playlist directly, without a load or expand.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches an
    // intent that is still in onHandleIntent. The CANCEL intent is still passed on to super and
    // queued, and onHandleIntent then does nothing with it.
    if (intent != null && "com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // After stopSelf the service is destroyed, and intents still waiting in the queue are not
      // handled.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
