/*
 * Builds an Android screen that plays a fixed set of audio tracks and lets the user control
 * playback of them. It binds to AudioService for playback and to AudioCacheService for cached
 * files, and mirrors the service's state in the play and pause buttons, the seek bar, the title
 * text and the list rows. The playlist comes from resource arrays, either built on the spot or
 * loaded and expanded by Audio289662_PlaylistManager. That manager answers through
 * PlaylistManagerReceiver, which adopts the new list, links it to the service and refreshes the
 * RecyclerView. onStart binds both services and registers three receivers; onStop unbinds and
 * unregisters them, so each visible period owns one set. The shared fields playlist, audioService
 * and cacheService may be null at any point, because binding and loading are asynchronous.
 */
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.cymelia.gsdcysdvcytccft.AudioService.PlaybackState;
import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Takes the clicks of the control buttons through onClick, and the taps and long presses of list
 * rows through the PlaylistAdapter callbacks. All three routes end in the same playlist and
 * service calls.
 */
public class Audio289662 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener
{
  private static boolean logEnabled = true;
  /**
   * One helper is shared by every instance; isParentReachable asks it whether the "material"
   * parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  /** REPEAT_MODE is the name for the preference holding the repeat mode. */
  private static final String REPEAT_MODE = "REPEAT_MODE";
  /** PLAYLIST_MODE is the name for the preference holding the playlist mode. */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * These string constants are keys in the saved-instance Bundle. onSaveInstanceState writes them
   * and onCreate reads them back, so the track info dialog and the status text survive a
   * configuration change. GETTING_TRACK_INFO stores the pending AudioItem as a Parcelable. A key
   * renamed on only one side silently restores a default value.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * The request codes go to ActivityCompat.requestPermissions and are switched on again in
   * requestStoragePermission and onRequestPermissionsResult. Each one selects the RingtoneManager
   * sound type that setAsSound receives once storage access is granted.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_ALARM = 3;
  /**
   * Request code for the system "modify system settings" screen. onActivityResult waits for it
   * before it continues to the storage permission step.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism. They only need to
   * be distinct from each other, not from the permission codes.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Returned to the base class as the analytics type. It also forms the event name "audio_event"
   * in getEventName.
   */
  private static final String activityType = "Audio";
  private int toolbarColor;
  private String statusText;
  /**
   * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every use
   * of this field first checks it for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private PrefetchTask prefetchTask;
  private View trackInfoView;
  /**
   * The fields from here to trackInfoDescription hold the text of the track info dialog.
   * showTrackInfo fills them, onPrepareDialog shows them, and the Bundle carries them across
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. Task callbacks compare their own item against it and
   * drop the result when the two differ, for example after a cancel set it to null.
   */
  AudioItem pendingItem;
  /**
   * The running info task, kept so that the progress dialog's cancel handler and onDestroy can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Holds the stream URL of the last metadata fetch that failed with code -1 or -3. isNewHtml then
   * skips refetching that URL. It is volatile so that a write from the task's error callback is
   * visible to later reads, whichever thread each runs on.
   */
  volatile String lastBad7Html;
  /**
   * True when the track arrays need expanding by the playlist manager. It chooses the load path in
   * onCreate and onRestart, and it decides whether onStop saves the playlist.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList starts track 0 and then clears the flag.
   * onCreate resets it to false.
   */
  private boolean refreshPending;
  private boolean pausedForRetain;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a request to show the refresh spinner that came before the options menu existed.
   * onCreateOptionsMenu consumes it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It survives
   * recreation through the Bundle.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheServiceRef;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate looks it up once through AppNameHelper.
   */
  int appNameResId = -1;
  /**
   * Together with pendingPermissionType, this remembers which sound action is waiting on a
   * permission. pendingPermissionType holds the playlist index of the chosen track, which
   * setAsSound later takes as its menuItemId. -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionType = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * Created lazily and reused by showToast, so each new message replaces the text of one toast
   * instead of creating another.
   */
  private Toast toast = null;
  /**
   * The starting colors for icons and inactive indicators. applyToolbarColors replaces both once
   * the theme or the toolbar swatch is known.
   */
  private int iconColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBinding is set before bindService is called and serviceBound is set when the connection
   * arrives. onStart and playTrackAt check them to avoid binding twice, and onStop unbinds if
   * either one is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Flipped on each blink tick; it chooses whether the current-time text is shown or hidden on the
   * next tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the UI thread. Task callbacks post their dialog work through it
   * so that the work runs on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Reconciles this screen's playlist with the service's playlist whenever the binding completes,
   * and then refreshes the seek bar and the mode indicators.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceConnected)
    {
      // The binder carries a reference to the service instance, so the activity calls AudioService
      // methods directly in its own process.
      audioService = (AudioService)((ServiceBinder)serviceConnected).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A paused service that still holds a matching playlist makes the current time blink, the
      // same signal the Paused broadcast gives.
      if (isPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused)
      {
        if (blinkRunner != null)
          blinkRunner.start();
      }
      // The service's playlist is taken in one of three ways. If it is empty or missing, the
      // service receives ours. If it matches ours, we adopt the service's instance so both sides
      // share one current index and one state. Otherwise both are left as they are.
      if ((playlist != null) && (audioService != null))
      {
        Playlist remote = audioService.getPlaylist();
        if ((remote == null) || (remote.size() == 0))
        {
          audioService.setPlaylist(playlist);
          // startIndex 0 with autoplay off hands over the list without starting playback.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(remote))
        {
          playlist = remote;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          // The adapter must point at the adopted instance, or row highlighting would follow the
          // discarded copy.
          PlaylistAdapter extended = (PlaylistAdapter)recyclerView.getAdapter();
          if (extended != null)
            extended.setPlaylist(remote);
        }
        if (refreshPending)
        {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // The indicators read the persisted modes, so they stay right even when the playlist was
      // replaced above.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };
  /**
   * Records the cache service once it is bound, and tells it which cache file this screen uses.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceConnected)
    {
      cacheService = (AudioCacheService)((ServiceBinder)serviceConnected).serviceRef.get();
      cacheBound = true;
      // The file name is built from the screen's class name, giving "Audio289662_cache.dat".
      cacheService.setCurrentCacheFile("Audio289662" + "_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheServiceRef = null;
    }
  };
  /**
   * Each tick toggles the visibility of the current-time text. start() runs on Paused. Preparing,
   * Playing, Stopped and onStop call stop() and force the text back to VISIBLE, so it never stays
   * hidden.
   */
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null)
      {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Polls the service position once a second while it plays. It reschedules itself only when
   * isPlaying() is true, so pausing or stopping ends the loop without explicit removal.
   */
  private Runnable progressRunner = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          // -1 from getPosition means there is no position yet; the label then reads 0:00.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunner, 1000);
        }
      }
    }
  };
  /**
   * Builds the share text for an item. It takes the title, adds the non-empty fields among artist,
   * album and year in parentheses, adds the URI for remote items, and wraps the result in the
   * listening_to string. For example, title "Song", artist "A", no album and year "1999" give
   * "Song (A, 1999)". Without a title, the URI alone is used, or "" when the URI is also empty.
   */
  private String buildTitleText(AudioItem item)
  {
    String title = "";
    if (item != null)
    {
      title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean showArtist = (artist != null) && (artist.length() > 0);
        boolean showAlbum = (album != null) && (album.length() > 0);
        boolean showYear = (year != null) && (year.length() > 0);
        if (showArtist || showAlbum || showYear)
        {
          title += " (";
          // Each field after the first gets a ", " separator. With only an album and a year, the
          // result is "(Album, Year)".
          if (showArtist)
          {
            title += artist;
            if (showAlbum)
              title += ", " + album;
            if (showYear)
              title += ", " + year;
          }
          else if (showAlbum)
          {
            title += album;
            if (showYear)
              title += ", " + year;
          }
          else if (showYear)
          {
            title += year;
          }
          title += ")";
        }
        // The remote URI is added only in the titled branch; the untitled branch already uses the
        // URI as the whole text.
        if (item.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          title = item.uri;
        else
          title = "";
      }
    }
    return getString(R.string.listening_to, title);
  }
  /**
   * Stores the pending action and then takes one of three paths. If access is already granted, it
   * applies the sound right away. If the system says to explain, it shows a rationale dialog
   * first. Otherwise it asks directly. The system answer then arrives in
   * onRequestPermissionsResult, which applies the sound and clears the pending fields.
   */
  private void requestStoragePermission(final int requestCode, int type)
  {
    pendingRequestCode = requestCode;
    pendingPermissionType = type;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Permission has not been granted - check for rationale:
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // The dialog callback runs later, so it reads pendingRequestCode from the field rather
            // than from the parameter.
            case DialogInterface.BUTTON_POSITIVE:
              // Request permission:
              ActivityCompat.requestPermissions(Audio289662.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;
            // Both a negative answer and any other button drop the pending action, just as
            // cancelling the dialog does.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingPermissionType = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // Permission has already been granted:
      switch (requestCode)
      {
      case REQUEST_PERMISSION_RINGTONE:
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_PERMISSION_NOTIFICATION:
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_PERMISSION_ALARM:
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingPermissionType = -1;
    }
  }
  /**
   * Asks the playlist manager service to load the saved JSON playlist. The max age is in
   * milliseconds: callers pass 86,400,000 (24 hours), or 0 from onCreate while a track info dialog
   * is pending. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
   * triggers expandPlaylist.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent loadPlaylist = new Intent("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.LOAD", null,
        this, Audio289662_PlaylistManager.class);
    loadPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
        "Audio289662_playlist.json");
    loadPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadPlaylist);
  }
  /**
   * Called from task callbacks. It clears the pending fields at once, so later callbacks for the
   * same request fail the areSame check. It then posts the dialog work to the UI thread.
   */
  private void showTrackInfo(AudioItem item, TrackMetadata metadata, final TrackInfo info)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      final AudioItem shownItem = item;
      final TrackMetadata metadata2 = metadata;
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed before the info dialog is shown, so the two never
          // stack.
          removeDialog(DIALOG_PROGRESS);
          // The comparison is by reference against TrackMetadata.empty(), so only that exact
          // object counts as no metadata.
          if ((metadata2 != null) && (metadata2 != TrackMetadata.empty()))
          {
            String newLine = System.getProperty("line.separator");
            // A stream song title goes below the item title after a blank line, for example
            // "Radio\n\nCurrent Song".
            if (metadata2.getSongTitle().length() > 0)
              trackInfoTitle = shownItem.title + newLine + newLine + metadata2.getSongTitle();
            else
              trackInfoTitle = shownItem.title;
            // Builds the stream status block one line at a time: online or offline, current and
            // unique listeners, peak listeners, the maximum, and the bitrate.
            trackInfoShoutcast = getString(metadata2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, metadata2.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, metadata2.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, metadata2.bitrate);
          }
          else
          {
            trackInfoTitle = shownItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are the file's tags. A stream, or tags that could not be read,
          // leave them blank, and onPrepareDialog hides those rows.
          trackInfoArtist = info != null ? info.artist : "";
          trackInfoAlbum = info != null ? info.album : "";
          trackInfoYear = info != null ? info.year : "";
          trackInfoDescription = shownItem.description;
          // A newly fetched dialog starts at the top. Only a restored dialog reuses a saved scroll
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }
  /**
   * Active shuffle shows the icon in the full icon color. Any other mode resets the drawable and
   * uses the dimmer tint color.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode)
  {
    ImageButton shuffleModeView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleModeView != null)
    {
      switch (shuffleMode)
      {
      case SHUFFLE:
        shuffleModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  /**
   * Applies the mode to the local playlist and to the service's playlist, persists it, and
   * optionally shows a toast. Enabling shuffle reshuffles the local list first.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist refPlaylist = null;
    if (audioService != null)
      refPlaylist = audioService.getPlaylist();
    if (refPlaylist != null)
    {
      refPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        // The service's list is reshuffled only when its order differs from the freshly shuffled
        // local one. When both are the same object, or already in the same order, a second shuffle
        // would split them apart.
        boolean sharing = false;
        if (playlist != null)
          sharing = refPlaylist.hasSameOrder(playlist);
        if (!sharing)
          refPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // All screens share this preferences file, opened in private mode 0. getShuffleMode reads the
    // key back. commit writes synchronously, so the value is stored before the toast appears.
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if (prefs != null)
    {
      Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
        prefsEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }
  /**
   * ONE_TRACK and ALL_TRACKS draw the repeat icon in the icon color, each with its own drawable.
   * OFF and unknown modes use the plain repeat icon in the tint color.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode)
  {
    ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatModeView != null)
    {
      switch (repeatMode)
      {
      case ONE_TRACK:
        repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
      default:
        repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  /**
   * Sets the repeat mode on the service first and then on the local playlist, updates the icon,
   * persists the name under REPEAT_MODE, and shows the message only when it is non-empty.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if (prefs != null)
    {
      Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(REPEAT_MODE, repeatMode.name());
        prefsEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }
  /**
   * One listener handles both buttons and switches on the button constant. The cancel listener
   * covers Back and taps outside the dialog, which neither button reports.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  /**
   * Shows pause and hides play only when the new state is playing and the service holds our
   * playlist. In every other case the play button is shown. The buttons are looked up once and
   * cached.
   */
  private void updateControls(final boolean newPlayerState)
  {
    boolean playing = newPlayerState && isPlaylistPlaying();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  /**
   * Static and taking the activity, so PrefetchTask can call it from its background pass. It is
   * true only when the cache service is bound, the URI is non-empty, and a file exists at the path
   * the service computes for that URI.
   */
  static boolean isCachedFile(Audio289662 activity, String uri)
  {
    return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(activity.cacheService.getFilePath(uri)).exists();
  }
  /**
   * False for null and for the URL recorded in lastBad7Html. onPrepareDialog then shows empty
   * metadata instead of fetching again.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && !html.equals(lastBad7Html);
  }
  /**
   * Shows a confirmation dialog; the positive button opens the system write-settings screen for
   * this package. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS,
   * which continues with requestStoragePermission using the stored pending values.
   */
  private void requestWriteSettingsPermission(final int requestCode, int type)
  {
    pendingRequestCode = requestCode;
    pendingPermissionType = type;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          // Request permission:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingPermissionType = -1;
          break;
        }
      }
    },
    new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingPermissionType = -1;
      }
    });
  }
  /** Links the given playlist with the one of a running AudioService. */
  private void linkPlaylist(Playlist newPlaylist)
  {
    // Hands a newly loaded playlist to the service while keeping the service's current track and
    // state. If the service's playlist is a different list that does not match, the method returns
    // without handing anything over.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist origPlaylist = audioService.getPlaylist();
      if (origPlaylist != null)
      {
        Playlist.reset();
        // When the service still holds our old playlist object, no index search is needed; only
        // the playback state is copied below.
        if (!origPlaylist.equals(playlist))
        {
          if (!origPlaylist.matches(newPlaylist))
            return;
          // The service's own index is trusted only if it points at the item actually playing.
          // Otherwise the playing item is looked up in the new list, first by item and then by
          // URI.
          int origIndex = origPlaylist.getCurrentIndex();
          if ((origIndex == -1)
              || !AudioItem.areSame(origPlaylist.getItem(origIndex), audioService.getCurrentItem()))
          {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null)
            {
              origIndex = newPlaylist.indexOf(playingItem);
              if (origIndex == -1)
                origIndex = newPlaylist.indexOfUri(playingItem.uri);
            }
            else
            {
              origIndex = -1;
            }
          }
          // An index that is not found (-1) or out of range leaves the new playlist's current
          // index as it was.
          if (newPlaylist.isValidIndex(origIndex))
            newPlaylist.setCurrentIndex(origIndex);
        }
        // The new list takes over the service's playback state, so rows and buttons show the real
        // state right away.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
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
  /**
   * Recolors the controls. A style of -1 takes the icon color from the text color of the toolbar
   * theme, and any other value is used as the color itself. The tint is the theme's inactive
   * variant of that color. Without a toolbar theme, the tint stays equal to the icon color.
   */
  private void applyToolbarColors(int newStyle)
  {
    if (newStyle == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
    {
      iconColor = newStyle;
    }
    tintColor = iconColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
    ImageView btn = (ImageView)findViewById(R.id.play);
    if (btn != null)
      btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView)findViewById(R.id.pause);
    if (btn != null)
      btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    TextView txt = (TextView)findViewById(R.id.track_title);
    if (txt != null)
      txt.setTextColor(iconColor);
    txt = (TextView)findViewById(R.id.time_current);
    if (txt != null)
      txt.setTextColor(iconColor);
    btn = (ImageView)findViewById(R.id.prev);
    if (btn != null)
      btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView)findViewById(R.id.next);
    if (btn != null)
      btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat start in the tint color here. Their update methods switch them to the
    // icon color when a mode is active.
    btn = (ImageView)findViewById(R.id.indicator_shuffle);
    if (btn != null)
      btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    btn = (ImageView)findViewById(R.id.indicator_repeat);
    if (btn != null)
      btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    txt = (TextView)findViewById(R.id.time_total);
    if (txt != null)
      txt.setTextColor(iconColor);
  }
  /**
   * menuItemId is the playlist index taken from the context menu. The checks run in order:
   * external storage mounted, a playlist present, a valid index, and not a live stream. Only then
   * does SetRingtoneService get the item, the folder and the RingtoneManager type. Each failed
   * check shows its own long toast.
   */
  private void setAsSound(int menuItemId, final int type)
  {
    // If external storage is not available, can't set as ringtone:
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
    {
      AudioItem audioItem = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(menuItemId))
            audioItem = playlist.getItem(menuItemId);
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            // A ringtone request goes ahead only when isPhoneUnavailable() is true. Notification
            // and alarm sounds skip this check.
            if ((isPhoneUnavailable()) || (type != RingtoneManager.TYPE_RINGTONE))
            {
              Intent ringtone = new Intent(this, SetRingtoneService.class);
              ringtone.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
              ringtone.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtone.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
              startService(ringtone);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Looks up the label lazily and caches it; a missing view makes this a no-op.
   */
  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeText);
  }
  /**
   * Makes a row the current track and asks the service to play it. The index is set on the local
   * playlist even when nothing can be sent. The play intent goes out only when the adapter has an
   * item at that position and the service is bound.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    AudioItem clicked = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      clicked = adapter.getItem(position);
    if (clicked != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The intent names the service's own play action and class, and TRACK_INDEX carries the
        // row position.
        Intent trackChangedIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        trackChangedIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
        startService(trackChangedIntent);
        // Clearing the cached title view makes the next updateSeekBar fetch the now-playing text
        // again.
        trackTitleView = null;
        // If the service is not bound yet, the same intent is used to bind, and onServiceConnected
        // refreshes the seek bar later. Otherwise the seek bar is refreshed now.
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(trackChangedIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateSeekBar();
        }
      }
    }
  }
  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(timeText);
  }
  /**
   * Produces "audio_event" from activityType.
   */
  private static String getEventName()
  {
    return (activityType + "_event").toLowerCase();
  }
  /**
   * Maps the three RingtoneManager types to their display names. Any other value throws, so
   * callers must pass one of those three constants.
   */
  private String getSoundTypeName(int type)
  {
    String name;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }
  /**
   * Also stores the text in statusText, so onSaveInstanceState can keep it and the receivers can
   * compare it with the no_track string.
   */
  private void setTrackTitle(String statusText)
  {
    this.statusText = statusText;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(statusText);
  }
  /**
   * Rebuilds the playlist from the resource arrays through the manager service. A playlist with
   * the path, the current modes and the class name is published through the manager's static
   * setter before the EXPAND intent goes out, because the intent itself carries only resource ids.
   * SAVE_AFTER_EXPANDING makes the manager write the JSON file. The spinner stays until
   * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    // Load by querying arrays:
    Intent expandPlaylist = new Intent("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio289662_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio289662/playlist_772900_703316_289662";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio289662_PlaylistManager.setPlaylist(builder.build());
    expandPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio289662_track_files);
    expandPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio289662_track_titles);
    expandPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio289662_track_descriptions);
    expandPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio289662_track_types);
    expandPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
        "Audio289662_playlist.json");
    expandPlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandPlaylist);
    showRefreshAction();
  }
  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist. It then scrolls
   * to the row stored by savePreferences, and handles a pending refresh.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio289662);
        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(AndromoActivity.MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }
      // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
      // different list. A paused matching list is left to resume.
      if (refreshPending && (playlist != null) && (audioService != null))
      {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && !sameList))
          playTrackAt(0);
        refreshPending = false;
      }
    }
  }
  /**
   * The stored preference wins, and it defaults to OFF. valueOf throws on an unknown stored name
   * rather than returning null, so the fallback chain (playlist, service, OFF) runs only when no
   * preferences object is returned.
   */
  private RepeatMode getRepeatMode()
  {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if (prefs != null)
      repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }
    return repeatMode;
  }
  /**
   * Same pattern as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the fallback chain
   * runs only without a preferences object.
   */
  private ShuffleMode getShuffleMode()
  {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if (prefs != null)
      shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  /**
   * Saves the first fully visible row, or 0 when there is none, together with the playback state
   * name and the current index. These go to the screen-private preferences, separate from the
   * shared mode file. Nothing is saved before the layout manager exists.
   */
  private void savePreferences()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(AndromoActivity.MODE_PRIVATE);
      if (prefs != null)
      {
        Editor prefsEditor = prefs.edit();
        if (prefsEditor != null)
        {
          prefsEditor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }
  /**
   * Tests only that the service is bound and holds a playlist matching ours; it does not look at
   * the playback state. Callers combine it with isPlaying() or getPlaybackState() where that
   * matters.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
  }
  /**
   * Before API 23 there is no write-settings permission, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }
  /**
   * True when the telephony service is missing, or when the device reports a phone type other than
   * PHONE_TYPE_NONE.
   */
  private boolean isPhoneUnavailable()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * Expanding the refresh action view shows the progress indicator. Without a menu, the request is
   * remembered and onCreateOptionsMenu replays it.
   */
  private void showRefreshAction()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
    {
      // Menu not created yet: show progress once it is.
      startProgressWhenReady = true;
    }
  }
  /**
   * Also clears the deferred request, so a menu created later does not show a stale spinner.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }
  /**
   * Looks up the seek bar again on each call, because onStop drops it. The bar is enabled only
   * while the service holds our playlist. With a track loaded, the method sets the maximum to the
   * duration, fills in the time labels and the title, and starts the one-second polling when
   * playing. It then installs the drag listener and syncs the buttons.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && isPlaylistPlaying())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is fetched only when no title view is cached; playTrackAt and onStop clear
          // the cache to force a refresh.
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // A duration of -1 shows 0:00 as the total time.
          int totalTime = audioService.getDuration();
          if (totalTime != -1)
            setTotalTimeText(TimeFormatter.format(totalTime));
          else
            setTotalTimeText("0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunner, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only changes made by the user seek, and only while the service holds our playlist. The
        // time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isPlaylistPlaying())
                  audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
        });
        updateControls(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  /**
   * The playlist must be handed to the manager's static setter before the SAVE intent starts the
   * service, because the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent savePlaylist = new Intent("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.action.SAVE", null, this,
        Audio289662_PlaylistManager.class);
    savePlaylist.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
        "Audio289662_playlist.json");
    Audio289662_PlaylistManager.setPlaylist(playlist);
    startService(savePlaylist);
  }
  /**
   * Negative positions such as RecyclerView.NO_POSITION are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrackAt(position);
      String eventName = Audio289662.getEventName();
      String activityTitle = getActivityTitleForAnalytics();
    }
  }
  /**
   * The group id of each entry names its action and the item id carries the row position;
   * onContextItemSelected decodes both. The track info entry (group 6) is added only when the row
   * has an item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem selected = playlist.getItem(position);
      if (selected != null)
      {
        menu.setHeaderTitle(selected.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtones only on devices with telephony:
      if (this.ringtoneEnabled)
        if (isPhoneUnavailable())
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      // Allow notification sound:
      if (this.notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      // Allow alarm sound:
      if (this.alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Audio289662_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return activityType;
  }
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  /**
   * Returns the user-configurable array of parent class names.
   * */
  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared helper with the "material" key.
    return helper.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  /**
   * Runs on return from the write-settings screen. If the permission is now held and an action is
   * waiting, the flow continues to the storage permission; otherwise the pending action is
   * dropped. Every result also goes to super.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    switch (requestCode)
    {
    case REQUEST_WRITE_SETTINGS:
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingPermissionType != -1))
        {
          requestStoragePermission(pendingRequestCode, pendingPermissionType);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingPermissionType = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  /**
   * Sends each control button's request to the service as an intent.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        // Play hands the service this playlist and starts it at the current index, or at 0 without
        // a playlist, with player type 0.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent startPlayerIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          startPlayerIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          startPlayerIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
          startService(startPlayerIntent);
          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // Previous and next act on the service only when it holds our list. Otherwise they move
        // only the local current index and redraw the rows.
        if (isPlaylistPlaying())
          startService(new Intent(audioService.getPreviousAction(), null,
                this, audioService.getClass()));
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
      else if (id == R.id.next)
      {
        if (isPlaylistPlaying())
          startService(new Intent(audioService.getNextAction(), null,
                this, audioService.getClass()));
        else if (playlist != null)
        {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL)
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }
  /** Context menu handlers. */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position. Groups 1 to 19 are handled here, and anything else goes to
    // super. An id of -1 skips the switch entirely.
    boolean handled;
    int listIndex = item.getItemId();
    if (listIndex != -1)
    {
      switch (item.getGroupId())
      {
      case 1:
        // The sound actions need write-settings access before storage access. Without it,
        // requestWriteSettingsPermission runs first and onActivityResult continues the chain.
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
            requestStoragePermission(REQUEST_PERMISSION_RINGTONE, listIndex);
          else
            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, listIndex);
        }
        break;
      case 2:
        if (notificationEnabled)
        {
          if (canWriteSettings())
            requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, listIndex);
          else
            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, listIndex);
        }
        break;
      case 3:
        if (alarmEnabled)
        {
          if (canWriteSettings())
            requestStoragePermission(REQUEST_PERMISSION_ALARM, listIndex);
          else
            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, listIndex);
        }
        break;
      case 4:
        if (shareEnabled)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(listIndex);
            if (selectedItem != null)
            {
              String titleText = buildTitleText(selectedItem);
              // If the built text is empty, the share falls back to the app name inside the
              // listening_to string.
              if (titleText.length() == 0)
                titleText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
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
      case 6:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(listIndex);
          if (selectedItem != null)
          {
            // Only sets the pending item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            pendingItem = selectedItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;
      // Groups 11 and 12 download a remote, non-live item, with and without autoplay. The call
      // goes directly to the bound cache service, or through a DOWNLOAD intent when it is not
      // bound.
      case 11:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(listIndex);
          if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(selectedItem.uri, false, true);
            }
            else
            {
              Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(listIndex);
          if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(selectedItem.uri, false, false);
            }
            else
            {
              Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent path for it.
      case 13:
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem selectedItem = playlist.getItem(listIndex);
          if (selectedItem != null)
            cacheService.cancelDownload(selectedItem.uri);
        }
        break;
      case 14:
      case 15:
        {
          playTrackAt(listIndex);
          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
        }
        break;
      // Pause (16) and stop (17) act only when the row is the current track of the service's
      // matching playlist, so another row cannot pause the player.
      case 16:
        if ((audioService != null) && (playlist != null)
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        break;
      // Resets playback progress to 0. For the current track, the service also seeks to 0. The
      // stored cache progress is reset when the cache service is bound, and the rows are redrawn
      // only when something changed.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean changed;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setProgress(playlist.getUri(listIndex), 0);
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(listIndex), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file for the item, through the bound service or through a DELETE
      // intent.
      case 19:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(listIndex);
          if (selectedItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteItem(selectedItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  /**
   * Sets up the controls and the list, restores the dialog and status state, and starts loading
   * the playlist. Service binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Initialize toolbar-related fields:
    setToolbarTitle(R.string.Audio289662_activity_title);

    // Initialize playback controls:
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID makes the inflated root keep the id from its own layout; onToolbarSwatchReady finds
      // the controls by that id.
      controlsStub.setInflatedId(ViewStub.NO_ID);
      View stubInflated = controlsStub.inflate();
      if (stubInflated == null)
      {
        controlsStub.setVisibility(View.GONE);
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
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleMode != null)
      shuffleMode.setOnClickListener(this);
    ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatMode != null)
      repeatMode.setOnClickListener(this);

    // Initialize list-related fields:
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The layout must contain R.id.recycler, since it is used without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1)
      appNameResId = AppNameHelper.getAppNameResId(this);
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
      pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      // A saved pending item or an open dialog counts as pending track info. The load below then
      // asks for the saved playlist with a max age of 0.
      trackInfoPending = (pendingItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    refreshPending = false;

    // Load list of tracks:
    if (!Audio289662_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio289662_track_types, R.array.Audio289662_track_files);
      if (playlistExpandable)
        needRefreshAction = true;
      if (playlistExpandable)
        startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289662/playlist_772900_703316_289662";
        builder = builder.withResources(this,
              R.array.Audio289662_track_files, R.array.Audio289662_track_titles,
              R.array.Audio289662_track_descriptions, R.array.Audio289662_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // After recreation the restored flags are kept. On a fresh start they are computed from the
      // arrays.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio289662_track_types, R.array.Audio289662_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio289662_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    /* Set the media stream so the volume buttons will do the right thing. */
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    // Attaches ads to the contentAdLayout container.
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Remember the current display rotation:
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // Finish color initialization:
    applyToolbarColors(-1);
  }
  /**
   * The track info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog
   * and onSaveInstanceState; OK and cancel both clear showingTrackInfo. The progress dialog is
   * indeterminate, and cancelling it cancels the running info task.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      break;
    case DIALOG_PROGRESS:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // The dialog is removed only when a task was pending, so that callbacks and the cancel
          // handler agree on who removes it.
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_PROGRESS);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  /**
   * Shows share as an always-visible action, or removes it. The refresh item is kept only when the
   * playlist can be expanded, and a deferred spinner request is replayed once the menu exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown)
    {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null)
      {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null)
        {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshAction();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Calls the base-class overload that takes the inflater and a flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  /**
   * Cancelling the task here stops a late callback from posting a dialog to a destroyed screen.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
  }
  /**
   * Shuffle items set handled to false on purpose, so super also sees them after the mode changes.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      {
        // The scroll position is saved before expanding, so the rebuilt list can return to the
        // same row.
        savePreferences();
        expandPlaylist();
        String eventName = Audio289662.getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      handled = playlist != null;
      if (handled)
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      break;
    case R.id.repeat_mode_off:
      handled = playlist != null;
      if (handled)
        setRepeatMode(RepeatMode.OFF, null);
      break;
    case R.id.repeat_mode_single:
      handled = playlist != null;
      if (handled)
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      break;
    case R.id.share:
      {
        // The share text prefers the service's now-playing text, unless it is the no_track text,
        // plus the URI for a remote item. Without a loaded track it uses the playlist's current
        // item, and as a last resort the app name.
        String titleText = "";
        if ((audioService != null) && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) &&
             !trackTitle.equals(getString(R.string.no_track)))
              titleText = getString(R.string.listening_to, trackTitle);
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote())
          {
            if (titleText.length() > 0)
              titleText += " ";
            titleText += currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          titleText = buildTitleText(playlist.getCurrentItem());
        }
        if (titleText.length() == 0)
          titleText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
        startActivity(shareIntent);
      }
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      break;
    }
    if (!handled)
      handled = super.onOptionsItemSelected(item);
    return handled;
  }
  @Override
  protected void onPause()
  {
    // Saves the scroll position and the playback state every time the screen leaves the
    // foreground.
    super.onPause();
    savePreferences();
    pausedForRetain = false;
  }
  /**
   * Runs before each showing of a dialog. For track info, it fills the title and shows each
   * optional row (artist, album, year, stream status, description) only when its text is
   * non-empty. For the progress dialog, it starts the fetch that fits the pending item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleLabelView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleLabelView != null)
        {
          // An empty title shows the track_has_no_title text instead of a blank line.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            titleLabelView.setText(trackInfoTitle);
          else
            titleLabelView.setText(getString(R.string.track_has_no_title));
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextLabelView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.VISIBLE);
          if (artistTextLabelView != null)
          {
            artistTextLabelView.setText(trackInfoArtist);
            artistTextLabelView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.GONE);
          if (artistTextLabelView != null)
            artistTextLabelView.setVisibility(View.GONE);
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextLabelView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.VISIBLE);
          if (albumTextLabelView != null)
          {
            albumTextLabelView.setText(trackInfoAlbum);
            albumTextLabelView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null)
            albumLineView.setVisibility(View.GONE);
          if (albumTextLabelView != null)
            albumTextLabelView.setVisibility(View.GONE);
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextLabelView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);
          if (yearTextLabelView != null)
          {
            yearTextLabelView.setText(trackInfoYear);
            yearTextLabelView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.GONE);
          if (yearTextLabelView != null)
            yearTextLabelView.setVisibility(View.GONE);
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextLabelView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextLabelView != null)
          {
            shoutcastTextLabelView.setText(trackInfoShoutcast);
            shoutcastTextLabelView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextLabelView != null)
            shoutcastTextLabelView.setVisibility(View.GONE);
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextLabelView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.VISIBLE);
          if (descriptionTextLabelView != null)
          {
            descriptionTextLabelView.setText(trackInfoDescription);
            descriptionTextLabelView.setVisibility(View.VISIBLE);
            // Try to scroll slightly later:
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll waits until after layout; scrolling before that would have no height to
              // move through.
              scrollView.post(new Runnable() {
                @Override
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
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextLabelView != null)
            descriptionTextLabelView.setVisibility(View.GONE);
        }
      }
      break;
    case DIALOG_PROGRESS:
      {
        // The info source depends on the item. A live stream uses MetadataTask, unless its URL is
        // the last bad one, in which case empty metadata is shown at once. An asset uses
        // AssetInfoTask, and anything else uses FileInfoTask with the URI.
        final AudioItem sourceItem = pendingItem;
        if (sourceItem != null)
        {
          if (sourceItem.type.isLiveStream())
          {
            if (isNewHtml(sourceItem.uri))
            {
              pendingItem = sourceItem;
              MetadataTask.DownloadListener metadataAction = new MetadataTask.DownloadListener()
              {
                @Override
                public void onError(String html, int code)
                {
                  // Only codes -1 and -3 record the URL as bad; other errors leave it eligible for
                  // another fetch.
                  if (code == -1 || code == -3)
                    lastBad7Html = html;
                }

                @Override
                public void onMetadataLoaded(TrackMetadata result)
                {
                  // A result whose item no longer equals pendingItem is dropped, which covers
                  // cancels and newer requests.
                  if (AudioItem.areSame(sourceItem, pendingItem))
                    showTrackInfo(sourceItem, result, null);
                }
              };
              MetadataTask metadataTask = new MetadataTask(metadataAction);
              pendingTask = metadataTask;
              metadataTask.execute(new String[]{sourceItem.uri});
            }
            else
            {
              showTrackInfo(sourceItem, TrackMetadata.empty(), null);
            }
          }
          else
          {
            pendingItem = sourceItem;
            TrackInfoCallback taskAction = new TrackInfoCallback()
            {
              @Override
              public void onTrackInfo(TrackInfo info)
              {
                if (AudioItem.areSame(sourceItem, pendingItem))
                  showTrackInfo(sourceItem, TrackMetadata.empty(), info);
              }
            };
            if (sourceItem.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(taskAction);
              pendingTask = assetTask;
              try
              {
                String sourceFile = sourceItem.uri;
                String sourceFolder = playlist != null ? playlist.folder : null;
                // The asset path joins folder and file: folder "music" with uri "a.mp3" gives
                // "music/a.mp3", and an empty or null folder leaves "a.mp3".
                String sourcePath = (sourceFolder != null) && !"".equals(sourceFolder)
                    ? sourceFolder + "/" + sourceFile : sourceFile;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(sourcePath)});
              }
              catch (IOException e)
              {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(DIALOG_PROGRESS);
                    }
                  });
                }
              }
            }
            else
            {
              FileInfoTask fileTask = new FileInfoTask(taskAction);
              pendingTask = fileTask;
              fileTask.execute(new String[]{sourceItem.uri});
            }
          }
        }
        else if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_PROGRESS);
            }
          });
        }
      }
      break;
    default:
      break;
    }
  }
  /**
   * Checks the submenu entries that match the persisted shuffle and repeat modes, so the menu
   * reflects changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update shuffle mode menu item:
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null)
      {
        int shuffleItemId = R.id.shuffle_mode_off;
        ShuffleMode shuffleMode = getShuffleMode();
        switch (shuffleMode)
        {
        case SEQUENTIAL:
          shuffleItemId = R.id.shuffle_mode_off;
          break;
        default:
          shuffleItemId = R.id.shuffle_mode_on;
          break;
        }
        MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
        if (shuffleItem != null)
          shuffleItem.setChecked(true);
      }
    }

    // Update repeat mode menu item:
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null)
      {
        int repeatItemId = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          repeatItemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          repeatItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatItemId = R.id.repeat_mode_all;
          break;
        default:
          repeatItemId = R.id.repeat_mode_off;
          break;
        }
        MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Only the first grant result is checked, since one permission was requested. The pending fields
   * are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case REQUEST_PERMISSION_RINGTONE:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
      break;
    case REQUEST_PERMISSION_NOTIFICATION:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case REQUEST_PERMISSION_ALARM:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingPermissionType = -1;
  }
  /**
   * When the screen returns after a stop, an expandable playlist is refreshed according to the
   * manager's stored status. EXPANDED expands again, SAVED loads the JSON with a one-day max age,
   * and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus playlistStatus = Audio289662_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag is set when the activity is retained for a configuration change; onPause resets it.
    pausedForRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * The dialog's scroll offset is read from the live view only while it is showing. Otherwise the
   * last stored trackInfoScrollY is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    outState.putString(LAST_BAD_7_HTML, lastBad7Html);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }
  @Override
  protected void onStart()
  {
    super.onStart();

    // Refresh preferences:
    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to AudioService:
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent bindIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
          AudioService.class);
      bindIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound on every stop, so the two stay paired.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Register receivers:
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
          registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
          registerReceiver(this.ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
          registerReceiver(playlistReceiver, filter);
    }

    // If service is already bound, immediately update seek bar:
    updateSeekBar();
  }
  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding, which avoids racing the manager's own write.
    if (playlistExpandable && !Audio289662_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (prefetchTask != null)
    {
      prefetchTask.cancel(true);
      prefetchTask = null;
    }

    // Unbind from AudioService:
    if (serviceBound || serviceBinding)
    {
      // Unbinds the service and unregisters the receivers that onStart set up, resetting both
      // flags so the next onStart binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;

    // Unregister receivers:
    if (audioServiceReceiver != null)
    {
      this.unregisterReceiver(audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      this.unregisterReceiver(ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped so the next start looks them up again and refreshes the title.
    trackTitleView = null;
    seekBar = null;
    if (blinkRunner != null)
      blinkRunner.stop();

    // Hides the spinner and clears any deferred request, so a menu built after a restart does not
    // show a spinner for work that nobody is watching.
    hideRefreshAction();
  }
  @Override
  protected void onToolbarSwatchReady(int newColor, int style)
  {
    // A color of -1 means no swatch color, and the controls background is left unchanged. The
    // style is still passed on, where -1 selects the theme-derived icon color.
    if (newColor != -1)
    {
      this.toolbarColor = newColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(style);
  }
  @Override
  protected void onUserLeaveHint()
  {
  }
  @Override
  protected void setContentView()
  {
    // Supplies the layout that the base class inflates.
    setContentView(R.layout.audio_main);
  }
  /** Listener for receiving ringtone status messages from the SetRingtoneService. */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Both ringtone service outcomes are matched, but neither takes any action on this screen.
      String action = intent.getAction();
      if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
      {}
      else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
      {}
    }
  }
  /** Listener for receiving messages from the PlaylistManager. */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Handles the playlist manager's outcomes: loaded, not loaded, expanded, saved and error.
      String action = intent.getAction();
      if ("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This is computed before the playlist is replaced. It stays true when the service's
        // playlist is null or matches the old local one, and is false without a bound service or
        // with a different list.
        boolean serviceHasPlaylist = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
          serviceHasPlaylist = false;
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio289662_PlaylistManager.getPlaylist();
        if (loaded != null)
        {
          // The loaded list takes the persisted modes, so a saved file cannot override the user's
          // current shuffle and repeat choices.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          linkPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The adopted list is written back through the manager right after loading.
          savePlaylist();
          if (serviceHasPlaylist)
          {
            // A service that held our previous list is moved onto the new object, so both keep
            // sharing one instance.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A service paused on this list makes the current time blink, as after a fresh binding.
          if ((audioService != null) && isPlaylistPlaying()
              && (audioService.getPlaybackState() == PlaybackState.Paused))
          {
            if (blinkRunner != null)
              blinkRunner.start();
          }
        }
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Get new playlist:
        expandPlaylist();
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption as PLAYLIST_LOADED, but without savePlaylist, because expandPlaylist asked
        // the manager to save afterwards. It ends by hiding the refresh spinner.
        boolean serviceHasPlaylist = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
          serviceHasPlaylist = false;
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio289662_PlaylistManager.getPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          linkPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (serviceHasPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289662.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status travels as an enum name. Only ERROR_EXPANDING hides the spinner; other error
        // statuses leave the screen unchanged.
        String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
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
  /** Listener for receiving messages from the AudioCacheService. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  /** Listener for receiving messages from the AudioService. */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts are applied only while the service holds our playlist, so events from another
      // list leave this screen untouched.
      String action = intent.getAction();
      if (isPlaylistPlaying())
      {
        if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
        {
          String stateValue = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
          // The state extra carries a PlaybackState name, and valueOf throws if it carries any
          // other text.
          PlaybackState playerState = PlaybackState.valueOf(stateValue);
          switch (playerState)
          {
          // Preparing shows the new title and the pause button, stops the blinking and resets the
          // bar to 0:00 before the track starts.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updateControls(true);
            if (blinkRunner != null)
            {
              if (currentTimeView != null)
              {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Stopped may arrive after onStop dropped the seek bar, so the bar is looked up again
            // here.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updateControls(false);
            if (blinkRunner != null)
            {
              if (currentTimeView != null)
              {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // A stop clears the title unless it already shows the no_track text.
            if (statusText != null)
            {
              if (!statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
            }
            break;
          case Playing:
            // updateSeekBar sets the new duration and restarts the one-second polling.
            updateSeekBar();
            updateControls(true);
            if (blinkRunner != null)
            {
              if (currentTimeView != null)
              {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            updateControls(false);
            if (blinkRunner != null)
              blinkRunner.start();
            break;
          default:
            break;
          }
          // The rows are redrawn after every state change so they show the current track's state.
          RecyclerView.Adapter parent = recyclerView.getAdapter();
          if (parent != null)
            parent.notifyDataSetChanged();
        }
        else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing position extra reads as 0. For example, 75000 formats through
            // TimeFormatter for both the bar and the label.
            int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // An empty or missing text becomes the no_track string. While the service is stopped,
          // any other text is replaced by "", unless the title already reads no_track.
          String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
          {
            if ((audioService != null) &&
                (audioService.getPlaybackState() == PlaybackState.Stopped))
            {
              // If it's not "no track", clear the text:
              if (statusText != null)
              {
                if (!statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
              }
            }
          }
          else
          {
            nowPlayingText = getString(R.string.no_track);
          }
          setTrackTitle(nowPlayingText);
        }
        else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
        {
          // A service error message replaces the title; a null message leaves the title unchanged.
          String errorText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
          if (errorText != null)
            setTrackTitle(errorText);
        }
      }
    }
  }
  /**
   * Runs in the background to bring the cache entries in line with the network policy and with
   * playback. It clears downloaded flags that no longer hold, starts queued downloads, stops stale
   * playing statuses and marks the current item. It returns whether any entry changed, and
   * onPostExecute then redraws the list.
   */
  final class PrefetchTask extends AsyncTask
  {
    /**
     * The task reaches all of its state through this reference, which must point at the live
     * activity before execute runs.
     */
    Audio289662 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if (activity.playlist != null)
      {
        if (activity.cacheService != null)
        {
          boolean wifiOnly = NetworkState.isCacheAllowed();
          boolean canCache = NetworkState.isDownloadAllowed();
          if (activity.audioService != null)
          {
            boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
            // When the service holds a different list, AudioItem.empty() is used as the current
            // item, so the isSameAs test compares each row against that.
            AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int trackCount = activity.playlist.size();
            // The cancel check is part of the loop condition, so cancel(true) from onStop ends the
            // pass between items.
            for (int j = 0; (j < trackCount) && !isCancelled(); ++j)
            {
              AudioItem item = activity.playlist.getItem(j);
              if (item != null)
              {
                String uri = item.uri;
                boolean isCurrent = item.isSameAs(current);
                if (activity.cacheService.hasItem(uri))
                {
                  // Check for WiFi:
                  CacheItem cacheItem = activity.cacheService.getItem(uri);
                  if (cacheItem.downloaded)
                  {
                    // A downloaded flag survives only when wifiOnly is true and the file still
                    // exists. With wifiOnly false, every downloaded entry is reset.
                    boolean cachedOnWiFi = wifiOnly && isCachedFile(activity, uri);
                    if (!cachedOnWiFi)
                    {
                      activity.cacheService.setDownloaded(uri, false);
                      changed = true;
                    }
                  }
                  // Start buffering any waiting to cache:
                  CacheState state = cacheItem.state;
                  // Queued entries start downloading only when downloads are allowed, and only for
                  // remote items that are not live streams.
                  if (canCache && (state == CacheState.QUEUED))
                  {
                    // Remote, non-live items can be downloaded:
                    boolean isStreamingUrl = item.isDownloadable();
                    if (isStreamingUrl && !item.type.isLiveStream())
                    {
                      activity.cacheService.download(item.uri, false, false);
                    }
                  }
                  else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                  {
                    // If it's playing or preparing, leave it on. If not, turn it off:
                    if (!sameList || !isCurrent)
                    {
                      activity.cacheService.setStatus(uri, CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
                // The current item is marked STREAMING or PLAYING while it plays, or PAUSED while
                // it is paused. A stopped service leaves its status as it was.
                if (sameList && isCurrent)
                {
                  // Update state of current item:
                  if (activity.audioService.isPlaying())
                  {
                    if (activity.audioService.isStreaming())
                    {
                      activity.cacheService.setStatus(uri, CacheState.STREAMING);
                      changed = true;
                    }
                    else
                    {
                      activity.cacheService.setStatus(uri, CacheState.PLAYING);
                      changed = true;
                    }
                  }
                  else if (activity.audioService.isPaused())
                  {
                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
          else
          {
            // No audio service: only check downloaded files.
            int trackCount = activity.playlist.size();
            for (int j = 0; (j < trackCount) && !isCancelled(); ++j)
            {
              AudioItem item = activity.playlist.getItem(j);
              if (item != null)
              {
                String uri = item.uri;
                if (activity.cacheService.hasItem(uri))
                {
                  // Check for WiFi:
                  CacheItem cacheItem = activity.cacheService.getItem(uri);
                  if (cacheItem.downloaded)
                  {
                    boolean cachedOnWiFi = wifiOnly && isCachedFile(activity, uri);
                    if (!cachedOnWiFi)
                    {
                      activity.cacheService.setDownloaded(uri, false);
                      changed = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    @Override
    protected void onCancelled() {}
    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only for a pass that finished and changed something; a cancelled task
      // skips it.
      if ((!isCancelled()) && changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
