/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and Audio289666_PlaylistManager
 * loads, expands and saves the list when it starts. onStart binds both services and registers
 * three broadcast receivers, and onStop undoes each step, so service references and receivers are
 * usable only between those two callbacks. The activity's playlist and the service's playlist are
 * reconciled on connect, and the activity may adopt the service's instance. Playback commands go
 * to the service as intents, and its state, position and title broadcasts drive the seek bar,
 * play/pause buttons and blinking time. Shuffle and repeat modes persist in shared preferences;
 * track info dialogs and ringtone setting (with permission prompts) hang off the per-track context
 * menu.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music-control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is built with this activity passed in for both.
 */
public class Audio289666 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean firstRun = true;
   /**
    * Static, so one helper is shared by every instance; isParentReachable asks it whether the
    * "material" parent is reachable.
    */
   private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

   /**
    * Set from onToolbarSwatchReady only when a real swatch colour (not -1) arrives, and painted as
    * the background of the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
    * under "StatusText" and compared with the no_track string to decide whether a stop should
    * blank the title.
    */
   private String statusText;
   /**
    * Set when the player service connects and nulled in onDestroy; onServiceDisconnected clears
    * only serviceBound, so most methods test this reference for null because clicks and broadcasts
    * can arrive before binding completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * Set in cacheConnection.onServiceConnected; CacheSyncTask and the download, cancel, rewind and
    * delete context actions use it directly and fall back to service intents when it is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Cancelled and nulled in onStop, which makes the loops in doInBackground stop early and
    * onPostExecute skip the adapter refresh.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
    * its rows and onSaveInstanceState reads the scroll offset from it.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's ScrollView, saved across recreation and reset to 0
    * whenever showTrackInfo loads new info so a new track starts at the top.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog to start
    * the fetch, and cleared when info arrives or the progress dialog is cancelled. It is saved as
    * "GettingTrackInfo" so a recreated activity knows a request was in flight.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
    * cleared by showTrackInfo once results arrive.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Set by the metadata listener when onError reports code -1 or -3; isNewUrl compares against it
    * so a stream URL that failed is not queried again and instead shows empty metadata.
    */
   volatile String lastFailedUrl;
   /**
    * Computed by Playlist.isExpandable from the track type and file arrays; when true the list
    * comes from the manager (load, expand, save on stop, reload on restart), otherwise it is built
    * synchronously from resources.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or list refresh with a service present plays track 0
    * and clears the flag; onCreate resets it to false.
    */
   private boolean pendingAutoPlay;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh options item, looked up only when needRefreshAction is set; expanding its action
    * view shows progress while the playlist expands.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
    * expands the refresh item once it is built; saved in the instance state for the same reason
    * across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
    * saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog should be visible; the dialog's OK and cancel handlers clear it,
    * and onCreate uses it to request a playlist with a cache age of 0.
    */
   boolean showingTrackInfo;
   /**
    * The list shown by the adapter; after onServiceConnected or PLAYLIST_LOADED it may be the very
    * object the service plays, so index and mode changes are then seen by both.
    */
   private Playlist playlist;
   private CacheLoader pendingTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
    * share actions use it for their fallback text.
    */
   int appNameResId = -1;
   /**
    * Ringtone request in progress: the code is the context menu group (1 ringtone, 2 notification,
    * 3 alarm) and pendingRingtoneType holds the playlist index later passed to setAsSound; -1 in
    * either means no request. Both survive the round trips through the system settings screen and
    * the permission dialog.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;
   /**
    * Overwritten in every onStart from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, created on first use.
    */
   private Toast toast = null;
   /**
    * Starting colours only; applyThemeColors in onCreate replaces both before any indicator is
    * tinted.
    */
   private int normalColor = -536870913;
   private int activeColor = -536870913;
   /**
    * serviceStarting is set as soon as bindService is issued, so onStart does not bind twice
    * before the connection arrives and onStop still unbinds a connection that never completed.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true; // for toolbar Share button
   /**
    * Flipped on each blink tick so the current-time label alternates between visible and
    * invisible.
    */
   private boolean blinkOn = false;
   /**
    * Created on the thread that constructs the activity, i.e. the main thread, so runnables posted
    * from task callbacks run where dialogs and views may be touched.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int lastRotation = -1;

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Runs after bindService in onStart or playTrack; it takes the service instance, refreshes
      // the controls and reconciles the two playlists so the screen and the service agree on which
      // list is current.
      @Override public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder carries a reference to the service itself, so the activity calls its methods
         // directly instead of only sending intents.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         updateSeekBar();
         // Paused playback of this screen's list is signalled by blinking the current time,
         // restored here because the receiver missed broadcasts while unbound.
         if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();

         if (playlist != null && audioService != null)
         {
            Playlist svcList = audioService.getPlaylist();

            // A service that already holds a non-empty list keeps playing it; only an empty or
            // missing service list is replaced by the activity's.
            if (svcList != null && svcList.size() != 0)
            {
               // Occurs when the activity loads the service's playlist from disk
               if (playlist.matches(svcList))
               {
                  // Adopting the service's instance means the index it advances is the index the
                  // adapter shows, with no copying between the two lists.
                  playlist = svcList;

                  // Start index 0 and auto-play off, so handing over or adopting a list on connect
                  // never starts playback by itself.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(svcList);
               }
            }
            else
            {
               // The service has no playlist yet, so pass it the activity's playlist
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // The deferred auto-play requested before the service was available is carried out now
            // that playTrack can reach it.
            if (pendingAutoPlay)
            {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }

         // Shuffle and repeat indicators are redrawn from the preferences, since getShuffleMode
         // and getRepeatMode read them first.
         updateModeIndicators();
      }

      @Override public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The cache service is reached through the same binder pattern as the player, and is
         // pointed at the cache file belonging to this screen's list.
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;
         cacheService.setCurrentCacheFile("Audio289666_cache.dat");
      }

      @Override public final void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // Any pending cache job is dropped when the cache service goes away.
         pendingTask = null;
      }
   };

   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      // Tick of BlinkTimer: shows the time label when blinkOn is set and hides it otherwise, then
      // flips the flag, so successive ticks toggle it; nothing happens until the label has been
      // looked up.
      @Override public final void run()
      {
         if (currentTimeView != null)
         {
            int blinkVisibility;
            if (blinkOn)
               blinkVisibility = View.VISIBLE;
            else
               blinkVisibility = View.INVISIBLE;
            currentTimeView.setVisibility(blinkVisibility);
            blinkOn = !blinkOn;
         }
      }
   });

   private Runnable progressUpdater = new Runnable()
   {
      // Polls the service position once a second; it reschedules itself only while the service
      // reports playing, so the loop ends by itself on pause or stop, and it is posted on the seek
      // bar so it also ends when seekBar is null.
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int pos = audioService.getPosition();
               // A position of -1 means the service has none yet, so the label shows "0:00"
               // instead of a formatted time.
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Must be assigned before execute, since doInBackground and onPostExecute read all state
       * through it.
       */
      Audio289666 owner;

      @Override
      protected final Boolean doInBackground(Void... ignore)
      {
         boolean changed;

         if (owner.playlist != null && owner.cacheService != null)
         {
            // Both network policies are read once per run, so a policy change mid-run takes effect
            // on the next run.
            boolean keepCached = NetworkState.isCacheAllowed();
            boolean canDownload = NetworkState.isDownloadAllowed();

            if (owner.audioService != null)
            {
               boolean serviceMatches = owner.playlist.matches(owner.audioService.getPlaylist());
               // When the service is playing a different list there is no current item here;
               // line-level decisions below also require serviceMatches, so no item of this list
               // is marked as playing.
               AudioItem serviceItem = serviceMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();

               int size = owner.playlist.size();
               changed = false;

               // The loop checks isCancelled on every item, so the cancel from onStop stops it
               // between items.
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = owner.playlist.getItem(i);

                  if (audioItem != null)
                  {
                     String urlString = audioItem.uri;
                     boolean currentItem = audioItem.isSameAs(serviceItem);

                     if (owner.cacheService.hasItem(urlString))
                     {
                        CacheItem cacheItem = owner.cacheService.getItem(urlString);

                        // A downloaded flag survives only if caching is allowed and the cached
                        // file exists; for example keepCached true but the file deleted makes
                        // isCachedFileAvailable false and the flag is cleared.
                        if (cacheItem.downloaded && !(keepCached && owner.isCachedFileAvailable(urlString)))
                        {
                           owner.cacheService.setDownloaded(urlString, false);
                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // Queued entries start downloading once downloads are allowed, except live
                        // streams and items that report themselves not downloadable.
                        if (canDownload && status == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                              owner.cacheService.download(audioItem.uri, false, false);
                        }
                        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                           && (!serviceMatches || !currentItem))
                        {
                           // Not playing according to the AudioService
                           owner.cacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item gets its status from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused; each of these sets changed even if the
                     // stored status was already the same, so the adapter refreshes on every run
                     // that finds a current item.
                     if (serviceMatches && currentItem)
                     {
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              owner.cacheService.setStatus(urlString, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              owner.cacheService.setStatus(urlString, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (owner.audioService.isPaused())
                        {
                           owner.cacheService.setStatus(urlString, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the downloaded flags are reconciled; play states are left
               // as stored.
               int size = owner.playlist.size();
               changed = false;

               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = owner.playlist.getItem(i);

                  if (audioItem != null)
                  {
                     String urlString = audioItem.uri;

                     if (owner.cacheService.hasItem(urlString)
                        && owner.cacheService.getItem(urlString).downloaded
                        && !(keepCached && owner.isCachedFileAvailable(urlString)))
                     {
                        owner.cacheService.setDownloaded(urlString, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else
         {
            changed = false;
         }

         return Boolean.valueOf(changed);
      }

      @Override protected final void onCancelled()
      {
      }

      @Override protected final void onPostExecute(Boolean changed)
      {
         // A cancelled task does not touch the adapter, because the activity may already be
         // stopped; otherwise the whole list is redrawn when anything changed.
         if (!isCancelled())
         {
            if (changed && owner.recyclerView != null)
            {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Broadcasts are ignored unless the service is holding a list matching this screen's, so
       * playback of another list leaves these controls alone.
       */
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingPlaylist())
         {
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
               // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
               // null or unknown text.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

               switch (state)
               {
                  case Preparing:
                     // Preparing a new track: take the title from the service, show the pause
                     // button, stop blinking and zero the time because the new track has not
                     // started.
                     if (audioService != null)
                     {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                     }

                     setPlayPauseVisible(true);
                     stopBlinking();
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                     break;

                  case Stopped:
                     resetSeekBar();
                     setPlayPauseVisible(false);
                     stopBlinking();
                     // On stop the title is blanked, except that a title already showing the
                     // no_track text (or none at all) is left as it is.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        String title = "";
                        setTrackTitle(title);
                     }
                     break;

                  case Playing:
                     // updateSeekBar sets the new duration and restarts the once-a-second position
                     // poll.
                     updateSeekBar();
                     setPlayPauseVisible(true);
                     stopBlinking();
                     break;

                  case Paused:
                     setPlayPauseVisible(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               // Rows are redrawn after each state change so each row reflects the new playback
               // state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // A missing position extra counts as 0.
                  int pos = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String npText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

               // Empty text becomes the no_track string; non-empty text arriving while the service
               // is stopped and a real title is displayed blanks the title instead, matching the
               // Stopped branch above.
               if (npText == null || npText.length() == 0)
                  npText = getString(R.string.no_track);
               else
               {
                  if (audioService != null)
                  {
                     AudioService.PlaybackState state = audioService.getPlaybackState();
                     if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        npText = "";
                  }
               }

               setTrackTitle(npText);
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
            {
               // Error messages replace the title line; a broadcast without a message changes
               // nothing.
               String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");

               if (message != null)
                  setTrackTitle(message);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the list is replaced: true when the service has no list or is
            // playing one matching the current screen list, meaning the service should follow this
            // screen onto the new list.
            boolean keepPlayerList = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().matches(playlist));

            // Modes are read from the preferences before the swap so the loaded list takes the
            // user's current shuffle and repeat choices rather than the ones stored with it.
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();

            // The manager hands the loaded list over through a static slot; null means there is
            // nothing to apply.
            Playlist newPlaylist = Audio289666_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               // The service's current track is carried over first, then the adapter, the
               // indicators and the saved file are updated from the same object.
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               savePlaylist();
               if (keepPlayerList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // Controls are refreshed for the new list, and blinking resumes when the service is
               // paused on a list matching it.
               updateSeekBar();
               if (audioService != null && isPlayingPlaylist()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlinking();
            }
         }
         else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Expand the playlist by default
            expandPlaylist();
         }
         else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean keepPlayerList = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();

            Playlist newPlaylist = Audio289666_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               if (keepPlayerList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The refresh progress stops whether or not a list came back.
            hideRefreshAction();
         }
         else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must be a PlaylistStatus constant name; only an expansion error
            // needs a response, which stops the refresh progress.
            String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
      }
   }

   final class TrackShowRunnable implements Runnable
   {
      AudioItem item;
      Audio289666 owner;

      /**
       * Carries the track whose info could not be read so the info dialog can still show the
       * track's own title and description.
       */
      TrackShowRunnable(Audio289666 audioActivity, AudioItem audioItem)
      {
         owner = audioActivity;
         item = audioItem;
      }

      @Override public void run()
      {
         // Empty metadata and null file info make showTrackInfo fill only title and description.
         owner.showTrackInfo(item, TrackMetadata.empty(), null);
      }
   }

   final class TrackInfoErrorRunnable implements Runnable
   {
      Audio289666 owner;

      TrackInfoErrorRunnable(Audio289666 audioActivity)
      {
         owner = audioActivity;
      }

      /**
       * Used when the progress dialog is prepared with no pending track: the progress dialog is
       * removed and the info dialog opens with the error text as its title and every other field
       * empty, which onPrepareDialog hides.
       */
      @Override public void run()
      {
         if (owner != null)
         {
            owner.removeDialog(3);
            String infoError = (owner != null ? owner.getString(R.string.error_opening_track_info) : "");

            owner.trackInfoTitle = infoError;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = "";
            owner.showingTrackInfo = true;
            owner.showDialog(2);
         }
      }
   }

   /**
    * Builds the controls, restores saved dialog and title state, then either joins a running
    * manager job, starts a load of the saved list, or builds a fixed list directly from resources.
    */
   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio289666_activity_title);

      // The controls layout is inflated into the stub; with NO_ID as the inflated id the inflated
      // view keeps the id declared in its own layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
         {
            // Failed to inflate - hide the layout
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
      if (previousButton != null)
         previousButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // The layout must contain the recycler view, since it is used here without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1)
         appNameResId = AppNameHelper.getAppNameResId(this);

      boolean restoringTrackInfo;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");

         pendingTrackInfoItem =
            (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

         // A pending track info request counts as showing track info
         restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The last title is shown at once so the bar is not empty until the service reconnects
         // and sends its own.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         // After recreation the expandable and refresh flags come from the bundle rather than
         // being recomputed.
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      pendingAutoPlay = false;

      // If the manager is already loading or expanding, for example after rotation, no second job
      // is started; its broadcast will deliver the list to the receivers registered in onStart.
      if (!Audio289666_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio289666_track_types, R.array.Audio289666_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;

            // Don't use a cached playlist while track info is being restored
            long maxAgeMillis = 86400000L;
            if (showingTrackInfo || restoringTrackInfo)
               maxAgeMillis = 0;

            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // Create the list without loading/expanding
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio289666/playlist_772900_703316_289666";
            expander = expander.withResources(this,
               R.array.Audio289666_track_files,
               R.array.Audio289666_track_titles,
               R.array.Audio289666_track_descriptions,
               R.array.Audio289666_track_types
            );
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();

            playlist = expander.build();

            refreshList();
         }
      }
      else
      {
         // If started while already loading/expanding, join the existing job

         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio289666_track_types, R.array.Audio289666_track_files);

            needRefreshAction = playlistExpandable;
         }

         // The refresh progress is shown only while an expansion, not a plain load, is running.
         if (Audio289666_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      WindowManager winManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

      Display display = winManager.getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 asks applyThemeColors to take colours from the toolbar theme until a swatch arrives
      // through onToolbarSwatchReady.
      applyThemeColors(-1);
   }

   @Override protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio289666_activity_title);
   }

   @Override protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Parent activities are listed in a string array resource.
    */
   @Override public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override protected boolean isDetailActivity()
   {
      return false;
   }

   @Override protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Request codes 1, 2 and 3 are the ringtone, notification and alarm groups from the context
      // menu; a grant sets the stored track as that sound type, and an empty result array means
      // the request was cancelled.
      switch (requestCode)
      {
      case 1:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
         }
      case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
      case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
         }
      default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending request is cleared after every result, granted, denied or forwarded to super.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the code used when opening the system write-settings screen; returning with
      // permission granted continues to the storage permission step with the stored request, while
      // returning without it drops the request.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingRingtoneType != -1)
            {
               requestWriteStoragePermission(pendingRequestCode, pendingRingtoneType);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The pending track is saved only while a fetch is in flight, so its absence on restore
      // means no fetch.
      if (pendingTrackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset can be read only while the dialog view exists and is showing; otherwise
      // the last stored value is kept.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override protected void onStart()
   {
      super.onStart();

      // Bind with BIND_AUTO_CREATE creates the player service if needed; the START action and
      // player type extra travel on the binding intent, and serviceStarting blocks a second bind
      // until onStop.
      playerType = PodcastPreferences.getDefaultPlayMode(this);
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent startServiceIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);

         startServiceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

         bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start and unbound on every stop.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is created and registered only when null; onStop unregisters and nulls all
      // three, so every start registers one fresh set.
      if (audioServiceReceiver == null)
      {
         IntentFilter audioServiceFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, audioServiceFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, ringtoneFilter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, playlistFilter);
      }

      // Controls are refreshed now from whatever service reference is held; onServiceConnected
      // repeats this once binding completes.
      updateSeekBar();
   }

   @Override protected void onUserLeaveHint()
   {
   }

   @Override protected void onRestart()
   {
      super.onRestart();

      // On return to the activity an expandable list is refreshed from the manager's current
      // state: expanded lists are re-expanded, saved lists reloaded with the 24-hour age limit.
      if (playlistExpandable)
      {
         AdHelper.refresh();
         PlaylistStatus status = Audio289666_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override protected void onResume()
   {
      super.onResume();
   }

   @Override protected void onPause()
   {
      super.onPause();
      // Scroll position, current track and playback state go to this activity's preferences;
      // refreshList reads the scroll position back.
      saveListPosition();
      retainingInstance = false;
   }

   @Override protected void onStop()
   {
      super.onStop();

      // The list is saved unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio289666_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding is done when bound or still binding, and both flags are cleared so the next
      // onStart binds again.
      if (serviceBound || serviceStarting)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }
      unbindService(cacheConnection);
      cacheServiceBound = false;

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached view references are dropped so they are looked up afresh; a null trackTitleView
      // also makes the next updateSeekBar take the title from the service.
      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   @Override protected void onDestroy()
   {
      super.onDestroy();

      // A running info fetch is cancelled so its result is not delivered to a destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackInfoItem = null;
      audioService = null;

      if (blinker != null)
         blinker.stop();
   }

   @Override public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Radio items in the shuffle and repeat submenus are checked from the stored modes each time
      // the menu opens.
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            int itemToSelect = R.id.shuffle_mode_off;

            switch (mode)
            {
            case SHUFFLE:
               itemToSelect = R.id.shuffle_mode_on;
               break;

            case SEQUENTIAL:
               itemToSelect = R.id.shuffle_mode_off;
               break;

            default:
               break;
            }

            item = subMenu.findItem(itemToSelect);

            if (item != null)
               item.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int itemToSelect = R.id.repeat_mode_off;

            switch (mode)
            {
            case OFF:
               itemToSelect = R.id.repeat_mode_off;
               break;

            case ONE_TRACK:
               itemToSelect = R.id.repeat_mode_single;
               break;

            case ALL_TRACKS:
               itemToSelect = R.id.repeat_mode_all;
               break;

            default:
               break;
            }

            item = subMenu.findItem(itemToSelect);

            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
      // is removed from the menu.
      if (shareActionEnabled)
      {
         MenuItem actionShare = menu.findItem(R.id.share);
         if (actionShare != null)
         {
            actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (actionShare != null)
            {
               actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               actionShare.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only for expandable lists; if progress was requested before the
      // menu existed, it starts now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override public boolean onOptionsItemSelected(MenuItem item)
   {
      // Shuffle items, and repeat items when there is no playlist, leave consumed false so super
      // also gets the selection.
      boolean consumed = true;

      switch (item.getItemId())
      {
         case R.id.stop:
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(),  null,  this,  audioService.getClass()));
            break;
         }

         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }

         case R.id.refresh:
         {
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
         }

         // Builds the share text from the service's now-playing title when it has a track, adding
         // the URI for remote items, for example the listening_to text for "Song" followed by a
         // space and the stream URI.
         case R.id.share:
         {
            String message = "";

            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  message = getString(R.string.listening_to, title);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  if (message.length() > 0)
                     message += " ";
                  message += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               message = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing to describe, the share text names the app.
            if (message.length() == 0)
               message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               consumed = false;
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               consumed = false;
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               consumed = false;
            break;
         }

         default:
            consumed = false;
            break;
      }

      return consumed || super.onOptionsItemSelected(item);
   }

   /**
    * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
    * fetched; each is created once per id until removeDialog, and onPrepareDialog runs before
    * every show.
    */
   @Override protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
      case 2:
         {
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // Both dismissal paths clear showingTrackInfo so a recreated activity does
                     // not reopen the dialog.
                     showingTrackInfo = false;
                  }
               })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
            .create();
            break;
         }

      case 3:
         {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                  // next showDialog(3) builds and prepares a fresh one.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });

            break;
         }

      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   @Override protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Each info section (artist, album, year, stream statistics, description) is shown only when
      // its text is non-empty; otherwise its heading, divider and text are all hidden, and a
      // missing title falls back to track_has_no_title.
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  titleText.setText(trackInfoTitle);
               else
                  titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the previous scroll position
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the dialog's layout, when the
                     // ScrollView knows its content height.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Preparing the progress dialog starts the fetch: live streams use MetadataTask unless
         // the URL failed before, assets use AssetInfoTask on an opened file descriptor, and other
         // tracks use FileInfoTask; every path ends in showTrackInfo.
         final AudioItem item = pendingTrackInfoItem;

         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               if (isNewUrl(item.uri))
               {
                  pendingTrackInfoItem = item;
                  MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener()
                  {
                     @Override
                     public void onError(String html, int code)
                     {
                        // Only error codes -1 and -3 mark the URL as failed; other errors leave it
                        // eligible for another request.
                        if (code == -1 || code == -3)
                           lastFailedUrl = html;
                     }

                     @Override
                     public void onMetadataLoaded(TrackMetadata metadata)
                     {
                        showTrackInfo(item, metadata, null);
                     }
                  };
                  MetadataTask shoutcastTask = new MetadataTask(listener);
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[] {item.uri});
               }
               else
               {
                  // A URL that failed before skips the request and shows the track's own fields.
                  showTrackInfo(item, TrackMetadata.empty(), null);
               }
            }
            else
            {
               pendingTrackInfoItem = item;
               TrackInfoCallback listener = new TrackInfoCallback()
               {
                  @Override
                  public void onTrackInfo(TrackInfo info)
                  {
                     showTrackInfo(item, TrackMetadata.empty(), info);
                  }
               };

               if (item.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try
                  {
                     String url = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Assets are resolved against the playlist folder: folder "music" and uri
                     // "a.mp3" give "music/a.mp3", while a null or empty folder leaves "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null)
                        handler.post(new TrackShowRunnable(this, item));
                  }
               }
               else
               {
                  FileInfoTask remoteTask = new FileInfoTask(listener);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[] {item.uri});
               }
            }
         }
         else if (handler != null)
         {
            // With no pending track there is nothing to fetch, so an error info dialog replaces
            // the progress dialog.
            handler.post(new TrackInfoErrorRunnable(this));
         }
      }
   }

   /**
    * Context menu items carry the playlist position as their item id and the action as their group
    * id; items without a position go straight to super.
    */
   @Override public boolean onContextItemSelected(MenuItem menuItem)
   {
      boolean itemHandled = true;
      int itemPos = menuItem.getItemId();

      if (itemPos != -1)
      {
         switch (menuItem.getGroupId())
         {
         // Ringtone, notification and alarm first need the system write-settings permission
         // (always granted below API 23), then storage permission; each request stores the group
         // and position for the callbacks.
         case 1:  // ringtone
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
                  requestWriteStoragePermission(1, itemPos);
               else
                  requestWriteSettingsPermission(1, itemPos);
            }
            break;

         case 2:  // notification
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
                  requestWriteStoragePermission(2, itemPos);
               else
                  requestWriteSettingsPermission(2, itemPos);
            }
            break;

         case 3:  // alarm
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
                  requestWriteStoragePermission(3, itemPos);
               else
                  requestWriteSettingsPermission(3, itemPos);
            }
            break;

         case 4:  // share
            if (shareMenuEnabled)
            {
               Intent shareIntent = null;

               // The share text for the chosen row is built from its tags and URI; a missing
               // playlist or row shows an error toast instead.
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemPos);
                  if (audioItem != null)
                  {
                     String message = buildNowPlayingText(audioItem);

                     if (message.length() == 0)
                        message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;

         case 6:  // track info
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemPos);
               if (audioItem != null)
               {
                  // The info fetch starts from onPrepareDialog, which reads this pending track.
                  pendingTrackInfoItem = audioItem;
                  showDialog(3);
               }
            }
            break;

         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemPos);
               // Downloads start only for downloadable items that are not live streams; without a
               // bound cache service the same request goes out as a DOWNLOAD intent, here with
               // auto-play on.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (cacheService != null)
                  {
                     cacheService.download(audioItem.uri, false, true);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                     startService(cacheIntent);
                  }

                  getEventPrefix();
                  getActivityTitleForAnalytics();
               }
            }
            break;

         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemPos);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (cacheService != null)
                  {
                     cacheService.download(audioItem.uri, false, false);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         case 13:
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(itemPos);
               if (audioItem != null)
                  cacheService.cancelDownload(audioItem.uri);
            }
            break;

         case 14:
            playTrack(itemPos);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;

         case 15:
            playTrack(itemPos);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;

         case 16:
            if (audioService != null && playlist != null)
            {
               // Pause and stop are sent only when the service is playing this list with the
               // chosen row as its current index.
               boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemPos);

               if (isPlaying)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
            }
            break;

         case 17:
            if (audioService != null && playlist != null)
            {
               boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemPos);

               if (isPlaying)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
            break;

         case 18:
            if (audioService != null && playlist != null)
            {
               boolean refreshNeeded = false;
               // Rewind: the current track seeks to 0 and both current and other tracks have their
               // stored progress reset to 0 in the cache service, followed by one list redraw.
               boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemPos);

               if (isPlaying)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                     cacheService.setProgress(playlist.getUri(itemPos), 0);
                  refreshNeeded = true;
               }
               else
               {
                  if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(itemPos), 0);
                     refreshNeeded = true;
                  }
               }

               if (refreshNeeded)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;

         case 19:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemPos);
               if (audioItem != null)
               {
                  // Removal goes through the cache service when bound, otherwise through a DELETE
                  // intent.
                  if (cacheService != null)
                  {
                     cacheService.deleteItem(audioItem.uri);
                  }
                  else
                  {
                     Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         default:
            itemHandled = super.onContextItemSelected(menuItem);
            break;
         }
      }
      else
      {
         itemHandled = super.onContextItemSelected(menuItem);
      }

      return itemHandled;
   }

   @Override public final void onItemClick(int position)
   {
      // Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
      if (position >= 0)
      {
         playTrack(position);
         getEventPrefix();
         getActivityTitleForAnalytics();
      }
   }

   @Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Menu entries use group ids for the action and the row position as the item id, matching
      // the switch in onContextItemSelected; the ringtone entry appears only on devices with a
      // phone radio.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6,  position,  0,  R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasCellularNetwork())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         // Play hands the activity's list to the service and starts it at the list's current
         // index, or 0 without a list.
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent playTrackIntent =
                  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               playTrackIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", currentIndex);
               playTrackIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
               startService(playTrackIntent);

               getEventPrefix();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(),  null,  this,  audioService.getClass()));
         }
         else if (viewId == R.id.prev)
         {
            // When the service is playing this list the service moves the track; otherwise only
            // the highlighted index moves in the local list and the rows are redrawn.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               String message = getString(R.string.audio_shuffle_is_on);
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
               String message = getString(R.string.audio_shuffle_is_off);
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // new mode.
            switch (repeatMode)
            {
            case OFF:
               {
                  String message = getString(R.string.repeating_current_song);
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
               }
               break;

            case ONE_TRACK:
               {
                  String message = getString(R.string.repeating_all_songs);
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
               }
               break;

            case ALL_TRACKS:
               {
                  String message = getString(R.string.repeat_is_off);
                  setRepeatMode(Playlist.RepeatMode.OFF, message);
               }
               break;

            default:
               break;
            }
         }
      }
   }

   @Override protected void onToolbarSwatchReady(int color, int bodyTextsColor)
   {
      // -1 means no swatch colour, so the controls background is left alone but text colours are
      // still applied.
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(bodyTextsColor);
   }

   @Override public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that a configuration change is retaining the instance; onPause clears the mark.
      retainingInstance = true;
      Object instance = super.onRetainCustomNonConfigurationInstance();
      return instance;
   }

   @Override protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }


   /************ methods ************/

   private void applyThemeColors(int bodyTextsColor)
   {
      // -1 means take the text colour of the toolbar theme (kept unchanged if the theme attribute
      // is missing); any other value is used as the text colour directly.
      if (bodyTextsColor == -1)
      {
         int bodyTextThemId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

         if (bodyTextThemId != 0)
            normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, bodyTextThemId));
      }
      else
      {
         normalColor = bodyTextsColor;
      }

      // activeColor starts equal to normalColor and, when the theme resolves, becomes the theme's
      // inactive variant of it; the shuffle and repeat indicators use it while their mode is off.
      activeColor = normalColor;

      int bodyTextThemId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (bodyTextThemId != 0)
         activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, bodyTextThemId), normalColor);

      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      play = (ImageView)findViewById(R.id.pause);
      if (play != null)
         play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(normalColor);
      title = (TextView)findViewById(R.id.time_current);
      if (title != null)
         title.setTextColor(normalColor);

      ImageView btn = (ImageView)findViewById(R.id.prev);
      if (btn != null)
         btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      btn = (ImageView)findViewById(R.id.next);
      if (btn != null)
         btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

      btn = (ImageView)findViewById(R.id.indicator_shuffle);
      if (btn != null)
         btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      btn = (ImageView)findViewById(R.id.indicator_repeat);
      if (btn != null)
         btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      title = (TextView)findViewById(R.id.time_total);
      if (title != null)
         title.setTextColor(normalColor);
   }

   private void setTrackTitle(String title)
   {
      // statusText is updated even when the view is missing, so the title can still be saved and
      // restored.
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setCurrentTimeText(String text)
   {
      // The view is looked up once and cached until onStop; other lookups here follow the same
      // pattern.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Selects the row, then plays it only when the adapter has an item at that index and the
    * service exists; the index goes in the play intent.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

      if (currentItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached title view makes updateSeekBar take the new title from the service.
         trackTitleView = null;

         // If not yet bound, the play intent doubles as the binding intent, and the connection
         // callback refreshes the controls.
         if (!serviceBound)
         {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // RecyclerView.NO_POSITION (-1) when no row is fully visible is stored as 0.
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

         // Save the first position value in SharedPreferences
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisibleItem);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void refreshList()
   {
      if (recyclerView != null)
      {
         // The adapter is created once with this activity as its listeners; later refreshes only
         // swap the playlist it shows.
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this,
               this, this, playlist, R.layout.audio_list_row_audio289666));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(firstVisibleItem);
         }

         // Deferred auto-play plays track 0 when the service is stopped, or paused on a list that
         // does not match this one; the request is cleared either way.
         if (pendingAutoPlay && playlist != null && audioService != null)
         {
            Playlist svcList = audioService.getPlaylist();
            boolean valid = playlist.matches(svcList);

            if (audioService.isStopped() ||
               audioService.isPaused() && !valid)
               playTrack(0);

            pendingAutoPlay = false;
         }
      }
   }

   private void loadPlaylist(long maxCacheAgeMillis)
   {
      // The manager loads the JSON file unless it is older than the given age; it answers with
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.LOAD", null, this, Audio289666_PlaylistManager.class);
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289666_playlist.json");
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
      startService(intent);
   }

   private void expandPlaylist()
   {
      Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289666_PlaylistManager.class);
      // A skeleton list carrying path, source, modes and this class's name is handed to the
      // manager through its static slot before the service starts, then expanded from the resource
      // arrays named in the extras and saved after expanding.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio289666/playlist_772900_703316_289666";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio289666_PlaylistManager.setLoadedPlaylist(expander.build());
      int fileListId = R.array.Audio289666_track_files;
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", fileListId);
      int titleListId = R.array.Audio289666_track_titles;
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", titleListId);
      int descriptionsListId = R.array.Audio289666_track_descriptions;
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsListId);
      int playlistTypesResId = R.array.Audio289666_track_types;
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistTypesResId);
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289666_playlist.json");
      intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Show the "refresh" action progress while the playlist expands
      showRefreshAction();
   }

   private void savePlaylist()
   {
      Intent savePlaylistIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289666.PlaylistManager.action.SAVE", null, this, Audio289666_PlaylistManager.class);
      savePlaylistIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289666_playlist.json");
      // The manager takes the list to save from its static slot, so that slot must be filled
      // before the service is started.
      Audio289666_PlaylistManager.setLoadedPlaylist(playlist);
      startService(savePlaylistIntent);
   }

   // Hands the given playlist to the service, keeping the service's current track
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         // Playlist.reset runs only when the service already holds a list.
         Playlist svcList = audioService.getPlaylist();

         if (svcList != null)
         {
            Playlist.reset();

            // When the service list is a different object from the activity's, the new list is
            // handed over only if it matches the service list; the current index is carried
            // across, by the service's index when that still points at the service's current item,
            // otherwise by searching the new list for that item, first as an object then by URI.
            if (!svcList.equals(playlist))
            {
               if (!svcList.matches(newPlaylist))
                  return;

               int index = svcList.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // An index of -1 or one out of range leaves the new list's current index as it was.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // The new list records the service's playback state so the adapter shows the right
            // state for it.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Formats a track as its title with artist, album and year in brackets, then the URI for remote
    * tracks, wrapped in the listening_to text; for example artist "A" and year "Y" without album
    * give "T (A, Y)". A track without a title is described by its URI.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String npText = "";

      if (item != null)
      {
         String title = item.title;

         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            npText = title;

            if (haveArtist || haveAlbum || haveYear)
            {
               npText += " (";

               if (haveArtist)
               {
                  npText += artist;
                  if (haveAlbum)
                     npText += ", " + album;
                  if (haveYear)
                     npText += ", " + year;
               }
               else if (haveAlbum)
               {
                  npText += album;
                  if (haveYear)
                     npText += ", " + year;
               }
               else if (haveYear)
               {
                  npText += year;
               }

               npText += ")";
            }

            if (item.isRemote())
            {
               if (npText.length() > 0)
                  npText += " ";

               npText += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
         {
            npText = item.uri;
         }
      }

      npText = getString(R.string.listening_to, npText);

      return npText;
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventPrefix()
   {
      return "Audio".toLowerCase() + "_event";
   }

   private void showRefreshAction()
   {
      // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
      // progress later.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

      startProgressWhenReady = false;
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         // SEQUENTIAL (and any unknown mode) shows the shuffle icon in activeColor; SHUFFLE keeps
         // the icon and tints it normalColor.
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         // OFF uses the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
         // normalColor, ALL_TRACKS the plain repeat icon in normalColor.
         switch (repeatMode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void startBlinking()
   {
      if (blinker != null)
         blinker.start();
   }

   private void stopBlinking()
   {
      // Blinking is stopped only once the time label is known, and the label is left visible so a
      // stop never leaves it hidden mid-blink.
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   private void updateSeekBar()
   {
      // The seek bar is looked up on every call, since onStop drops the cached reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         // The bar is enabled only while the service holds a list matching this one; its maximum
         // is the track duration and the position poll starts when the service is playing.
         boolean showSeekBar = audioService != null && isPlayingPlaylist();
         if (showSeekBar)
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               if (trackTitleView == null)
               {
                  String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }

               int pos = audioService.getPosition();

               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int totalTime = audioService.getDuration();

               if (totalTime != -1)
               {
                  setTotalTimeText(TimeFormatter.format(totalTime));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek, and only while the service still holds this list; the
                  // time label follows the drag either way.
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isPlayingPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {}
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            setPlayPauseVisible(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   private void setPlayPauseVisible(boolean isPlaying)
   {
      // Pause shows only when playing and the service holds this list; in every other case play is
      // shown.
      if (isPlaying && isPlayingPlaylist())
      {
         if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
         if (playButton != null)
            playButton.setVisibility(ImageButton.GONE);
         if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
         if (pauseButton != null)
            pauseButton.setVisibility(ImageButton.VISIBLE);
      }
      else
      {
         if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
         if (playButton != null)
            playButton.setVisibility(ImageButton.VISIBLE);
         if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
         if (pauseButton != null)
            pauseButton.setVisibility(ImageButton.GONE);
      }
   }

   /**
    * True when the service holds a list matching this screen's, whether or not audio is actually
    * playing.
    */
   boolean isPlayingPlaylist()
   {
      boolean playing = false;

      if (audioService != null && playlist != null)
      {
         Playlist svcList = audioService.getPlaylist();
         playing = playlist.matches(svcList);
      }

      return playing;
   }

   boolean isCachedFileAvailable(String url)
   {
      // True only when the cache service is bound, the URL is non-empty and the file at the cache
      // path exists.
      return cacheService != null && url != null && url.length() > 0
         && new File(cacheService.getFilePath(url)).exists();
   }

   boolean isNewUrl(final String url)
   {
      // A null URL is never new; any other URL is new unless it equals the last failed one.
      boolean isNewUrl = false;

      if (url != null)
      {
         if (!url.equals(lastFailedUrl))
            isNewUrl = true;
      }

      return isNewUrl;
   }

   /**
    * May be called from task callbacks, so the fetch state is cleared at once and all dialog and
    * field work is posted to the main-thread handler.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The progress dialog is removed before the info dialog is shown in its place.
               removeDialog(3);
               // Metadata counts only when it is not the shared empty instance; the stream's song
               // title then follows the track title after a blank line, and the statistics block
               // lists status, listeners, peak, maximum and bitrate on separate lines.
               if (metadata != null && metadata != TrackMetadata.empty())
               {
                  String NL = System.getProperty("line.separator");

                  if (metadata.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
                  else
                     trackInfoTitle = item.title;

                  String listenersText = getString(R.string.metadata_current_listeners,
                     metadata.currentListeners, metadata.uniqueListeners);
                  String peakListeners = getString(R.string.metadata_peak_listeners,
                     metadata.peakListeners);
                  String maxListeners = getString(R.string.metadata_max_listeners,
                     metadata.maxListeners);
                  String bitrate = getString(R.string.metadata_bitrate,
                     metadata.bitrate);
                  String status = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                     getString(R.string.metadata_status_offline));

                  trackInfoShoutcast = status + NL +
                     listenersText + NL +
                     peakListeners + NL +
                     maxListeners + NL +
                     bitrate;
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are the file's tags. A stream, or tags that could not be
               // read, leave them blank, and onPrepareDialog hides those rows.
               trackInfoArtist = info != null ? info.artist : "";
               trackInfoAlbum = info != null ? info.album : "";
               trackInfoYear = info != null ? info.year : "";

               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }
   }

   /**
    * Shuffles the activity's list and, when the service holds another order, the service's list
    * too; when both are the same object it has just been shuffled, hasSameOrder is true and it is
    * not shuffled a second time.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      Playlist playlist2 = null;

      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      if (audioService != null)
         playlist2 = audioService.getPlaylist();

      if (playlist2 != null)
      {
         playlist2.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean shuffleNeeded = true;

            if (playlist != null)
               shuffleNeeded = !playlist2.hasSameOrder(playlist);

            if (shuffleNeeded)
               playlist2.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      // The mode is stored under "PLAYLIST_MODE" so getShuffleMode returns it on later reads.
      SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());

            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Repeat mode goes to the service, the activity's list, the indicator and the "REPEAT_MODE"
    * preference.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());

            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode currentMode = null;

      // The stored name wins; Enum.valueOf never returns null, so the fallback to the playlist,
      // the service or SEQUENTIAL applies only when no preferences object is returned, and an
      // unknown stored name throws.
      SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
         currentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (currentMode == null)
      {
         if (playlist != null)
            currentMode = playlist.shuffleMode;
         else if (audioService != null)
            currentMode = audioService.getShuffleMode();
         else
            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return currentMode;
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode currentMode = null;

      // Same rule as getShuffleMode, with OFF as the default.
      SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
         currentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      if (currentMode == null)
      {
         if (playlist != null)
            currentMode = playlist.repeatMode;
         else if (audioService != null)
            currentMode = audioService.getRepeatMode();
         else
            currentMode = Playlist.RepeatMode.OFF;
      }

      return currentMode;
   }

   private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons and tells them apart by the button argument; back or
      // outside taps go to cancelListener.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private String getSoundTypeName(int soundType)
   {
      String soundTypeName;

      // Only the three RingtoneManager types are named; any other value throws
      // IllegalArgumentException.
      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            soundTypeName = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return soundTypeName;
   }

   private boolean hasCellularNetwork()
   {
      // Without a TelephonyManager the device is assumed to have a cellular radio; PHONE_TYPE_NONE
      // means it has none.
      boolean hasCellular = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
          hasCellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return hasCellular;
   }

   private void requestWriteStoragePermission(int requestCode, int position)
   {
      // Stores the request first so the permission callbacks can finish it; if storage permission
      // is missing, a rationale dialog or a direct request follows and the result arrives in
      // onRequestPermissionsResult with the same code, otherwise the sound is set at once.
      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      if (ContextCompat.checkSelfPermission(this,
         android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int button)
                  {
                     switch (button)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio289666.this,
                              new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingRingtoneType = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                  }
               });
         }
         else
         {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
               new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
      else
      {
         // Permission has already been granted
         switch (requestCode)
         {
            case 1:
               setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   private void requestWriteSettingsPermission(int requestCode, int position)
   {
      // The write-settings permission can only be granted on the system screen, so after
      // confirmation that screen opens with result code 50, handled by onActivityResult; declining
      // clears the stored request.
      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
               switch (button)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));

                     startActivityForResult(intent, 50);
                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
         });
   }

   private boolean canWriteSettings()
   {
      boolean canWrite = true;

      // Below API 23 (M) there is no runtime write-settings check, so true is returned.
      if (Build.VERSION.SDK_INT >= 23 /* Build.VERSION_CODES.M */)
         canWrite = Settings.System.canWrite(this);

      return canWrite;
   }

   /**
    * Hands the chosen track to SetRingtoneService after checking that external storage is mounted,
    * the index is valid, the track is not a live stream and, for a ringtone, the device has a
    * phone radio; each failed check shows its own toast.
    */
   private void setAsSound(int index, int ringtoneType)
   {
      boolean isMounted = "mounted".equals(Environment.getExternalStorageState());

      if (isMounted)
      {
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.isValidIndex(index) ?
               playlist.getItem(index) : null;
            if (selectedItem != null)
            {
               if (selectedItem.type.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent Bad7RingtoneIntent = new Intent(this, SetRingtoneService.class);
                  Bad7RingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  Bad7RingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  Bad7RingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                  startService(Bad7RingtoneIntent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private void showToast(String message)
   {
      // Empty or null messages are dropped; one Toast is reused with its text replaced for each
      // message.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
}
