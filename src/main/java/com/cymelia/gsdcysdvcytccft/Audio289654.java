package com.cymelia.gsdcysdvcytccft;

import android.Manifest;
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

//
// Main activity for Audio289654 audio list
//
public class Audio289654 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Set only from onToolbarSwatchReady() and only for a swatch other than -1.
   */
  private int toolbarColor;                                                   // Toolbar swatch color

  private static AndromoActivity.ActivityHelper sParentChecker =              // Used to check whether the parent is reachable
    new AndromoActivity.ActivityHelper();

  private static boolean sEnabled = true;

  private String statusText;                                                  // Last track title text that was set

  // Themes
  int appNameResId = -1;                                                           // Current color theme ID


  //-----------------------------------------------------------------------------
  // Static methods
  //-----------------------------------------------------------------------------

  private static String getEventName()
  {
    // Example: "Audio" + "_event" lowercased gives "audio_event".
    return ("Audio" + "_event").toLowerCase();
  }  


  //-----------------------------------------------------------------------------
  // Member variables
  //-----------------------------------------------------------------------------

  // View objects
  protected RecyclerView recyclerView;                                        // List view
  protected LinearLayoutManager layoutManager;

  // Buttons
  private MenuItem refreshMenuItem;                                           // "Refresh" action menu item

  // Data objects
  private AudioServiceReceiver audioServiceReceiver;                          // Broadcast receiver for audio service
  /**
   * Set only in onServiceConnected() and cleared in onServiceDisconnected() and onStop().
   * playTrackAt() uses it to decide whether to bind.
   */
  private boolean serviceBound = false;                                       // Whether audio service is bound to the activity
  /**
   * Set when a bind is requested. It keeps onStart() from binding again while the connection is
   * pending, and is cleared only in onStop() once the service is bound.
   */
  private boolean serviceBinding = false;                                     // Whether audio service is in process of binding
  private Playlist playlist;                                                  // Associated playlist object
  private AudioService audioService;                                          // The main audio service
  private ServiceConnection serviceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
        // The binder is expected to be a ServiceBinder; any other type makes this cast throw
        // ClassCastException.
        ServiceBinder serviceBinder = (ServiceBinder)(binder);
        audioService = (AudioService)(serviceBinder.serviceRef.get());
        serviceBound = true;

        // This runs after audioService is set, because updateSeekBar() does nothing useful while
        // the service is null.
        updateSeekBar();

        // If service is currently paused, start the blinker
        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          if (blinker != null)
            blinker.start();

        // See if the service is currently playing a playlist; if so, we should try to
        // keep using that playlist instead of the one in our member variable
        if ((playlist != null) && (audioService != null))
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service list with no items counts as "not playing", so this activity's list takes
          // its place.
          if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
          {
            // Service is not playing. Use our own playlist and set us
            // as the current playlist for the service.
            audioService.setPlaylist(playlist);
            // Playback of the newly assigned list starts at 0 without restoring a saved position.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          else
          if (playlist.matches(servicePlaylist))
          {
            // Service is playing a matching playlist; use the service's playlist
            // and redraw the list.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The adapter is given the adopted object so the rows reflect the service's state.
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null)
              adapter.setPlaylist(playlist);
          }

          // If we want to start playback, do it
          if (needsRefresh)
          {
            // This runs only inside the playlist-present branch. A pending start without a
            // playlist waits for refreshAdapter().
            playTrackAt(0);                       // start playing
            needsRefresh = false;
          }
        }

        // The indicators follow the stored settings, not the modes held by either playlist.
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
      }

      // Called when the connection with the service is disconnected
      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy().
        serviceBound = false;
      } 
    };

  private AudioCacheService cacheService;                                     // The cache service
  private boolean cacheBound;                                                 // Whether cache service is bound to the activity
  private CacheLoader cacheConnectionHolder;                                 // Connection holder for binding cache service
  private ServiceConnection cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
        ServiceBinder serviceBinder = (ServiceBinder)(binder);
        // The cache service reference is taken from the binder exactly as for the audio service.
        cacheService = (AudioCacheService)(serviceBinder.serviceRef.get());
        cacheBound = true;

        // Set the current cache file for this activity
        String cacheFilename = "Audio289654_cache.dat";
        // Each list activity has its own cache file name; the cache service is switched to it on
        // every connection.
        cacheService.setCurrentCacheFile(cacheFilename);
      }

      // Called when the connection with the service is disconnected
      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
        cacheBound = false;
        // The connection holder is dropped with the binding. cacheService itself keeps its last
        // reference.
        cacheConnectionHolder = null;
      } 
    };

  private SetRingtoneReceiver ringtoneReceiver;                               // Broadcast receiver for the set ringtone service

  private PlaylistManagerReceiver playlistReceiver;                           // Broadcast receiver for the playlist manager service

  // Cache stuff 
  private CacheSyncTask cacheTask;                                            // Cache synchronization task

  private View trackInfoView;                                                 // View inflated for the track info dialog, or null
  private boolean retainingInstance;                                          // Whether onRetainCustomNonConfigurationInstance() has been called
  private boolean playlistExpandable;                                         // Whether playlist object can be expanded
  /**
   * When true, track 0 starts once both the playlist and the service are ready. refreshAdapter()
   * and onServiceConnected() clear it after acting on it.
   */
  private boolean needsRefresh;                                               // Whether playback of the first track should start once ready
  private boolean progressRequested;                                          // Whether progress should be shown (or shown when menu is ready)

  // Request variables
  private int pendingRequestCode = -1;                                        // Data for pending permissions request
  /**
   * Position of the item for the pending ringtone request; -1 when none. It pairs with
   * pendingRequestCode, where 1, 2 and 3 mean ringtone, notification and alarm.
   */
  private int pendingRequestArg = -1;
  private boolean needRefreshAction;                                          // Whether "Refresh" action should be visible

  private PlayerType playerType = PlayerType.STREAM;                          // Type of player that will be used for tracks
  private Toast feedbackToast = null;                                         // Toast object for messages

  // Track info dialog data
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;                                                 // Item we're displaying info for (null if none)
  TrackInfoTask trackInfoTask;                                                // Track info retrieval task
  /**
   * Volatile, so a write on one thread is seen by reads on another. It is saved and restored under
   * "LastBad7Html" and compared in hasNewInfo().
   */
  volatile String lastInfoHtml;                                               // URI for which track info was last loaded
  boolean showingTrackInfo;                                                   // Whether the track info dialog is showing

  // Menu variables
  private boolean allowShare = true;                                          // Whether we should allow audio items to be shared
  private boolean allowRingtone = true;                                       // Whether we should allow audio items to be set as a ringtone
  private boolean allowNotificationSound = true;                              // Whether we should allow audio items to be set as a notification sound
  private boolean allowAlarmSound = true;                                     // Whether we should allow audio items to be set as an alarm

  // UI and color variables
  private int iconColor = 0xDFFFFFFF;                                         // Enabled icon color
  private int tintColor = 0xDFFFFFFF;                                         // Tint color for buttons when they are enabled
  private boolean showShareAction = true;                                     // Whether share action button is shown in Actionbar
  private boolean blinkVisible = false;                                       // Next visibility of the blinking time text

  
  /**
   * Created while the activity is constructed, so it posts to the main thread's looper.
   * showTrackInfo() and onPrepareDialog() rely on this to touch dialogs from any thread.
   */
  private final Handler handler = new Handler();                              // For posting to the UI thread

  /**
   * -1 until onCreate() reads the display rotation; it stays -1 when no display is returned.
   */
  private int lastRotation = -1;                                              // Display rotation when the activity was created


  //-----------------------------------------------------------------------------
  // getTrackLabel()
  //
  // Returns the label to display for an item, which can include the track title,
  // artist, album and year (if any).
  //
  // Parameter:
  //   item = AudioItem to show the label for
  //
  // Return value:
  //   Item's label, formatted with R.string.listening_to
  //-----------------------------------------------------------------------------

  private String getTrackLabel(AudioItem item)
  {
    // The label argument stays "" when the item is null or has neither title nor URI. The result
    // is then the bare listening_to text.
    String itemTitle = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        // Null and empty strings count the same; only non-empty parts are appended.
        boolean gotArtist = ((artist != null) && (artist.length() > 0));
        boolean gotAlbum = ((album != null) && (album.length() > 0));
        boolean gotYear = ((year != null) && (year.length() > 0));
        // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". With no
        // artist, album or year, no parentheses are added.
        if (gotArtist || gotAlbum || gotYear)
        {
          title += " (";
          if (gotArtist)
          {
            title += artist;
            if (gotAlbum)
              title += ", " + album;
            if (gotYear)
              title += ", " + year;
          }
          else
          if (gotAlbum)
          {
            title += album;
            if (gotYear)
              title += ", " + year;
          }
          else
          if (gotYear)
            title += year;
          title += ")";
        }

        // Append the item's URI if it can be shared
        if (item.isRemote())
          title += " " + item.uri;  
        // The shareable URI, when present, follows the closing parenthesis after a single space.
        itemTitle = title;
      }
      else
      {
        // Without a title, the URI alone is used, with no artist, album, year or appended URI.
        title = item.uri;
        if ((title != null) && (title.length() > 0))
          itemTitle = item.uri;
      }
    }

    // The label is always wrapped in the listening_to format, so the returned string is empty only
    // if that format yields nothing.
    return getString(R.string.listening_to, itemTitle);
  }
  

  //-----------------------------------------------------------------------------
  // requestStoragePermission()
  //
  // Checks whether the app has the runtime WRITE_EXTERNAL_STORAGE permission.
  // If yes, sets the requested sound. If not, requests permission.
  //
  // Parameters:
  //   requestCode = Request code passed to requestPermissions()
  //   arg1 = Position in list of the item to set
  //-----------------------------------------------------------------------------

  private void requestStoragePermission(int requestCode, int arg1)
  {
    // Both pending values are stored before any dialog is shown. The rationale dialog,
    // onActivityResult() and onRequestPermissionsResult() read them later to finish the request.
    // -1 in either field means nothing is pending.
    pendingRequestCode = requestCode;
    pendingRequestArg = arg1;
    // Already granted: the sound is set at once and the pending values are cleared at the end of
    // this method.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // We need to request access to external storage
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user; if the user agrees, request the permission.
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
            { @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // Only the positive button requests the permission; any other button clears the
                // pending request.
                switch (which)
                {
                  // User wants to grant the needed permission
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                    // The pending code is used here, which equals requestCode unless another
                    // request changed it while the dialog was open.
                    ActivityCompat.requestPermissions(Audio289654.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                  }

                  default:
                  // User does not want to grant permission
                  {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                  }
                }
              }
            },
          new DialogInterface.OnCancelListener()
            { @Override
              public final void onCancel(DialogInterface dialog)
              {
                // Dismissing the rationale dialog abandons the request in the same way as
                // declining it.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            }
          );
      }
      else
      {
        // Use the standard dialog
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // Permission is already granted
      switch(requestCode)
      {
        // User wants to set the regular ringtone
        case 1:
        {
          // Codes 1 to 3 map to the three RingtoneManager types. Any other code sets nothing, but
          // the pending values are still cleared.
          setRingtone(arg1, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        // User wants to set the notification sound
        case 2:
        {
          setRingtone(arg1, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        // User wants to set the alarm sound
        case 3:
        {
          setRingtone(arg1, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      // Once acted on, the request is cleared so onActivityResult() cannot resume it again.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    } 
  }


  //-----------------------------------------------------------------------------
  // startPlaylistLoad()
  //
  // Asks the playlist manager service to load the saved playlist file.
  //
  // Parameters:
  //   maxAge = Maximum age in milliseconds to accept from saved playlist file,
  //            e.g. 1 day is 86400000
  //-----------------------------------------------------------------------------
  
  private void startPlaylistLoad(long maxAge)
  {
    // Start the playlist manager service
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.LOAD", null,
      this, Audio289654_PlaylistManager.class);
    // The same file name is used by savePlaylistToFile() and expandPlaylist(); all three must
    // agree.
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289654_playlist.json");
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
    // PlaylistManagerReceiver.
    startService(intent);
  }


  //-----------------------------------------------------------------------------
  // showTrackInfo()
  //
  // Shows the track info dialog based on the provided metadata and AudioItem
  // objects. If the metadata object is null or empty, fills out the dialog from
  // the item only.
  //
  // Parameter:
  //   item = AudioItem to show metadata for
  //   metadata = TrackMetadata containing metadata
  //   info = TrackInfo with a file's tags, or null
  //-----------------------------------------------------------------------------

  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info)
  {
    // Cleared before posting, so cancelling the progress dialog now does nothing to a finished
    // task.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      // The dialog work is posted, so it runs on the main thread whichever thread the task
      // listener calls from.
      handler.post(new Runnable()
        { @Override
          public void run()
          {
            // The progress dialog is removed rather than dismissed, so onCreateDialog() builds it
            // fresh next time.
            removeDialog(3);        // remove progress dialog

            // If we have metadata, process it
            if ((metadata != null) && (metadata != TrackMetadata.empty()))
            {
              String sep = System.getProperty("line.separator");
              // The stream title, when present, goes below the item title after a blank line.
              if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
              else
                trackInfoTitle = item.title;

              // Process the Shoutcast metadata
              String status = ((metadata.online != 0) ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline));
              // A nonzero status shows as online. Each listener, peak, max and bitrate figure
              // takes its own line.
              trackInfoShoutcast = status + sep
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
                + getString(R.string.metadata_bitrate, metadata.bitrate);
            }
            else
            {
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            } 
            // Artist, album and year are the file's tags. A stream, or tags that could not be read,
            // leave them blank, and onPrepareDialog hides those rows.
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            // The flag is set before showDialog(2), since onPrepareDialog() fills the dialog only
            // while it is true.
            showingTrackInfo = true;
            showDialog(2);
            hasNewInfo(item.uri);
          }
        });
    } 
  }


  //-----------------------------------------------------------------------------
  // updateShuffleIndicator()
  //
  // Updates the shuffle indicator button for the given shuffle mode.
  //-----------------------------------------------------------------------------

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    // The indicator may be absent from the layout, in which case nothing is updated.
    ImageButton button = (ImageButton)(findViewById(R.id.indicator_shuffle));
    if (button != null)
    {
      switch (mode)
      {
        // Shuffle off shows the icon in tintColor; shuffle on uses iconColor. Unknown modes look
        // like off.
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        // The drawable is not reset for shuffle on; only the color changes.
        case SHUFFLE:
          button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  //-----------------------------------------------------------------------------
  // setPlaylistMode()
  //
  // Sets the shuffle mode for our playlist and the service's playlist, saves
  // the setting and shows the given message.
  //-----------------------------------------------------------------------------

  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    // Without a local playlist, only the service's list and the stored setting change.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    // The service's list is updated separately because it may be a different object from ours.
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // Our playlist was already shuffled above. The service's list is shuffled only when
      // hasSameOrder() says it differs from ours; if there is no local playlist, it is always
      // shuffled.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
        ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(mode);
    SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        // The enum name is stored and read back with valueOf() in getShuffleModeSetting().
        // Renaming a ShuffleMode constant makes existing stored settings unreadable. The file name
        // and key must match the reader's.
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit() writes synchronously, so the next getShuffleModeSetting() call sees the new
        // value.
        editor.commit();
      }
    }
    // Menu selections pass null and show no message.
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }


  //-----------------------------------------------------------------------------
  // updateRepeatIndicator()
  //
  // Updates the repeat indicator icon for the given repeat mode.
  //-----------------------------------------------------------------------------

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    // ONE_TRACK is the only mode with its own icon. ALL_TRACKS and ONE_TRACK use iconColor; OFF
    // and unknown modes use tintColor.
    ImageView view = (ImageView)(findViewById(R.id.indicator_repeat));
    if (view != null)
    {
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  //-----------------------------------------------------------------------------
  // setRepeatMode()
  //
  // Sets the repeat mode for the service and our playlist, saves the setting
  // and shows the given message.
  //-----------------------------------------------------------------------------

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The service is told directly; our playlist is updated separately because it may be a
    // different object.
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    // The indicator changes before the setting is written, and the toast comes last.
    updateRepeatIndicator(mode);
    SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        // Stored as the enum name and read back with valueOf() in getRepeatModeSetting(). Both
        // sides must use the same file name and "REPEAT_MODE" key.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }


  //-----------------------------------------------------------------------------
  // showPermissionDialog()
  //
  // Shows a permission request dialog for the app.
  //
  // Parameters:
  //   message = Message to show in the dialog
  //   clickListener = Callback when user clicks the OK or Cancel button
  //   cancelListener = Callback when user cancels the dialog
  //-----------------------------------------------------------------------------

  private void showPermissionDialog(String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    // Create the dialog and show it
    builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }
  

  //-----------------------------------------------------------------------------
  // updatePlayPauseButtons()
  //
  // Sets the visibility of the Play/Pause buttons based on the play state.
  //
  // Parameter:
  //   isPlaying = Whether the service is playing
  //-----------------------------------------------------------------------------

  private ImageButton playButton;                                             // Play button (cache)
  /**
   * Looked up once and kept; updatePlayPauseButtons() and onCreate() share these cached
   * references.
   */
  private ImageButton pauseButton;                                            // Pause button (cache)

  /**
   * Only one of Play and Pause is visible at a time.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // "Playing" counts only when the service plays this activity's list. Otherwise the page shows
    // Play.
    isPlaying = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null)
      playButton = (ImageButton)(findViewById(R.id.play));
    if (playButton != null)
    {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)(findViewById(R.id.pause));
    if (pauseButton != null)
    {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  
  //-----------------------------------------------------------------------------
  // hasNewInfo()
  //
  // Determines whether we have new track info.
  //
  // Parameter:
  //   newUri = URI of current track
  //
  // Return values:
  //   true if we have new track info
  //   false if we already have the track info
  //-----------------------------------------------------------------------------

  private boolean hasNewInfo(String newUri)
  {
    // A null URI is never new info. Any URI that differs from lastInfoHtml, including when
    // lastInfoHtml is null, is new.
    boolean newFile = ((newUri != null) && !(newUri.equals(lastInfoHtml)));
    return newFile;
  }


  //-----------------------------------------------------------------------------
  // requestSettingsPermission()
  //
  // Asks the user to grant the WRITE_SETTINGS permission.
  //
  // Parameters:
  //   requestCode = Pending request code to continue with afterwards
  //   arg1 = Position in list of the item to set
  //-----------------------------------------------------------------------------

  private void requestSettingsPermission(int requestCode, int arg1)
  {
    pendingRequestCode = requestCode;
    pendingRequestArg = arg1;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
        { @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // User wants to grant the needed permission
              case DialogInterface.BUTTON_POSITIVE:
              {
                // The settings screen is opened for this package only; the user's choice is read
                // back in onActivityResult().
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                // Request code 50 is matched in onActivityResult() to resume the stored request.
                startActivityForResult(intent, 50);

                break;
              }

              default:
              // User does not want to grant permission
              {
                // Declining clears the request, so onActivityResult() will not resume it.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
              }
            }
          }
        },
      new DialogInterface.OnCancelListener()
        { @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Dismissing the dialog abandons the request just like declining it.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
  }


  //-----------------------------------------------------------------------------
  // showToast()
  //
  // Shows a feedback toast message. If the toast has not been created yet, does so.
  //
  // Parameter:
  //   message = Message to be displayed
  //-----------------------------------------------------------------------------

  private void showToast(String message)
  {
    // Null or empty messages are ignored.
    if ((message != null) && (message.length() > 0))
    {
      // One toast is kept and its text replaced, so each new message takes over the same toast.
      if (feedbackToast == null)
        feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (feedbackToast != null)
      {
        feedbackToast.setText(message);
        feedbackToast.show();
      }
    }
  }


  //-----------------------------------------------------------------------------
  // applyThemeColors()
  //
  // Uses the application's theme to determine the colors for buttons and
  // other UI indicators, then applies them.
  //
  // Parameter:
  //   HTCColor = Icon color to use; if -1, the color is taken from the
  //              toolbar theme
  //-----------------------------------------------------------------------------

  private void applyThemeColors(int HTCColor)
  {
    // Get the icon color, either from the parameter or from the toolbar theme
    if (HTCColor == -1)
    {
      // When the theme has no toolbar theme, iconColor keeps its previous value.
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
      iconColor = HTCColor;

    // Get the color to use when shuffle or repeat is disabled
    tintColor = iconColor;
    // tintColor defaults to iconColor and is derived from the toolbar theme when one exists.
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);

    // Apply the correct colors
    ImageView view = (ImageView)(findViewById(R.id.play));
    // Play, pause, previous, next and both time texts use iconColor. Shuffle and repeat start in
    // tintColor until their indicators are updated.
    if (view != null)
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)(findViewById(R.id.pause));
    if (view != null)
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)(findViewById(R.id.track_title));
    if (textView != null)
      textView.setTextColor(iconColor);

    textView = (TextView)(findViewById(R.id.time_current));
    if (textView != null)
      textView.setTextColor(iconColor);

    view = (ImageView)(findViewById(R.id.prev));
    if (view != null)
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)(findViewById(R.id.next));
    if (view != null)
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)(findViewById(R.id.indicator_shuffle));
    if (view != null)
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)(findViewById(R.id.indicator_repeat));
    if (view != null)
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)(findViewById(R.id.time_total));
    if (textView != null)
      textView.setTextColor(iconColor);
  }


  //-----------------------------------------------------------------------------
  // setRingtone()
  //
  // Calls the Ringtone service to set the specified item as a ringtone.
  //
  // Parameters:
  //   position = Index of item to set as a ringtone
  //   type = Ringtone type, RingtoneManager.TYPE_RINGTONE,
  //          TYPE_NOTIFICATION or TYPE_ALARM
  //-----------------------------------------------------------------------------

  private void setRingtone(int position, int type)
  {
    // See if external media is available
    String mediaState = Environment.getExternalStorageState();
    // Setting a sound needs mounted external storage; otherwise a message naming the sound type is
    // shown.
    if (Environment.MEDIA_MOUNTED.equals(mediaState))
    {
      // See if we have a playlist
      if (playlist != null)
      {
        // The position must be valid
        AudioItem item = null;
        // An out-of-range position leaves item null and shows the "could not get item" message.
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          // If this is a streaming URI, don't set it as a ringtone
          if (item.type.isLiveStream())
          {
            // This is not supported
            String ringtoneType = getTypeName(type);
            // Live streams cannot become ringtone, notification or alarm sounds.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType),
              Toast.LENGTH_LONG).show();
          }
          else
          // A ringtone can't be set on a device without a phone radio
          if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE))
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
            // Start the SetRingtoneService class and pass to it the selected item and folder
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item, the playlist folder and the type go to SetRingtoneService. Its result
            // comes back as a broadcast to SetRingtoneReceiver.
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
  }


  //-----------------------------------------------------------------------------
  // setTotalTimeText()
  //
  // Sets the totalTime text view based on the provided string
  //
  // Parameter:
  //   time = Time to set, in the format M:SS
  //-----------------------------------------------------------------------------

  private void setTotalTimeText(String time)
  {
    // The view is looked up once and then reused.
    if (totalTimeView == null)
      totalTimeView = (TextView)(findViewById(R.id.time_total));
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }


  //-----------------------------------------------------------------------------
  // playTrackAt()
  //
  // Plays the given track of the current playlist.
  //
  // Parameter:
  //   index = Index of track in current playlist to start playing
  //-----------------------------------------------------------------------------

  private void playTrackAt(int index)
  {
    // Set the index in the playlist object that we'll use as the current track
    if (playlist != null)
      playlist.setCurrentIndex(index);

    // See if we have a track at the given index; if so, tell the audio service
    // to play it
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)(recyclerView.getAdapter());
    // The item is read through the adapter, so index must be a position in the adapter's list.
    // With no adapter, no item or no service, only the playlist's current index changes.
    AudioItem item = null;
    if (playlistAdapter != null)
      item = (AudioItem)(playlistAdapter.getItem(index));
    if (item != null)
    {
      if (audioService != null)
      {
        // The service is given this list and told to start from 0 without restoring a saved
        // position.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, Audio289654.this,
          audioService.getClass());
        // TRACK_INDEX selects the track within the list just set on the service.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
        startService(intent);

        // Invalidate cached track title view to force update
        trackTitleView = null;

        // When the service is not bound yet, updateSeekBar() runs later from onServiceConnected().
        // serviceBinding stops onStart() from binding a second time meanwhile.
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
          updateSeekBar();
      }
    }
  }


  //-----------------------------------------------------------------------------
  // setCurrentTimeText()
  //
  // Sets the currentTime text view based on the provided string.
  //
  // Parameter:
  //   time = Time to set, in the format M:SS
  //-----------------------------------------------------------------------------

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)(findViewById(R.id.time_current));
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  //-----------------------------------------------------------------------------
  // getTypeName()
  //
  // Returns the user-friendly name for a RingtoneManager type.
  //
  // Parameter:
  //   type = Ringtone type, RingtoneManager.TYPE_RINGTONE,
  //          TYPE_NOTIFICATION or TYPE_ALARM
  //
  // Return value:
  //   Ringtone type name to display
  //-----------------------------------------------------------------------------

  private String getTypeName(int type)
  {
    String typeName;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:   typeName = getString(R.string.ringtone); break;

      case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;

      case RingtoneManager.TYPE_ALARM:      typeName = getString(R.string.alarm_sound); break;

      // Only the three RingtoneManager types are accepted; any other value throws
      // IllegalArgumentException.
      default: throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }


  //-----------------------------------------------------------------------------
  // setTrackTitle()
  //
  // Sets the name of the current track.
  //
  // Parameter:
  //   title = Track title
  //-----------------------------------------------------------------------------

  private void setTrackTitle(String title)
  {
    // The text is kept even without a view, so onSaveInstanceState() can save it and the Stopped
    // handling can compare it.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)(findViewById(R.id.track_title));
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }


  //-----------------------------------------------------------------------------
  // expandPlaylist()
  //-----------------------------------------------------------------------------

  private void expandPlaylist()
  {
    // Invoke the playlist manager
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio289654_PlaylistManager.class);
    // The builder's result serves as the template playlist that the manager expands.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio289654/playlist_772900_703316_289654";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;

    // Set initial playlist state based on settings
    builder.shuffleMode = getShuffleModeSetting();
    // The modes come from the stored settings, so an expanded list starts with the user's last
    // choice.
    builder.repeatMode = getRepeatModeSetting();

    // Other fields
    builder.className = getClass().getName();                      // Fully qualified name of activity requesting the playlist
    // The template is placed with the manager before the service starts and reads the intent.
    Audio289654_PlaylistManager.setCurrentPlaylist(builder.build());

    // Add parameters specifying the items we want to create
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289654_track_files);
    // The four resource arrays describe the tracks the manager creates: files, titles,
    // descriptions and types.
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289654_track_titles);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289654_track_descriptions);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289654_track_types);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289654_playlist.json");      // Specifies file to save playlist to

    // Tell service to save playlist object to disk after expanding
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Start the service
    startService(intent);

    // Show progress on the "Refresh" action while we're expanding
    showRefreshAction();
  }


  //-----------------------------------------------------------------------------
  // refreshAdapter()
  //
  // Restores the previous list position and updates the playlist adapter with the
  // current instance of the Playlist object associated with the activity.
  //-----------------------------------------------------------------------------

  private void refreshAdapter()
  {
    if (recyclerView != null)
    {
      // The adapter is created only once; later calls just hand it the current playlist.
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio289654));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        if (adapter != null)
          adapter.setPlaylist(playlist); 
      }

      // Set the last position the user was on
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      // "listIndex" is written by savePlaylistState(); the default 0 scrolls to the top.
      if (prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(index);
      }

      // If needsRefresh is true, we need to tell the service that it should play
      // track 0
      if (needsRefresh && (playlist != null) && (audioService != null))
      {
        boolean isCurrent = playlist.matches(audioService.getPlaylist());
        // Track 0 starts only if the service is stopped, or paused on a different list. A paused
        // current list is not restarted.
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
        {
          playTrackAt(0);
        }

        // Reset flag in case we're called again
        needsRefresh = false;
      } 
    }
  }


  //-----------------------------------------------------------------------------
  // getRepeatModeSetting()
  //
  // Returns the repeat mode setting from the SharedPreferences stored for the
  // app, if present. If not found, returns the current playlist's repeat mode.
  // If not found (shouldn't happen), returns OFF.
  //
  // Return value:
  //   Repeat mode in settings file; same as playlist.repeatMode
  //   if that value hasn't been set
  //-----------------------------------------------------------------------------

  private Playlist.RepeatMode getRepeatModeSetting()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      // The stored value is an enum constant name, defaulting to "OFF". Because of that default,
      // repeatMode is null only when no preferences object is returned. valueOf() throws
      // IllegalArgumentException for a stored name that matches no constant.
      String name = settings.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }

    // If we couldn't load the repeat mode from settings,
    // get it from the current playlist
    if (repeatMode == null)
    {
      // This fallback runs only when no preferences object is returned, since a default name is
      // always supplied above.
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else
      if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    } 

    return repeatMode;
  }


  //-----------------------------------------------------------------------------
  // getShuffleModeSetting()
  //
  // Returns the playlist mode (shuffle) setting from the SharedPreferences stored
  // for the app, if present. If not found, returns the current playlist's mode.
  // If not found (shouldn't happen), returns SEQUENTIAL.
  //
  // Return value:
  //   Playlist mode in settings file; same as playlist.shuffleMode
  //   if that value hasn't been set
  //-----------------------------------------------------------------------------

  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    Playlist.ShuffleMode listMode = null;
    SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      // The default "SEQUENTIAL" means listMode stays null only without a preferences object. A
      // stored name that no longer matches a ShuffleMode constant makes valueOf() throw.
      String name = settings.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name());
      listMode = Playlist.ShuffleMode.valueOf(name);
    }

    // If we couldn't load the list mode from settings,
    // get it from the current playlist
    if (listMode == null)
    {
      // Reached only without a preferences object; the playlist is preferred over the service.
      if (playlist != null)
        listMode = playlist.shuffleMode;
      else
      if (audioService != null)
        listMode = audioService.getShuffleMode();
      else
        listMode = Playlist.ShuffleMode.SEQUENTIAL;
    } 

    return listMode;
  }


  //-----------------------------------------------------------------------------
  // savePlaylistState()
  //
  // Saves the list position and the playlist state in the activity's
  // preferences so they can be restored later.
  //-----------------------------------------------------------------------------

  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      // Save the first visible item index
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) is returned when no row is completely visible, and is saved as 0.
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            // The state and current track are saved only while a playlist exists; the list
            // position is saved regardless.
            String state = playlist.playbackState.name();
            editor.putString("playerState", state);
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit() writes synchronously, so refreshAdapter() in a new instance reads the saved
          // position.
          editor.commit();
        }
      }
    }
  }


  //-----------------------------------------------------------------------------
  // isPlayingCurrentPlaylist()
  //
  // Determines whether the currently-playing playlist is also the one being
  // used for the activity.
  //
  // Return value:
  //   true if the service is playing the current playlist for this activity;
  //   false if not
  //-----------------------------------------------------------------------------

  private boolean isPlayingCurrentPlaylist()
  {
    // False without a service or playlist, or when the service's list does not match this one.
    boolean isPlaying = ((audioService != null) && (playlist != null) &&
        (playlist.matches(audioService.getPlaylist())));
    return isPlaying;
  }


  //-----------------------------------------------------------------------------
  // isCachedFileAvailable()
  //
  // Determines whether the cache file for the given URI exists.
  //-----------------------------------------------------------------------------

  private boolean isCachedFileAvailable(String uri)
  {
    // Requires a bound cache service and a non-empty URI; the file check uses the path the cache
    // service gives for that URI.
    return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
      new File(cacheService.getFilePath(uri)).exists();
  }


  //-----------------------------------------------------------------------------
  // canWriteSettings()
  //
  // Determines whether the WRITE_SETTINGS permission has been granted.
  //
  // Return value:
  //   true if app has the WRITE_SETTINGS permission, false if it doesn't
  //-----------------------------------------------------------------------------

  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Below API 23 there is no runtime check for writing settings, so true is returned.
    if (Build.VERSION.SDK_INT >= 23)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }


  //-----------------------------------------------------------------------------
  // hasCellularRadio()
  //
  // Determines whether the device has a phone radio (a phone type other than
  // PHONE_TYPE_NONE).
  //-----------------------------------------------------------------------------

  private boolean hasCellularRadio()
  {
    boolean hasRadio = true;

    // Get the TelephonyManager service object; if we couldn't get the manager,
    // assume there is a radio
    TelephonyManager manager = (TelephonyManager)(getSystemService(TELEPHONY_SERVICE));
    // If no TelephonyManager is returned, a radio is assumed and ringtone actions stay available.
    if (manager != null)
    {
      int phoneType = manager.getPhoneType();
      // PHONE_TYPE_NONE marks a device without a phone radio.
      hasRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    } 
    return hasRadio;
  }


  //-----------------------------------------------------------------------------
  // showRefreshAction()
  //
  // Starts the progress indication on the "Refresh" action item. Since the item
  // might not have been created yet, requests it for when it is.
  //-----------------------------------------------------------------------------

  private void showRefreshAction()
  {
    // Without the menu item, the request is remembered, and onCreateOptionsMenu() honours it once
    // the item exists.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // The request has been served, so the flag is cleared.
      progressRequested = false;
    }
    else
      progressRequested = true;
  }

  //-----------------------------------------------------------------------------
  // hideRefreshAction()
  //
  // Stops the progress indication on the "Refresh" action item.
  //-----------------------------------------------------------------------------

  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    // The flag is cleared even without a menu item, so a later onCreateOptionsMenu() does not show
    // progress.
    progressRequested = false;
  }


  //-----------------------------------------------------------------------------
  // updateSeekBar()
  //-----------------------------------------------------------------------------

  private SeekBar seekBar;                                                    // Seek bar
  /**
   * Cached lookups; seekBar and trackTitleView are cleared in onStop() and looked up again when
   * needed.
   */
  private TextView currentTimeView;                                           // Current time view
  private TextView totalTimeView;                                             // Total time view
  private TextView trackTitleView;                                            // Track title view

  private void updateSeekBar()
  {
    // Enable the seek bar if the service is playing the playlist we're using
    seekBar = (SeekBar)(findViewById(R.id.seekbar));
    // The seek bar is looked up on every call. It stays disabled unless the service plays this
    // activity's list.
    if (seekBar != null)
    {
      if ((audioService != null) && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);

        // Progress and times are shown only while the service is active; otherwise progress is
        // reset to 0.
        if (audioService.hasTrack())
        {
          // Set max value for seek bar in milliseconds
          seekBar.setMax(audioService.getDuration());

          // Also set the track title on entry
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());

          // Show the current position and the total time
          int pos = audioService.getPosition();
          // -1 from the service means the position is unknown, shown as 0 and "0:00".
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
          int time = audioService.getDuration();
          // An unknown duration (-1) shows "0:00" as the total time.
          if (time != -1)
          {
            setTotalTimeText(TimeFormatter.format(time));
          }
          else
          {
            setTotalTimeText("0:00");
          }

          // If it's playing, start the progress updates
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
          seekBar.setProgress(0);

        // The listener is replaced on every call, so only the latest one is attached.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            // Not using this callback
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Not using this callback
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            // Called when the user makes a change to the progress bar
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser)
            {
              // Only user drags are handled, so setProgress() calls from the service updates do
              // not trigger seeks.
              if (fromUser && (audioService != null))
              {
                // Seeking is sent to the service only when it plays this list. The time text
                // follows the drag either way.
                if (isPlayingCurrentPlaylist())
                {
                  // Only seek if we're playing the same playlist that
                  // the service is playing!
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          });

        // Enable/disable the play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
        seekBar.setEnabled(false);
    } 
  }


  //-----------------------------------------------------------------------------
  // savePlaylistToFile()
  //
  // Asks the playlist manager to save the current playlist to the playlist file.
  //-----------------------------------------------------------------------------

  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.action.SAVE", null,
      this, Audio289654_PlaylistManager.class);
    // The same file name as in startPlaylistLoad() and expandPlaylist().
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289654_playlist.json");
    // The playlist is handed to the manager before the service starts and writes it.
    Audio289654_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }  


  //-----------------------------------------------------------------------------
  // syncWithServicePlaylist()
  //
  // Synchronizes a new playlist with the one the service is playing: if they
  // match, the new playlist takes the service's current track and state; the new
  // playlist is then assigned to the service. If the service plays a different
  // list, nothing is changed.
  //-----------------------------------------------------------------------------

  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      // Without a service list, the new list is assigned below without copying any state.
      if (servicePlaylist != null)
      {
        Playlist.reset();
        // When the service holds our own current list, the index search is skipped and only the
        // playback state is copied. A service list that does not match the new one ends the method
        // here, leaving the service's list unchanged.
        if (!servicePlaylist.equals(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
            return;

          // Verify that the service's current index points to the playing item
          int index = servicePlaylist.getCurrentIndex();
          // -1 means the service has no current index. An index is also distrusted when the item
          // at it is not the one the service reports as playing.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            // Try to find the service's current item in the new list, first
            // by item and then by URI
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              // The service's item is looked up first as an item, then by URI alone. If both fail,
              // index stays -1 and the new list keeps its own current index.
              index = newPlaylist.indexOf(serviceItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(serviceItem.uri);
            }
            else
              index = -1;
          }
          // Only a valid index is applied, so a -1 from the searches leaves the list's own current
          // index.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        } 
        // The new list takes the service's playback state even when the service held this
        // activity's list. When the service has no list, no state is copied and the new list is
        // assigned as is.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // After updating the playlist, assign it to the service
      audioService.setPlaylist(newPlaylist);
      // Playback of the assigned list starts from 0.
      audioService.startIndex = 0;
    } 
  }


  //-----------------------------------------------------------------------------
  // AudioCacheServiceReceiver
  //
  // BroadcastReceiver for notices from the audio cache service.
  //-----------------------------------------------------------------------------

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * The body is empty, so any broadcast delivered here has no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  //-----------------------------------------------------------------------------
  // PlaylistManagerReceiver
  //
  // BroadcastReceiver used to get and process playlist events from the playlist
  // manager: playlist loaded, not loaded, expanded, saved and errors.
  //-----------------------------------------------------------------------------

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    // This method is called when the BroadcastReceiver is receiving an Intent broadcast
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Get the current repeat/shuffle settings we want to apply
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        // The stored modes are applied to the loaded list, replacing whatever modes were saved in
        // its file.
        Playlist.ShuffleMode listMode = getShuffleModeSetting();

        // Set the new playlist on the service only if there is a service and it
        // doesn't play a different list
        boolean changePlaylist = !((audioService == null) ||
          ((audioService.getPlaylist() != null) &&
            !audioService.getPlaylist().matches(playlist)));

        // Get the current playlist from the manager
        Playlist managerPlaylist = Audio289654_PlaylistManager.getCurrentPlaylist();
        // When the manager holds no playlist, nothing is changed for this broadcast.
        if (managerPlaylist != null)
        {
          // Set the new playlist and its modes
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = listMode;

          // Syncing comes before refreshAdapter(), so the adapter draws the current index and
          // state taken from the service.
          syncWithServicePlaylist(playlist);

          refreshAdapter();                         // restore state and update the adapter
          updateShuffleIndicator(getShuffleModeSetting());      // update shuffle icon
          updateRepeatIndicator(getRepeatModeSetting());
          // A loaded list is saved again after being synced. The expanded case does not save,
          // since that request asked the manager to save after expanding.
          savePlaylistToFile();

          // The service is given the new list when it had none or held a list matching the old
          // one.
          if (changePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Update the seek bar and other info based on the new playlist
          updateSeekBar();

          // If the service is playing from this list and is paused, blink the time
          if ((audioService != null) && isPlayingCurrentPlaylist() &&
            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (blinker != null)
              blinker.start();
          }
        }
      }
      else
      if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The playlist couldn't be loaded, expand the list
        expandPlaylist();
      }
      else
      if ("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Get the current repeat/shuffle settings we want to apply
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode listMode = getShuffleModeSetting();

        // Set the new playlist on the service only if there is a service and it
        // doesn't play a different list
        boolean changePlaylist = !((audioService == null) ||
          ((audioService.getPlaylist() != null) &&
            !audioService.getPlaylist().matches(playlist)));
 
        // Get the current playlist from the manager
        Playlist managerPlaylist = Audio289654_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          // Set the playlist and its modes
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = listMode;

          syncWithServicePlaylist(playlist);

          refreshAdapter();                        // restore state and update the adapter
          updateShuffleIndicator(getShuffleModeSetting());     // update shuffle icon
          updateRepeatIndicator(getRepeatModeSetting());

          // Same rule as for a loaded list: only a service with no list, or one matching the old
          // list, takes the new one.
          if (changePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Expansion is done
        hideRefreshAction();
      }
      else
      if (!"com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
        "com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
          // effect, hiding the refresh progress.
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

  //-----------------------------------------------------------------------------
  // AudioServiceReceiver
  //
  // BroadcastReceiver used to receive notices from the audio service.
  //-----------------------------------------------------------------------------

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    // This method is called when the BroadcastReceiver is receiving an Intent broadcast
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Only process requests directed to our current playlist
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's list. Another
      // page's playback never changes these controls.
      if (isPlayingCurrentPlaylist())
      {
        if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
        {
          String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
          // valueOf() requires the STATE extra to name a PlaybackState constant. A missing extra
          // makes valueOf() throw NullPointerException; an unknown name makes it throw
          // IllegalArgumentException.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

          // Handle the state
          switch (state)
          {
            // If the state is *Preparing*, fill in the title and clear
            // the seek bar
            case Preparing:
            {
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              // The controls show the playing state already while preparing. Pause stays available
              // before playback actually starts.
              updatePlayPauseButtons(true);

              // Ensure time text is visible when we stop the blinker
              if ((blinker != null) && (currentTimeView != null))
              {
                // Stopping the blinker can leave the time text INVISIBLE from its last tick, so
                // visibility is restored explicitly.
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            } 

            // If playing, update the seek bar and enable or disable the
            // play and pause buttons
            case Playing:
            {
              updateSeekBar();
              updatePlayPauseButtons(true);

              // Ensure time text is visible when we stop the blinker
              if ((blinker != null) && (currentTimeView != null))
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }

            // If paused, enable/disable the play and pause buttons
            case Paused:
            {
              updatePlayPauseButtons(false);

              // If we're paused, we should show the blinker
              if (blinker != null)
                blinker.start();
              break;
            }

            // If stopped, reset the seek bar and time display to zero, and
            // enable the play button so it can be used to restart the track
            case Stopped:
            {
              // onStop() clears the cached seek bar, so it is looked up again before being reset.
              if (seekBar == null)
                seekBar = (SeekBar)(findViewById(R.id.seekbar));
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              // Ensure time text is visible when we stop the blinker
              if ((blinker != null) && (currentTimeView != null))
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // Clear track title only if it wasn't to say "No track"
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
            }

            default:
              break;
          }

          // The list is redrawn after every state change so row indicators follow playback.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        // If it's changing the title, set it
        if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String title = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
          // An empty or missing title shows "No track". While the service is stopped, a real title
          // is blanked unless the current text already reads "No track".
          if ((title == null) || (title.length() == 0))
            title = getString(R.string.no_track);
          else
          {
            // If we're stopped, clear the title unless it says "No track"
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              title = "";
            }
          } 
          setTrackTitle(title);
        }
        else
        // If it's changing the playback position, update the seek bar
        if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
        {
          // Update the seek bar
          if (seekBar != null)
          {
            // The position goes to the seek bar only while it is cached. After onStop() has
            // cleared it, the update is dropped. A missing extra reads as 0.
            int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else
        // Errors are shown in place of the track title
        if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action) &&
          "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
        {
          // Error text replaces the track title; a null message leaves the title unchanged.
          String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
          if (message != null)
            setTrackTitle(message);
        }
      }
    }
  }

  //-----------------------------------------------------------------------------
  // SetRingtoneReceiver
  //
  // BroadcastReceiver used to receive completion notices from the service that
  // sets the user's ringtone to the specified item.
  //-----------------------------------------------------------------------------

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    // This method is called when the BroadcastReceiver is receiving an Intent broadcast
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Both branches are empty, so completion and error broadcasts from SetRingtoneService change
      // nothing here.
      if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else
      if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
  

  //-----------------------------------------------------------------------------
  // Audio289654
  //
  // This activity displays a list of available tracks.
  //-----------------------------------------------------------------------------

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }


  // Definition of activity type and title in data object
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio289654_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // "material" is passed to the helper that decides whether the parent activity can be reached.
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code passed to startActivityForResult() in requestSettingsPermission().
    // resultCode is not consulted; the permission is checked again directly.
    if (requestCode == 50)
    {
      // Check again for runtime permission, so we can continue doing whatever
      // the user was trying to do when we requested it earlier
      if (canWriteSettings())
      {
        // The stored request is resumed only when both values are set. -1 is the "nothing pending"
        // value, so a cancelled or finished request is not repeated.
        if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
          requestStoragePermission(pendingRequestCode, pendingRequestArg);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      } 
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  //-----------------------------------------------------------------------------
  // onItemClick()
  //
  // Called when the user clicks an item in the list; plays that track.
  //-----------------------------------------------------------------------------

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position >= 0)
    {
      playTrackAt(position);
      // The return values are not kept.
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play always hands this activity's list to the service, even if it was playing another
          // one.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          // Get the current track, which is the one we should start playing
          int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);

          // Play the file or start streaming
          Intent intent = new Intent(audioService.getPlayAction(), null, Audio289654.this,
            audioService.getClass());
          intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
          // Player type 0 is sent, the same value onStart() uses when binding.
          intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else
      if (id == R.id.pause)
      {
        // The pause action toggles between pause and resume in the service.
        if (audioService != null)
        {
          // Tell the service to pause or resume the player (depending
          // on its current state)
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio289654.this,
            audioService.getClass());
          startService(intent);
        }
      }
      else
      if (id == R.id.stop)
      {
        if (audioService != null)
        {
          // Tell the service to stop the player
          Intent intent = new Intent(audioService.getStopAction(), null, Audio289654.this,
            audioService.getClass());
          startService(intent);
        }
      }
      else
      if (id == R.id.prev)
      {
        // If we're playing this playlist, tell the service to skip backward
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio289654.this,
            audioService.getClass());
          startService(intent);
        }
        else
        {
          // We're not playing the list on this page, just select
          // the previous track
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else
      if (id == R.id.next)
      {
        // If we're playing this playlist, tell the service to skip forward
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio289654.this,
            audioService.getClass());
          startService(intent);
        }
        else
        {
          // We're not playing the list on this page, just select
          // the next track
          if (playlist != null)
          {
            // A manual advance; this list's own next() decides the new selection.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else
      if (id == R.id.indicator_shuffle)
      {
        // Change the shuffle mode
        Playlist.ShuffleMode mode = getShuffleModeSetting();
        // The toggle reads the stored setting, not the playlist's own mode.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else
      if (id == R.id.indicator_repeat)
      {
        // Change the repeat mode
        Playlist.RepeatMode mode = getRepeatModeSetting();
        // Each click cycles off → one track → all tracks → off.
        switch (mode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  // This handler processes the selections of our context menu.
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item ID is the position of the selected list item
    int index = item.getItemId();
    // The item ID carries the list position and the group ID the action, as added in
    // onCreateContextMenu().
    boolean result;
    // An ID of -1 is not one of ours and goes to the superclass.
    if (index != -1)
    {
      // If all good, perform the operation
      switch (item.getGroupId())
      {
        // User wants to set the audio item as a ringtone
        case 1:
        {
          // The settings permission is checked first. requestStoragePermission() runs directly
          // when settings can be written, or later from onActivityResult().
          if (allowRingtone)
            if (canWriteSettings())
              requestStoragePermission(1, index);
            else
              requestSettingsPermission(1, index);
          break;
        }

        // User wants to set the audio item as a notification sound
        case 2:
        {
          if (allowNotificationSound)
          {
            if (canWriteSettings())
              requestStoragePermission(2, index);
            else
              requestSettingsPermission(2, index);
          }
          break;
        }

        // User wants to set the audio item as an alarm sound
        case 3:
        {
          if (allowAlarmSound)
          {
            if (canWriteSettings())
              requestStoragePermission(3, index);
            else
              requestSettingsPermission(3, index);
          }
          break;
        }

        // User wants to share the audio item
        case 4:
        {
          // The share intent is sent only when an item was found.
          Intent intent = null;
          if (allowShare)
          {
            // Share the item's label
            if (playlist != null)
            {
              AudioItem item2 = playlist.getItem(index);
              if (item2 != null)
              {
                String musicDescription = getTrackLabel(item2);
                // The app label stands in when the item label comes out empty.
                if (musicDescription.length() == 0)
                  musicDescription = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicDescription);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (intent != null)
              startActivity(intent);
          } 
          break;
        }

        // User wants to see the selected track's info.
        case 6:
        {
          if (playlist != null)
          {
            // The item is held in pendingTrackItem until onPrepareDialog(3) starts the info task
            // for it.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {

              // Save the item we're processing until the dialog is prepared
              pendingTrackItem = audioItem;

              // Show the progress dialog, which starts the info task
              showDialog(3);
            }
          }
          break;
        }
        
        // User wants to download the selected audio item
        case 11:
        {
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(index);
            // Only downloadable items that are not streams can be downloaded.
            if ((item2 != null) && item2.isDownloadable() &&
                !item2.type.isLiveStream())
            {
              // Add the item to the cache service and autoplay
              if (cacheService != null)
              {
                // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // starts it. The last argument selects autoplay, true here and false for group 12.
                cacheService.download(item2.uri, false, true);
              }
              else
              {
                // Pass the DOWNLOAD command to the cache service
                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }

        // User wants to download the selected audio item and to not autoplay
        case 12:
        {
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(index);
            if ((item2 != null) && item2.isDownloadable() &&
                !item2.type.isLiveStream())
            {
              // Add the item to the cache service and do not autoplay
              if (cacheService != null)
              {
                cacheService.download(item2.uri, false, false);
              }
              else
              {
                // Pass the DOWNLOAD command to the cache service
                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }

        // User wants to cancel an item from being cached
        case 13:
        {
          if (playlist != null)
          {
            // Cancelling requires a bound cache service; without one the selection is ignored.
            if (cacheService != null)
            {
              AudioItem item2 = playlist.getItem(index);
              if (item2 != null)
              {
                cacheService.cancelDownload(item2.uri);
              }
            }
          }
          break;
        }

        // User wants to play the selected audio item
        case 14:
        {
          // Groups 14 and 15 behave the same, both playing the selected row.
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }

        // User wanted to listen to the sound
        case 15:
        {
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }

        // Menu "Pause" item selected
        case 16:
        {
          // Pause and stop act only on the row that is current in a list matching the service's;
          // other rows are ignored.
          if (audioService != null)
          {
            // Only process if we're playing this list
            if (playlist != null)
              if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
              {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Tell the service to pause or resume the player (depending
                // on its current state)
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio289654.this,
                  audioService.getClass());
                startService(intent);
              } 
          } 

          break;
        }

        // Menu "Stop" item selected
        case 17:
        {
          if (audioService != null)
          {
            // Only process if we're playing this list
            if (playlist != null)
              if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
              {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Tell the service to stop the player
                Intent intent = new Intent(audioService.getStopAction(), null, Audio289654.this,
                  audioService.getClass());
                startService(intent);
              } 
          } 
          break;
        }

        // Menu "Clear" item selected
        case 18:
        {
          // The list is redrawn only when a position was actually reset.
          boolean updateAdapter = false;
          RecyclerView.Adapter adapter;

          if (audioService != null)
          {
            if (playlist != null)
            {
              // See if this is the current item
              boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

              // If this is the current item, update the service
              if (isCurrent)
              {
                // Reset the service to the 0 position
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                updateAdapter = true;

                // If we have a cache service, reset the cached position for this item
                if (cacheService != null)
                  cacheService.setProgress(playlist.getUri(index), 0);
              }
              else
              if (cacheService != null)
              {
                // We aren't playing the track; reset the cached position for this item
                cacheService.setProgress(playlist.getUri(index), 0);
                updateAdapter = true;
              }

              // If we noted that we want to update the adapter, do it
              if (updateAdapter)
              {
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              } 
            }
          } 
          break;
        } 

        // User wants to remove the selected audio item from the cache
        case 19:
        {
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(index);
            if (item2 != null)
            {
              // Tell the caching service to delete the file, starting the service
              // if we're not connected to it
              if (cacheService != null)
              {
                cacheService.deleteItem(item2.uri);
              }
              else
              {
                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item2.uri);
                startService(intent);
              }
            }
          }
          break;
        }

        // Unknown group IDs go to the superclass; every group handled above returns true, even
        // when its action was not allowed.
        default: return super.onContextItemSelected(item);
      }

      result = true;
    }
    else
    {
      // Not our item to process
      result = super.onContextItemSelected(item);
    }
    return result;
  }


  //-----------------------------------------------------------------------------
  // onCreate()
  //-----------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Perform default logic
    super.onCreate(savedInstanceState);
    // The title is set right after the base setup, before the controls are inflated.
    setToolbarTitle(R.string.Audio289654_activity_title);

    // Inflate the "Playback Controls" ViewStub
    ViewStub stub = (ViewStub)(findViewById(R.id.music_controls));
    if (stub != null)
    {
      // Set the layout to reflect the audio music controls
      stub.setLayoutResource(R.layout.music_controls);

      // Keep the inflated view's own ID
      stub.setInflatedId(-1);

      // Inflate the ViewStub
      View view = stub.inflate();

      // If inflate() returned a null object, make the stub gone
      if (view == null)
        stub.setVisibility(View.GONE);
    }

    // Set up handlers for the play, pause, previous and next track buttons,
    // as well as the shuffle on/off and repeat one/all/none indicator buttons
    if (playButton == null)
      playButton = (ImageButton)(findViewById(R.id.play));
    // The buttons are looked up after the stub is inflated, since they live in the inflated
    // controls.
    if (playButton != null)
      playButton.setOnClickListener(this);
   
    if (pauseButton == null)
      pauseButton = (ImageButton)(findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton)(findViewById(R.id.prev));
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton)(findViewById(R.id.next));
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton)(findViewById(R.id.indicator_shuffle));
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton)(findViewById(R.id.indicator_repeat));
    if (button != null)
      button.setOnClickListener(this);

    // Get recycler view object
    recyclerView = (RecyclerView)(findViewById(R.id.recycler));
    // recyclerView must exist in the layout; a missing view makes this call throw.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the color theme ID if we don't have it yet
    if (appNameResId == -1)
      appNameResId = AppNameHelper.getAppNameResId(this);

    // Reconstitute the activity if it was saved
    boolean havePendingTrackInfo = false;
    if (savedInstanceState != null)
    {
      // These keys must match those written in onSaveInstanceState().
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      // Get the URI for the current track info
      lastInfoHtml = savedInstanceState.getString("LastBad7Html");

      // Get whether we were retrieving it
      pendingTrackItem = (AudioItem)(savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null)
        havePendingTrackInfo = true;
      // A dialog that was showing counts as pending info as well, which sets the load's maximum
      // age to 0.
      if (!havePendingTrackInfo)
        havePendingTrackInfo = showingTrackInfo;

      // Restore the saved track info, which we'll display once the dialog is recreated
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      // Get the scroll position
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Get status text
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once, before the service reconnects.
      if (statusText != null)
        setTrackTitle(statusText);

      // Restore flags from previous instance
      progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }


    // Create the playlist, and then the adapter
    needsRefresh = false;
    // When the manager is already loading or expanding, no second request is started; its
    // broadcast is received once onStart() registers the receiver.
    if (!Audio289654_PlaylistManager.isLoadingOrExpanding(this))
    {
      // See whether the playlist has to be expanded
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio289654_track_types, R.array.Audio289654_track_files);
      // Expandable lists go through the manager and arrive by broadcast. Other lists are built
      // here from the resource arrays.
      if (playlistExpandable)
      {
        // Expandable lists get a Refresh action in the options menu.
        needRefreshAction = true;

        // Maximum age of playlist is 1 day, or 0 if track info is being shown
        long maxAge = ((showingTrackInfo || havePendingTrackInfo) ? 0 : 86400000);
        startPlaylistLoad(maxAge);
      }
      else
      {
        // We can build the list from the resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289654/playlist_772900_703316_289654";
        // The four arrays supply files, titles, descriptions and track types.
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio289654_track_files,
          R.array.Audio289654_track_titles,     // create the list from the sets in the resources
          R.array.Audio289654_track_descriptions,
          R.array.Audio289654_track_types);

        // Set initial playlist state based on settings
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleModeSetting();       // shuffle mode
        resourceBuilder.repeatMode = getRepeatModeSetting();         // repeat mode
        resourceBuilder.className = getClass().getName();         // name of activity that called builder
        // The list is built before refreshAdapter(), which hands it to the adapter.
        playlist = resourceBuilder.build();

        // Create adapter for the new list
        refreshAdapter();
      } 
    }
    else
    {
      // The playlist manager is already loading or expanding the list. If this is
      // the first time this activity is created, find out whether the playlist is
      // expandable
      if (savedInstanceState == null)
      {
        // On first creation the expandable flag is worked out here. After a restart the restored
        // value is kept.
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio289654_track_types, R.array.Audio289654_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If it's expanding, show the progress indication
      if (Audio289654_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    // Set volume control stream type to music because that's what we use
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the ads and remember the display rotation
    AdHelper.attach(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
    // The current display rotation is stored in lastRotation.
    final Display defaultDisplay = ((WindowManager)(getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
    if (defaultDisplay != null)
        lastRotation = defaultDisplay.getRotation();

    // Colors are applied last, after the controls have been inflated and can be found.
    applyThemeColors(-1);
  }

  //-----------------------------------------------------------------------------
  // onCreateContextMenu()
  //-----------------------------------------------------------------------------

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // If position is invalid, nothing to do.
    if (playlist != null)
    {
      // An invalid position leaves the menu empty.
      if (playlist.isValidIndex(position))
      {
        // Set a header title for the menu
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          // The group IDs used here (6, 1, 2, 3, 4) are the ones onContextItemSelected() decodes,
          // and the item ID is the list position.
          menu.setHeaderTitle(item.title);

          // Add a menu item in group 6 to show the track info
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
          menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add a menu item for the ringtone, if allowed and we have a cellular radio
        if (allowRingtone && hasCellularRadio())
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        // Add a menu item for the notification sound, if allowed
        if (allowNotificationSound)
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        // Add a menu item for the alarm sound, if allowed
        if (allowAlarmSound)
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        // Add a menu item for the share operation, if allowed
        if (allowShare)
          menu.add(4, position, 0, R.string.audio_context_menu_share);
      } 
    }
  }

  //-----------------------------------------------------------------------------
  // onCreateDialog()
  //-----------------------------------------------------------------------------

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    android.support.v7.app.AlertDialog.Builder builder;
    // 2 is the track info dialog and 3 the progress dialog shown while info is fetched.
    switch (id)
    {
      // For the track info dialog, which uses a layout we inflate
      case 2:
      {
        // Inflate the dialog's view
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog() and onSaveInstanceState() can reach its
        // fields.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // Create the dialog
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            { @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // Both closing paths clear the flag, so a recreated activity does not show the
                // dialog again.
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            { @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
          .create();
        break;
      }

      // Progress dialog shown while the track info task runs
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        // The progress dialog has no measured progress.
        progressDialog.setIndeterminate(true);

        // Process cancellation of the dialog while the task is in progress
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          { @Override
            public final void onCancel(DialogInterface dialog)
            {
              // Cancelling does something only while a task is running. cancel(true) may interrupt
              // it, and clearing the item stops onPrepareDialog() from using it.
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
              }
            }
          });

        break;
      }

      // Call super class to handle other dialogs
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    // Return what we created
    return dialog;
  }

  //-----------------------------------------------------------------------------
  // onCreateOptionsMenu()
  //
  // Invoked to create the menu for the action bar. If progress was requested
  // before the menu existed, shows it now.
  //-----------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu resource and apply themed icons
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is shown in the bar with its own icon, or removed when sharing is off.
    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      } 
    }
    else
      menu.removeItem(R.id.share);

    // Get a reference to the Refresh action, so we can show or hide it later
    if (needRefreshAction)
    {
      // The Refresh item is kept only for expandable lists; any progress requested before the menu
      // existed is shown now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRequested)
        showRefreshAction();
    }
    else
    {
      // Without Refresh, showRefreshAction() can only record a request.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  //-----------------------------------------------------------------------------
  // onDestroy()
  //-----------------------------------------------------------------------------

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (blinker != null)
    {
      blinker.stop();
    }

    // Cancel the track info task
    if (trackInfoTask != null)
    {
      // The info task is cancelled with interruption, so no result arrives after destruction.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    // Clearing the service makes later posted callbacks such as progressUpdater skip their work.
    audioService = null;
  }

  //-----------------------------------------------------------------------------
  // onOptionsItemSelected()
  //
  // Invoked when the user clicks an action in the action bar. See if it's one
  // of the actions we understand, and handle it if so. Otherwise, call the
  // superclass.
  //
  // Parameters:
  //   item = MenuItem being invoked
  //
  // Return values:
  //   true if button was processed, false if not
  //-----------------------------------------------------------------------------

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        // This action only shows a message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      // Handle the "Refresh" selection
      case R.id.refresh:
      {
        // Save the current list state
        savePlaylistState();

        // Expand the playlist again
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      // Repeating mode options
      case R.id.repeat_mode_off:
      {
        // The repeat options change nothing and fall through to the superclass when there is no
        // playlist.
        if (playlist != null)
        {
          // Update the repeat mode and save the setting
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          // Update the repeat mode and save the setting
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          // Update the repeat mode and save the setting
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      // Shuffle mode options
      case R.id.shuffle_mode_off:
      {
        // handled stays false for both shuffle options, so the superclass also receives the item.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      // Handle the "Share" selection
      case R.id.share:
      {
        // Share a "Listening to..." message with the current track's title, if
        // we have one, or with the selected list item's label
        String audioTitle = "";
        // The service's now-playing text is preferred while it is active. "No track" is never
        // shared as a title.
        if ((audioService != null) && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
            !nowPlaying.equals(getString(R.string.no_track)))
          {
            audioTitle = getString(R.string.listening_to, nowPlaying);
          }

          // Append the current item's URI if it can be shared
          AudioItem meta = audioService.getCurrentItem();
          // A shareable URI is appended after a space, or stands alone when there was no title.
          if ((meta != null) && meta.isRemote())
          {
            if (audioTitle.length() > 0)
              audioTitle += " ";
            audioTitle += meta.uri;
          } 
        }
        else
          if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          {
            audioTitle = getTrackLabel(playlist.getCurrentItem());
          } 
        // The app label is the last fallback, so a share intent is always sent.
        if (audioTitle.length() == 0)
          audioTitle = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          // Tell the service to stop the player
          Intent intent = new Intent(audioService.getStopAction(), null, Audio289654.this,
            audioService.getClass());
          startService(intent);
        }
        // Stop counts as handled even without a service.
        handled = true;
        break;
      }
    }

    // The superclass is consulted for anything not handled here.
    if (!handled)
      handled = super.onOptionsItemSelected(item);

    // We processed the message or the superclass did, so we're done
    return handled;
  }

  //-----------------------------------------------------------------------------
  // onPause()
  //-----------------------------------------------------------------------------

  @Override
  protected void onPause()
  {
    // Call default method to let superclass pause as well
    super.onPause();

    // Save current list state so we can restore it later
    savePlaylistState();

    // No longer retaining non-configuration instance
    retainingInstance = false;
  }

  //-----------------------------------------------------------------------------
  // onPrepareDialog()
  //
  // Used to populate the track info dialog just before it is displayed, and to
  // start retrieving the track info when the progress dialog is shown
  //-----------------------------------------------------------------------------

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Determine the type of dialog being prepared
    if (id == 2)
    {
      // Verify that we have a dialog to prepare
      if (showingTrackInfo && (trackInfoView != null))
      {
        // Set the title
        TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
        // An empty title shows the "no title" text.
        if (titleText != null)
        {
          // If we got a title, use it. If not, show that there is none
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }

        // Show or hide the artist heading, line and text as appropriate
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)(trackInfoView.findViewById(R.id.artist_text));

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
     
        // Show or hide the album heading, line and text as appropriate
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)(trackInfoView.findViewById(R.id.album_text));

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
    
        // Show or hide the year heading, line and text as appropriate
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)(trackInfoView.findViewById(R.id.year_text));

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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

        // Show or hide the Shoutcast heading, line and text as appropriate
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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

        // Show or hide the description heading, line and text as appropriate
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)(trackInfoView.findViewById(R.id.description_text));

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the last scroll position of the dialog
            final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
            // The scroll position is restored only when a description is shown.
            if (scrollView != null)
            {
              // Once the view is laid out, scroll the window
              scrollView.post(new Runnable()
                { @Override
                  public void run()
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
    else
    if (id == 3)
    {
      // Make sure we have an item to process
      final AudioItem item = pendingTrackItem;
      // Without a pending item there is nothing to fetch, and the progress dialog is removed.
      if (item != null)
      {
        // Streams get their info from the stream metadata
        if (item.type.isLiveStream())
        {
          // If we still need to refresh the data, retrieve it
          if (hasNewInfo(item.uri))
          {
            // Indicate that we are now processing the item
            pendingTrackItem = item;

            // Create the task and execute it
            MetadataTask metadataTask = new MetadataTask(
              new MetadataTask.DownloadListener()
                { // Called when the metadata task is done
                  @Override
                  public void onError(String html, int code)
                  {
                    if (code == -1 || code == -3)
                      lastInfoHtml = html;
                  }

                  @Override
                  public void onMetadataLoaded(TrackMetadata result)
                  {
                    showTrackInfo(item, result, null);
                  }
                });
            trackInfoTask = metadataTask;
            // The result arrives through the listener, which calls showTrackInfo() and closes the
            // progress dialog.
            metadataTask.execute(new String[] { item.uri });
          }
          else
          {
            // We don't need to refresh the data, we already have it
            showTrackInfo(item, TrackMetadata.empty(), null);
          } 
        }
        else
        {
          pendingTrackItem = item;

          // Called when the asset or file info task is done
          TrackInfoCallback listener = new TrackInfoCallback()
            { @Override
              public void onTrackInfo(TrackInfo info)
              {
                showTrackInfo(item, TrackMetadata.empty(), info);
              }
            };

          // Asset items are opened through the asset manager; other items are passed to the file
          // task by URI.
          if (item.isAsset())
          {
            // Create the asset task and execute it
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try
            {
              // Prepare the asset pathname based on whether the playlist
              // has a folder
              String assetFile = item.uri;
              // With no playlist loaded yet, no folder is prefixed.
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "songs" and URI "a.mp3" give "songs/a.mp3". A null or empty folder
              // uses the URI alone as the asset path.
              String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + assetFile : assetFile;

              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the task is dropped and the progress dialog closed.
              e.printStackTrace();

              // Close the dialog
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                // The removal is posted so it runs after this prepare call returns.
                handler.post(new Runnable()
                  { @Override
                    public void run()
                    {
                      removeDialog(3);
                    }
                  });
              }
            }
          }
          else
          {
            // Create the file task and execute it
            FileInfoTask fileTask = new FileInfoTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          } 
        }
      }
      else
      {
        // Nothing to retrieve; close the dialog
        if (handler != null)
        {
          handler.post(new Runnable()
            { @Override
              public void run()
              {
                removeDialog(3);
              }
            });
        } 
      } 
    }
  }

  //-----------------------------------------------------------------------------
  // onPrepareOptionsMenu()
  //-----------------------------------------------------------------------------

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Get the shuffle submenu and check the item for its state
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu sub = menuItem.getSubMenu();
      if (sub != null)
      {
        // The checked shuffle and repeat entries follow the stored settings.
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        int actionId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem subItem = sub.findItem(actionId);
        if (subItem != null)
          subItem.setChecked(true);
      }
    }

    // Get the repeat submenu and check the item for its state
    int actionId;
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu sub = menuItem.getSubMenu();
      if (sub != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        switch (repeatMode)
        {
          case ONE_TRACK:
            actionId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            actionId = R.id.repeat_mode_all;
            break;
          // OFF and any unknown mode both check the "off" entry.
          case OFF:
          default:
            actionId = R.id.repeat_mode_off;
            break;
        }
        MenuItem subItem = sub.findItem(actionId);
        if (subItem != null)
          subItem.setChecked(true);
      } 
    }

    return super.onPrepareOptionsMenu(menu);
  }

  //-----------------------------------------------------------------------------
  // onRequestPermissionsResult()
  //
  // This method is called when the user responds to a request for the
  // WRITE_EXTERNAL_STORAGE permission.
  //
  // Parameters:
  //   requestCode = Request code as provided in initial call (1 = ringtone,
  //                 2 = notification sound, 3 = alarm sound)
  //   permissions = Permissions being processed
  //   grantResults = Permission granted status
  //-----------------------------------------------------------------------------

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Switch on the request code to see what we're trying to do
    int gotPermissionCode = requestCode;
    switch (gotPermissionCode)
    {
      // User wanted to set a ringtone
      case 1:
      {
        // The permission counts as granted only when the result array is non-empty and its first
        // entry is granted.
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          int type = RingtoneManager.TYPE_RINGTONE;
          // The position comes from pendingRequestArg, not from the callback. It must still hold
          // the value stored by requestStoragePermission() when the system dialog returns.
          setRingtone(pendingRequestArg, type);
        }
        break;
      }

      // User wanted to set a notification sound
      case 2:
      {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          int type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(pendingRequestArg, type);
        }
        break;
      }

      // User wanted to set an alarm sound
      case 3:
      {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          int type = RingtoneManager.TYPE_ALARM;
          setRingtone(pendingRequestArg, type);
        }
        break;
      }

      // Other request codes belong to the superclass.
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Clear the pending request flags
    pendingRequestCode = -1;
    // The pending values are cleared for every request code, granted or not.
    pendingRequestArg = -1;
  }

  //-----------------------------------------------------------------------------
  // onRestart()
  //-----------------------------------------------------------------------------

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are reloaded on restart.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      // See what state the playlist manager is in
      PlaylistStatus status = Audio289654_PlaylistManager.readStatus(this);

      // Playlist is expanded: expand it again
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else
      // Playlist is saved: load it
      if (status == PlaylistStatus.SAVED)
        startPlaylistLoad(86400000L);
    } 
  }

  //-----------------------------------------------------------------------------
  // onRestoreInstanceState()
  //-----------------------------------------------------------------------------

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    // Call superclass to handle default logic
    super.onRestoreInstanceState(inState);
  }

  //-----------------------------------------------------------------------------
  // onResume()
  //-----------------------------------------------------------------------------

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  //-----------------------------------------------------------------------------
  // onRetainCustomNonConfigurationInstance()
  //
  // Called by the system when the activity is destroyed for a configuration
  // change, such as a rotation.
  //-----------------------------------------------------------------------------

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Flag the activity as retaining the instance
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  //-----------------------------------------------------------------------------
  // onSaveInstanceState()
  //
  // Saves the track info dialog state and the activity's flags.
  //-----------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Call superclass to save any view hierarchy
    super.onSaveInstanceState(outState);

    // Save the track info state
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    // The key is read back under the same name in onCreate().
    outState.putString("LastBad7Html", lastInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is captured only while the dialog shows; otherwise the key is absent and
    // 0 is restored.
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // Get the scroll position
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save the track info
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Save the flags
    outState.putBoolean("StartProgressWhenActionReady", progressRequested);
    // These flags let onCreate() and onCreateOptionsMenu() restore the Refresh action and its
    // progress.
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the last status text
    outState.putString("StatusText", statusText);
  }

  //-----------------------------------------------------------------------------
  // onStart()
  //-----------------------------------------------------------------------------

  @Override
  protected void onStart()
  {
    // Get the default player type when we start up
    super.onStart();
    // The default player type is read each time the activity starts.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind the audio service if it is not bound or binding
    if (!serviceBound && !serviceBinding)
    {
      // Binding is requested once; serviceBinding blocks repeats until onStop() resets it.
      serviceBinding = true;
      Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null,
        this, AudioService.class);
      // Player type 0 is sent with the start action.
      intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Create the broadcast receiver to get state changes from the audio service
    if (audioServiceReceiver == null)
    {
      // The receivers registered here are unregistered in onStop(), so each start and stop pair
      // stays balanced.
      IntentFilter iif = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
      // The filters include CATEGORY_DEFAULT.
      iif.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, iif);
    }

    // Create the broadcast receiver to get ringtone changes from the
    // Ringtone setting service
    if (ringtoneReceiver == null)
    {
      IntentFilter iif = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
      iif.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
      iif.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, iif);
    }

    // Create the broadcast receiver to get playlist changes from the
    // Playlist Manager service
    if (playlistReceiver == null)
    {
      // All playlist manager broadcasts for this activity, including PLAYLIST_SAVED and ERROR,
      // reach PlaylistManagerReceiver.
      IntentFilter iif = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iif.addAction("com.cymelia.gsdcysdvcytccft.Audio289654.PlaylistManager.broadcast.ERROR");
      iif.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, iif);
    }

    // Update the seek bar and enable/disable the Play and Pause buttons
    updateSeekBar();
  }

  //-----------------------------------------------------------------------------
  // onStop()
  //-----------------------------------------------------------------------------

  @Override
  protected void onStop()
  {
    // Call superclass to handle default logic
    super.onStop();

    // Save the playlist unless the playlist manager is saving or expanding it
    if (playlistExpandable && !Audio289654_PlaylistManager.isSavingOrExpanding(this))
      savePlaylistToFile();

    // Cancel the cache task, if it exists
    if (cacheTask != null)
    {
      // cancel(true) may interrupt the running sync. onPostExecute() then skips its update.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the audio service if a bind was issued
    if (serviceBound || serviceBinding)
    {
      // Unbinding happens only when bound; both flags are reset so onStart() binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;

    // Unregister the audio service's broadcast receiver
    if (audioServiceReceiver != null)
    {
      // Each receiver is unregistered and cleared, so onStart() creates and registers a new one.
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister the ringtone service's broadcast receiver
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister the playlist manager service's broadcast receiver
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Drop the cached views
      trackTitleView = null;
      seekBar = null;

      // Progress is hidden and any pending request cleared when the activity stops.
      hideRefreshAction();
  }


  //-----------------------------------------------------------------------------
  // onToolbarSwatchReady()
  //
  // Sets the music controls' background color to the one passed to us by the
  // toolbar, so everything is consistent.
  //-----------------------------------------------------------------------------

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int tintColor)
  {
    // A swatch of -1 leaves the controls' background unchanged.
    if (swatchColor != -1)
    {
      // Get the LinearLayout for the music controls and set its background
      // to the toolbar's color
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)(findViewById(R.id.music_controls));
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    // Apply theme colors to the controls
    applyThemeColors(tintColor);
  }

  //-----------------------------------------------------------------------------
  // onUserLeaveHint()
  //-----------------------------------------------------------------------------

  @Override
  protected void onUserLeaveHint()
  {
  }


  //-----------------------------------------------------------------------------
  // blinker
  //
  // Timer used to flash the current playing time while playback is paused.
  //-----------------------------------------------------------------------------

  private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
      @Override
      public void run()
      {
        // Flash the current track time
        if (currentTimeView != null)
        {
          // Each tick flips the time text between visible and invisible.
          if (blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

  //-----------------------------------------------------------------------------
  // progressUpdater()
  //
  // Called to update the current track time during playback.
  //-----------------------------------------------------------------------------

  private Runnable progressUpdater = new Runnable()
  {
    // Timer callback method
    public void run()
    {
      // After onDestroy() clears the service, a posted run does nothing and is not posted again.
      if (audioService != null)
      {
        // Update the progress of the current track, and post again while playing
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the position is unknown. The seek bar clamps the negative progress to its
          // minimum of 0.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // The updater reposts itself every 1000 ms only while playing; it stops once paused or
          // stopped, or when onStop() has cleared the seek bar.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    } 
  };


  //-----------------------------------------------------------------------------
  // CacheSyncTask
  //
  // Synchronizes the cache states of the playlist items with the cache service
  // and the audio service in the background.
  //-----------------------------------------------------------------------------

  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute(). doInBackground() reads the activity's playlist and services
     * from the worker thread.
     */
    Audio289654 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      // Without a playlist or a bound cache service, nothing is checked and false is returned.
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        boolean cacheEnabled = NetworkState.isCacheAllowed();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          // Items count as playing only when the service plays a list that matches this activity's
          // list.
          boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
          // With another list playing, the empty item is compared instead, and isCurrent keeps it
          // from ever being marked.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early when the task is cancelled; changes already made remain.
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isPlayingItem = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri))
              {
                // Clear the cached flag if the cached file is no longer usable
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // The cached flag is cleared when caching is off or the cached file no longer
                // exists.
                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
                {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded only when downloads are allowed, and only if
                // downloadable and not streams. A queued item skips the playing-state reset below.
                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.cacheService.download(item.uri, false, false);
                }
                else
                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                  (!isCurrent || !isPlayingItem))
                {
                  // A row marked playing or streaming that the service is not playing is reset to
                  // stopped.
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Mark the item the service is playing
              if (isCurrent && isPlayingItem)
              {
                // The playing row is marked streaming or playing depending on the service. A
                // paused service marks it paused, and any other state leaves it unchanged.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else
                if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the cached flags are checked.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded &&
                !(cacheEnabled && activity.isCachedFileAvailable(uri)))
              {
                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      // The result tells onPostExecute() whether any cache state changed.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object o)
    {
      Boolean result = (Boolean)(o);
      // The list is redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && result && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

}
