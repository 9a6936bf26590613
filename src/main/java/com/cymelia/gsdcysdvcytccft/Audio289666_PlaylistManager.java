/*
 * Runs playlist work on an IntentService worker thread. LOAD, EXPAND and SAVE intents load, expand
 * and save a Playlist, and each result is reported by broadcast. Every step records a
 * PlaylistStatus in an instance field and in SharedPreferences, so other components can follow
 * progress through the static getStatus helpers. The last loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE act on, so a LOAD or setLoadedPlaylist must come first. CANCEL
 * takes effect in onStartCommand on the calling thread, so it can reach a loader or expander while
 * the worker is busy.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio289666_PlaylistManager
extends IntentService
{  
  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the loader of the current load or save so onStartCommand and onDestroy can cancel it
   * from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;    

  private volatile Playlist.PlaylistExpander expander;              

  /**
   * Set by a CANCEL intent, and nothing shown here sets it back to false, so it stays true for the
   * rest of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives this service instance and other classes can read it through
   * getLoadedPlaylist; a successful load or expand replaces it.
   */
  private static volatile Playlist loadedPlaylist;          

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  // Returns null when the stored playlist is older than maxAgeMillis (a non-positive age accepts any file).
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    try
    {
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
        // The clock is read before the load, so age is measured from the start of the read; with
        // the one-day default of 86400000 ms, a file stamped 90000000 ms earlier gives age
        // 90000000 and is STALE, and a future timestamp gives a negative age and is also STALE
        // unless maxAgeMillis is non-positive.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled read returns null without changing the status, which stays as set by the
        // caller. A failed read returns null with ERROR_LOADING.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long age = now - loader.timestamp;
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }
        else if (!loader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    }
    catch (FileNotFoundException notFoundException)
    {
      // FileNotFoundException is a subclass of IOException, so this catch must stay ahead of the
      // general one or a missing file would be reported as ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }                              
    return playlist;
  }

  public Audio289666_PlaylistManager()
  {
    super("Audio289666_PlaylistManager");
  }

  /**
   * Reads the status that setStatus persisted in the same preferences file and returns UNKNOWN
   * when none is stored; Enum.valueOf throws IllegalArgumentException if the stored name is not a
   * PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the file name; a null
   * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast
   * carrying the name, which may be null.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // While the status is SAVING, onDestroy leaves this loader running, so a write in progress
      // is not cut off.
      setStatus(PlaylistStatus.SAVING);
      if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  // Keeps the status in memory and persists it so other components can query it.
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    if ((preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager", 0)) != null)
    {
      if ((editor = preferences.edit()) != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows,
        // and receivers that call getStatus see it.
        editor.commit();
      }
    }
  }

  /**
   * Callers set the failure status first, because the ERROR intent carries the current status
   * name; the file name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }

  /**
   * These helpers read the persisted status rather than the instance field, so any component with
   * a Context can use them.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Cancels work that is still running or pending, except the loader during SAVING; the expander
   * is cancelled in every status.
   */
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService calls this on one worker thread, one intent at a time, in the order the intents
   * were started.
   */
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding;      
    int trackTypesResId;      
    String saveFileName;      
    
    if (intent != null)
    {
      String action = intent.getAction();
      
      if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");

        // When the extra is absent the limit is 86400000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
            
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // This check comes after the load because a cancelled read returns null with no new
          // status; without it, a cancel would be reported as PLAYLIST_NOT_LOADED. An earlier
          // CANCEL also routes here through the cancelled flag.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
              
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before the broadcast, so receivers can fetch it with
              // getLoadedPlaylist; the status stays FRESH as loadPlaylist set it.
              loadedPlaylist = playlist;
              loadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          // A null or empty file name is reported as a load error before any read is tried.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.EXPAND".equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reading the static field once keeps the whole expansion on the same playlist, even if
        // setLoadedPlaylist replaces it meanwhile.
        Playlist currentPlaylist = loadedPlaylist;
        String playlistId = null;
        if (currentPlaylist != null)
        {
          playlistId = currentPlaylist.id;
          // Each of the four ids must name a string array resource; getStringArray throws
          // Resources.NotFoundException for an id it cannot find, including the default 0.
          int filesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          saveFileName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME");
          // A null name passes the empty-string test, so saving is still tried, and savePlaylist
          // then reports ERROR_SAVING for it.
          saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes id and name here, and the next lines copy the remaining header
              // fields, so the expanded playlist keeps the loaded playlist's metadata.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.annotation = currentPlaylist.annotation;
                playlistExpander.creator = currentPlaylist.creator;
                playlistExpander.image = currentPlaylist.image;
                playlistExpander.info = currentPlaylist.info;
                
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand so that a CANCEL arriving during expansion is reported as
          // CANCELLED_EXPANDING rather than EXPANDED or an error.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          }
          else if (expandedPlaylist != null)
          {
            // EXPANDED is stored first; if a save follows, savePlaylist moves the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFileName);
            }
          }
          else if (!cancelled)
          {
            // The !cancelled guard stops a cancel seen before expansion, which was already
            // reported as CANCELLED_EXPANDING, from also being reported as ERROR_EXPANDING.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No playlist is loaded, so playlistId is still null and the error intent carries
          // neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no loaded playlist or no file name, savePlaylist ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued. Marking the loader cancelled and
   * cancelling the expander signals the work that onHandleIntent may be running, and stopSelf
   * leads on to onDestroy.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
