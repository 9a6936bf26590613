/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by sending intents to a bound AudioService while
 * AudioCacheService downloads, deletes and tracks cached copies. In onCreate the playlist is
 * either built at once from four resource arrays or requested from Audio289650_PlaylistManager,
 * whose load, expand and save results come back as broadcasts that PlaylistManagerReceiver turns
 * into a new playlist for the list and the service. onStart binds both services and registers
 * three receivers, and onStop saves an expandable playlist, unbinds and unregisters, so the two
 * must stay paired. Shuffle and repeat modes persist in a shared preferences file, the track info
 * screens are managed dialogs 2 and 3, and setting a ringtone, notification or alarm sound carries
 * pendingType and pendingPosition across the write-settings and storage-permission callbacks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/** The primary activity for the Audio app. */
public class Audio289650 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

  private static boolean initialized = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable is its
   * only use here.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  /** The names of the parent activity classes, or null if there is no parent. */
  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string-array resource rather than being hard-coded.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /** Whether to show a toolbar instead of an action bar. */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Returns <em>true</em> if this activity is a detail activity, and not a top-level activity. */
  @Override
  protected boolean isDetailActivity() { return false; }

  /** Whether the parent activity can be reached from this one. */
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper, passing the "material" key along with this activity.
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /** Returns the type name for Analytics. */
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  /** Returns the title name for Analytics. */
  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio289650_activity_title); }

  /** Returns the event name for Analytics. */
  private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

  /** We don't use the normal method for setting the content view. */
  @Override
  protected void setContentView() {
    // Inflates audio_main; the music controls are added later in onCreate through a ViewStub.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /** Saves the track info dialog state, the status text and the playlist flags. */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The parent's state is saved first, then this activity's keys are added next to it.
    super.onSaveInstanceState(outState);
    // A non-null pendingItem means a track info fetch was in progress; onCreate reads its presence
    // back as "getting track info" and the restored progress dialog restarts the fetch for it.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the info dialog is showing;
    // otherwise no key is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // The dialog fields are stored even when null; Bundle.putString accepts null and getString
    // returns null for it, so empty fields survive the round trip.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // The refresh flags are restored in onCreate so onCreateOptionsMenu can rebuild the refresh
    // action and its spinner after a configuration change.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // The status text is re-applied in onCreate through setTrackTitle so the title line does not
    // go blank after rotation.
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /** Reloads or re-expands the playlist if the playlist manager finished while we were stopped. */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist depends on the playlist manager, so a fixed resource playlist
    // needs nothing here.
    if (playlistExpandable) {
      AdHelper.refresh();

      // The manager's status tells which job ended while the activity was stopped: an expanded
      // playlist is expanded again, a saved one is reloaded from its file.
      PlaylistStatus status = Audio289650_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // 86400000 milliseconds is 24 hours (24 × 60 × 60 × 1000), passed as the maximum age of
        // the saved playlist file.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio289650_activity_title);

    // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout
    // instead of the stub's; if inflation yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles them
    // later; every lookup is null-checked in case the layout lacks a control, and each found
    // control routes clicks to onClick.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    View prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    View nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    View shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    View repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The recycler is dereferenced without a check, so audio_main must contain R.id.recycler; the
    // fixed-size flag tells it that item changes do not resize the list itself.
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    // -1 marks the app name resource as not yet resolved, so the lookup runs once per instance.
    if (appNameResId == -1) {
      appNameResId = AppNameHelper.getAppNameResId(this);
    }
    // True when the saved state shows a fetch in progress or the info dialog open; it is used
    // below to ask for a fresh playlist load instead of a day-old one.
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }

    // Cleared on every creation so a play request left from an earlier instance does not start the
    // first track.
    refreshPending = false;
    // If the manager is already loading or expanding, no second request is sent; its broadcast
    // will deliver the playlist to PlaylistManagerReceiver.
    if (!Audio289650_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio289650_track_types, R.array.Audio289650_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a fresh launch has neither flag set, so a saved file up to 86400000 ms (one
        // day) old is accepted; a restore with the info dialog open passes 0 instead.
        long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // A non-expandable playlist is built synchronously from the files, titles, descriptions
        // and types arrays, with the persisted shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio289650/playlist_772900_703316_289650";
        playlistBuilder = playlistBuilder.withResources(this,
                                                        R.array.Audio289650_track_files,
                                                        R.array.Audio289650_track_titles,
                                                        R.array.Audio289650_track_descriptions,
                                                        R.array.Audio289650_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        playlist = playlistBuilder.build();

        refreshList();
      }
    }
    else {
      // On a fresh start the expandable flag is computed here; on a restore the saved flag already
      // holds it and is kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Audio289650_track_types, R.array.Audio289650_track_files);
        needRefreshAction = playlistExpandable;
      }
      // startRefreshAnimation either expands the refresh item or, before the menu exists, sets
      // startProgressWhenReady so onCreateOptionsMenu starts it.
      if (Audio289650_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // Display.getRotation returns one of the Surface.ROTATION_ constants; -1 stays if no display
      // is available.
      rotation = display.getRotation();
    }
    // -1 means no toolbar content color is known yet, so applyThemeColors resolves one from the
    // toolbar theme; onToolbarSwatchReady calls it again with the real color.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled the share item is forced onto the toolbar with its icon; otherwise
    // it is removed from the menu entirely.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept so the animation helpers can expand and collapse it; a spinner
    // requested before the menu existed is started now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      // Without a refresh action the field is cleared so startRefreshAnimation falls back to
      // setting the ready flag.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /** This hook is called whenever an item in your options menu is selected. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Always only shows a toast, whatever is playing.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The list position is saved first so refreshList can scroll back to it when the expanded
        // playlist arrives.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // The repeat items are only consumed when a playlist exists; otherwise handled stays false
      // and super gets the event.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share:
        // The share text is built in order of preference: the service's now-playing text plus the
        // URI of a remote item, else the playlist's current item, else a line with the app name.
        String sharedText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          // The "no track" placeholder text is not worth sharing, so it is skipped along with null
          // and empty titles.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            sharedText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (sharedText.length() > 0) sharedText += " ";
            sharedText += item2.uri;
          }
        }
        else {
          // -1 from getCurrentIndex means no track is selected, so nothing is taken from the
          // playlist.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item2 = playlist.getCurrentItem();
            sharedText = getNowPlayingText(item2);
          }
        }
        // Example: with nothing playing and no current index, the text becomes the listening_to
        // string filled with the app's name.
        if (sharedText.length() == 0) {
          sharedText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          // The stop intent targets the service's own class with the action string the service
          // reports, so it reaches the running instance through startService.
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      default:
        break;
    }
    // Items this method did not handle fall through to the parent activity.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    trackInfoRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here lets refreshList restore the top row and the playback fields when the activity
    // comes back.
    savePosition();

    trackInfoRetained = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the pause blinking so its timer no longer touches the current time view after
    // destruction.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    // A running track info fetch is cancelled with interruption and the references are dropped so
    // nothing is held after destroy.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  /** Checks the menu items matching the current shuffle and repeat modes. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each submenu checks the entry that matches the persisted mode, for example SHUFFLE checks
    // shuffle_mode_on.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem menuItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatMenuItemID;
        switch (repeatMode) {
          case OFF: repeatMenuItemID = R.id.repeat_mode_off; break;
          case ONE_TRACK: repeatMenuItemID = R.id.repeat_mode_single; break;
          case ALL_TRACKS: repeatMenuItemID = R.id.repeat_mode_all; break;
          // Any repeat mode other than the three known ones shows as "off".
          default: repeatMenuItemID = R.id.repeat_mode_off; break;
        }
        MenuItem menuItem = repeatMenu.findItem(repeatMenuItemID);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /** Handles the context menu of a playlist row; the item ID is the row's position. */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean consumed;
    // onCreateItemContextMenu adds each entry with the row's list position as its item id and the
    // action as its group id, so both are decoded here.
    final int viewHolderPosition = item.getItemId();
    if (viewHolderPosition != RecyclerView.NO_POSITION) {
      int groupID = item.getGroupId();
      switch (groupID) {
        case 1:
          // Set ringtone.
          if (showRingtoneOption) {
            // When the app may already write system settings, the permission check and the sound
            // change run now; otherwise the user is sent to grant it and onActivityResult resumes
            // from pendingType and pendingPosition.
            if (canWriteSettings()) {
              requestAndSetSound(1, viewHolderPosition);
              break;
            }
            requestWriteSettings(1, viewHolderPosition);
          }
          break;

        case 2:
          // Set notification sound.
          if (showNotificationOption) {
            if (canWriteSettings()) {
              requestAndSetSound(2, viewHolderPosition);
              break;
            }
            requestWriteSettings(2, viewHolderPosition);
          }
          break;

        case 3:
          // Set alarm sound.
          if (showAlarmOption) {
            if (canWriteSettings()) {
              requestAndSetSound(3, viewHolderPosition);
              break;
            }
            requestWriteSettings(3, viewHolderPosition);
          }
          break;

        case 4:
          // Send as text.
          if (showShareOption) {
            // The share intent is only built when a playlist and the selected item exist; each
            // failure shows its own toast and starts nothing.
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(viewHolderPosition);
              if (selectedItem != null) {
                String nowPlaying = getNowPlayingText(selectedItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) startActivity(intent);
          }
          break;

        case 6:
          // Get track info; the dialog starts the task that fetches it.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(viewHolderPosition);
            if (selectedItem != null) {
              // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog 3
              // reads it to choose and start the fetch.
              pendingItem = selectedItem;
              showDialog(3);
            }
          }
          break;

        case 11:
          // Download to the cache and play.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(viewHolderPosition);
            // Only downloadable items that are not live streams are cached; a bound cache service
            // is called directly, otherwise the cache service is started with an intent carrying
            // the URI and autoplay set to true.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(selectedItem.uri, false, true);
              }
              else {
                Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case 12:
          // Download to the cache without playing.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(viewHolderPosition);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if (cacheService != null) {
                // Same as the download-and-play case but with autoplay off; the break keeps the
                // intent path from also running when the service is bound.
                cacheService.download(selectedItem.uri, false, false);
                break;
              }
              Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
          break;

        case 13:
          // Cancelling needs the bound cache service; without it nothing is sent.
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(viewHolderPosition);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;

        case 14:
          playTrack(viewHolderPosition);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrack(viewHolderPosition);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16:
          // Pausing applies only when the service is playing this playlist and the row is its
          // current track; startIndex and autoplay are reset before the pause intent is sent.
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewHolderPosition)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 17:
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewHolderPosition)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        // Restarting a track: for the current track the service seeks to 0 and the cached progress
        // is zeroed; for other rows only the cached progress is zeroed, and the list is redrawn
        // whenever something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean refreshList;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(viewHolderPosition)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) cacheService.setProgress(playlist.getUri(viewHolderPosition), 0);
              refreshList = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(viewHolderPosition), 0);
              refreshList = true;
            }
            else {
              refreshList = false;
            }
            if (refreshList) {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:
          // Delete from the cache.
          if (playlist != null) {
            // A bound cache service deletes the cached copy directly; otherwise a DELETE intent
            // carrying the item's URI starts the service.
            AudioItem selectedItem = playlist.getItem(viewHolderPosition);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(selectedItem.uri);
                break;
              }
              Intent cacheIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
              startService(cacheIntent);
            }
          }
          break;

        default:
          // Unknown groups return straight to super and so skip the consumed = true below.
          return super.onContextItemSelected(item);
      }
      // Every known group counts as consumed, even when its guards meant nothing was done.
      consumed = true;
    }
    else {
      // A row position of NO_POSITION cannot name a track, so the item goes to super.
      consumed = super.onContextItemSelected(item);
    }
    return consumed;
  }

  /** Create the track info dialog (2) and the "getting track info" progress dialog (3). */
  @Override
  protected Dialog onCreateDialog(int which) {
    Dialog dialog = null;
    switch (which) {
      case 2:
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        // Both the OK button and cancelling clear showingTrackInfo, so a later state save does not
        // reopen the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { showingTrackInfo = false; }});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface d) { showingTrackInfo = false; }});
        dialog = builder.create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the fetch, drops the pending item and removes the
        // managed dialog so it is not restored after a configuration change; this happens only
        // while a task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface d)
          {
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }    }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(which);
        break;
    }
    return dialog;
  }

  /** Fills in the track info dialog (2), or starts fetching the track info (3). */
  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);
    switch (which) {
      case 2:
        // The fields are filled only while showingTrackInfo is true, which showTrackInfo sets
        // before calling showDialog(2).
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A missing or empty title is replaced by the "no title" placeholder instead of hiding
            // the row.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            }
            else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          // Each optional field shows its heading, divider line and text only when non-empty;
          // otherwise all three are hidden so no empty row is left.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView t = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (t != null) {
              t.setText(trackInfoArtist);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (t != null) t.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          t = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (t != null) {
              t.setText(trackInfoAlbum);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (t != null) t.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          t = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (t != null) {
              t.setText(trackInfoYear);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (t != null) t.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (t != null) {
              t.setText(trackInfoShoutcast);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (t != null) t.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          t = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (t != null) {
              t.setText(trackInfoDescription);
              t.setVisibility(View.VISIBLE);
              // The saved scroll offset is applied in a posted runnable so it runs after the
              // dialog has laid out its content; example: an offset of 240 restored from the
              // bundle scrolls back to where the user left off.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (t != null) t.setVisibility(View.GONE);
          }
        }
        break;

      case 3:
        // The pending item is copied into a final local so the listeners below can use it after
        // pendingItem is cleared.
        final AudioItem selectedItem = pendingItem;
        if (selectedItem != null) {
          // Live streams get stream metadata from the network unless their URI equals lastBadHtml,
          // in which case the dialog shows at once with empty metadata.
          if (selectedItem.type.isLiveStream()) {
            if (isCachedFileAllowed(selectedItem.uri)) {
              pendingItem = selectedItem;
              MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener()
              {
                @Override
                public void onError(String html, int code)
                {
                  // Error codes -1 and -3 store the reported value in lastBadHtml, which
                  // isCachedFileAllowed compares with the next stream's URI.
                  if (code == -1 || code == -3)
                    lastBadHtml = html;
                }

                @Override
                public void onMetadataLoaded(TrackMetadata metadata)
                {
                  showTrackInfo(selectedItem, metadata, null);
                }
              };
              MetadataTask streamTask = new MetadataTask(listener);
              metadataTask = streamTask;
              // The task reference is stored before execute so a cancel from the progress dialog
              // or onDestroy can stop it.
              streamTask.execute(new String[]{ selectedItem.uri });
            }
            else {
              showTrackInfo(selectedItem, TrackMetadata.empty(), null);
            }
          }
          else {
            pendingItem = selectedItem;
            // Files and assets have their tags read into a TrackInfo; the dialog then gets empty
            // stream metadata plus those tags.
            TrackInfoCallback listener = new TrackInfoCallback()
            {
              @Override
              public void onTrackInfo(TrackInfo info)
              {
                showTrackInfo(selectedItem, TrackMetadata.empty(), info);
              }
            };
            // Assets are opened with AssetManager.openFd, prefixed by the playlist folder when one
            // is set; example: folder "music" and uri "a.mp3" open "music/a.mp3".
            if (selectedItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              metadataTask = assetInfoTask;
              try {
                String assetName = selectedItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetName = folder + "/" + selectedItem.uri;
                }
                assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetName) });
              }
              catch (IOException ioe) {
                // When the asset cannot be opened, the fetch state is cleared and the progress
                // dialog removal is posted so it runs after the current showDialog call returns.
                ioe.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() { @Override public void run() { removeDialog(3); }});
                }
              }
            }
            else {
              // Anything else is read by path through FileInfoTask.
              FileInfoTask fileTask = new FileInfoTask(listener);
              metadataTask = fileTask;
              fileTask.execute(new String[]{ selectedItem.uri });
            }
          }
        }
        else {
          // Without a pending item there is nothing to fetch, so the progress dialog is removed on
          // the next main-thread turn rather than left spinning.
          if (handler != null) {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
              }
            });
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written out through the manager unless the manager is already
    // saving or expanding.
    if (playlistExpandable && !Audio289650_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The cache sync task is cancelled so it stops touching the playlist and services once the
    // activity is in the background.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when bound or when a bind is still pending, then resets both flags so onStart binds
    // again.
    if (serviceBound || serviceBindRequested) {
      unbindService(playlistConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // onStart binds cacheConnection every time, so it is unbound here every time as well.
    unbindService(cacheConnection);
    cacheBound = false;
    // Each receiver is unregistered and nulled so the matching check in onStart registers a fresh
    // one.
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached title view and seek bar are dropped; setTrackTitle and updateSeekBar look them up
    // again later.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /** Binds to the audio service and registers the broadcast receivers. */
  @Override
  protected void onStart() {
    super.onStart();
    // The player type is re-read from the preferences on every start.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBindRequested stops a second bind from being issued between the request and
    // onServiceConnected.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // The receiver listens for the service's state, now-playing text, position, track and error
    // broadcasts.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
    }
    // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts all go to
    // PlaylistManagerReceiver.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
    }
    // If the service is not connected yet, this only disables the seek bar; onServiceConnected
    // calls it again once the service is known.
    updateSeekBar();
  }

  /** Colors the music controls after the toolbar's swatch is known. */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
    // -1 means no background color was found, so the controls keep their background and only the
    // content color is applied.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(contentColor);
  }

  /** Continues setting a sound after the user returns from the write settings screen. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettings uses; if the permission is now granted and a
    // sound is pending, requestAndSetSound continues, otherwise the pending sound is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingPosition != -1) {
          requestAndSetSound(pendingType, pendingPosition);
        }
      }
      else {
        pendingType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Sets the pending sound once the storage permission has been granted. */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound type passed by requestAndSetSound; codes 1 and 2 keep their
    // number while 3 becomes 4, the value getTypeName and setSoundFromTrack take for the alarm
    // sound.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingPosition, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingPosition, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingPosition, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending sound is cleared whatever the result, including unrelated request codes handed
    // to super.
    pendingType = -1;
    pendingPosition = -1;
  }

  /** The connection to the audio service; syncs the playlist with the service once bound. */
  private ServiceConnection playlistConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The service instance comes from the reference held by this app's ServiceBinder, so the
      // cast holds only for binders of that type.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed, and the current time starts blinking when the service is
      // paused on this playlist.
      updateSeekBar();
      if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) startBlinking();
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          /* The service already has this playlist, so use its copy (which has the current
           * position and shuffle order). */
          if (playlist.matches(newPlaylist)) {
            playlist = newPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        }
        else {
          /* The service has no playlist, so give it ours. */
          audioService.setPlaylist(playlist);
          // startIndex and autoplay are reset whenever the service's playlist is set or adopted
          // here.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A play request made before the service connected starts the first track now and is then
        // cleared.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The shuffle and repeat indicators are redrawn from the persisted modes.
      applyModes();
    }

    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; the audioService reference is kept until onDestroy.
      serviceBound = false;
    }
  };

  /** The connection to the cache service. */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

      cacheBound = true;
      // Points the cache service at this activity's own cache data file.
      cacheService.setCurrentCacheFile("Audio289650_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // The cache session is dropped with the connection.
      cacheSession = null;
    }
  };

  /** Whether to show a context menu option for setting the ringtone. */
  private boolean showRingtoneOption = true;
  /** Whether to show a context menu option for setting the notification sound. */
  private boolean showNotificationOption = true;
  /** Whether to show a context menu option for setting the alarm sound. */
  private boolean showAlarmOption = true;
  /** Whether to show a context menu option for sharing the selected track. */
  private boolean showShareOption = true;
  /** Whether to show the option for sharing the current track through an action button. */
  private boolean showShareAction = true;

  /** The value that is passed to AppNameHelper for the shared text. */
  int appNameResId = -1;
  /** The toolbar's background color. */
  private int toolbarColor;

  /** Save the track info in case the activity is restarted. */
  int trackInfoScrollY;
  /**
   * Together with trackInfoScrollY these hold the text shown in the track info dialog;
   * fillTrackInfo writes them, onPrepareDialog reads them, and they go through the saved state
   * bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /** The view to populate with track information. */
  private View trackInfoView;
  /** The background task that gets the track information. */
  TrackInfoTask metadataTask;
  /** Whether the track information is currently being displayed in a dialog. */
  boolean showingTrackInfo;
  /** The last bad URL. */
  volatile String lastBadHtml;
  /** The item whose track information is being fetched. */
  AudioItem pendingItem;

  /** Posts track info results to the main thread. */
  private final Handler handler = new Handler();

  /** Whether the playlist can be expanded. */
  private boolean playlistExpandable;
  /** Whether the first track should start once the playlist is ready. */
  private boolean refreshPending;
  /** Whether the activity is being retained across a configuration change. */
  private boolean trackInfoRetained;

  /** The RecyclerView in which the playlist is displayed. */
  protected RecyclerView recycler;
  /** The layout manager for the recycler view. */
  protected LinearLayoutManager layoutManager;
  /** The reference to the refresh MenuItem. */
  private MenuItem refreshItem;
  /** Whether to start the progress icon when ready. */
  private boolean startProgressWhenReady;
  /** Whether to show the Refresh action. */
  private boolean needRefreshAction;

  /** The text currently shown as the track title. */
  private String statusText;

  /** The audio service. */
  private AudioService audioService;

  /** The current playlist. */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader cacheSession;
  /** The request code and list position of the sound waiting for a permission. */
  private int pendingType = -1;
  private int pendingPosition = -1;
  /**
   * Replaced from the preferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use and reused, so a new message replaces the one on screen instead of
   * queueing another toast.
   */
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;

  /** Whether we are bound to the service. */
  private boolean serviceBound = false;
  /** Whether we asked to bind to the service. */
  private boolean serviceBindRequested = false;
  /** Whether we are bound to the cache service. */
  private boolean cacheBound;
  /** The task used for syncing the playlist cache. */
  private CacheSyncTask cacheSyncTask;
  /** The current screen rotation. */
  private int rotation = -1;

  /** The SeekBar that tracks the progress. */
  private SeekBar seekBar;
  /** The TextView showing the current time of a loaded track. */
  private TextView currentTimeView;
  /** The TextView showing the total time of a loaded track. */
  private TextView totalTimeView;
  /** The TextView showing the current track's display title. */
  private TextView trackTitleView;
  /**
   * Cached after the first lookup in onCreate or updatePlayPauseButtons.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * An <code>AsyncTask</code> that syncs the cache state of the playlist's items with the
   * playback state. Returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground dereferences it without a check.
     */
    Audio289650 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changesOccurred;
      if (activity.playlist != null && activity.cacheService != null) {
        // isCacheAllowed decides whether cached files may stay marked downloaded,
        // isDownloadAllowed whether queued items are fetched now.
        boolean wifiAvailable = NetworkState.isCacheAllowed();
        boolean autoCache = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // The service's current item only counts when it plays this playlist; otherwise an empty
          // item is compared against.
          boolean newSession = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = (newSession) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changesOccurred = false;
          // The loop re-checks isCancelled so onStop's cancel ends it between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean current = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(path)) {
                CacheItem cacheItem = activity.cacheService.getItem(path);
                /* Clear the cache flag unless the file is cached and WiFi is available. */
                if (cacheItem.downloaded && !(wifiAvailable && activity.isCachedFileExists(path))) {
                  activity.cacheService.setDownloaded(path, false);
                  changesOccurred = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto caching allowed, queued items start downloading in the background,
                // skipping live streams and items that cannot be downloaded.
                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                         && (!newSession || !current)) {
                  activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changesOccurred = true;
                }
              }
              // The current track's cache status follows the service: streaming or playing while
              // it plays, paused while paused.
              if (newSession && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                    changesOccurred = true;
                  }
                  else {
                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                    changesOccurred = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                  changesOccurred = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service only stale downloaded flags can be corrected.
          int count = activity.playlist.size();
          changesOccurred = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (activity.cacheService.hasItem(path) && activity.cacheService.getItem(path).downloaded
                  && !(wifiAvailable && activity.isCachedFileExists(path))) {
                activity.cacheService.setDownloaded(path, false);
                changesOccurred = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changesOccurred = false;
      }
      // The result is boxed because the raw AsyncTask passes results as Object; onPostExecute
      // unboxes it.
      return new Boolean(changesOccurred);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object objResult) {
      Boolean result = (Boolean) objResult;
      // The list is redrawn only when the task was not cancelled and something changed.
      if (!isCancelled() && result && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /** Receives broadcasts from the <code>AudioCacheService</code>. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * A <code>BroadcastReceiver</code> subclass that handles broadcasts from the playlist manager
   * about loading, expanding and saving the playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // newSession is computed against the old playlist before it is replaced: true when the
      // service has no playlist or holds a matching one.
      if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean newSession = (audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio289650_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The persisted shuffle and repeat modes override whatever the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // updatePlaylist hands the new playlist to the service while keeping its current track;
          // the list, indicators and saved file are then refreshed.
          updatePlaylist(playlist);
          refreshList();
          applyModes();
          savePlaylist();
          // When the service was on this playlist or had none, it gets the new one again with
          // startIndex reset.
          if (newSession) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A service paused on this playlist makes the current time blink again.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) startBlinking();
        }
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, it is rebuilt from the resources instead.
        expandPlaylist();
      }
      else if ("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a loaded playlist, but no save is requested here since expandPlaylist
        // already asks the manager to save after expanding.
        boolean newSession = (audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio289650_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylist(playlist);
          refreshList();
          applyModes();
          if (newSession) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is stopped even when no playlist came back.
        stopRefreshAnimation();
      }
      else if (!"com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant; only a failed expansion needs the
        // spinner stopped.
        String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * A <code>BroadcastReceiver</code> subclass that handles broadcasts from the
   * <code>SetRingtoneService</code>.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * A <code>BroadcastReceiver</code> subclass that handles broadcasts from the
   * <code>AudioService</code> concerning state change for player and playlist actions.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's playlist.
      if (isPlayingThisPlaylist()) {
        if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
          final String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
          // The state extra is the name of an AudioService.PlaybackState constant.
          switch (AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
              // Preparing shows the new title, switches to the pause button, stops blinking and
              // resets the time to "0:00".
              if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTime("0:00");
              break;
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              // Stopping clears the title, unless it is the "no track" placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
              break;
            case Playing:
              // Playing re-syncs the seek bar, which also schedules the once-a-second progress
              // updates.
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
          }
          // The list is redrawn after every state change so the rows show the new playback state.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position extra defaults to 0 when missing and drives both the seek bar and the
            // current time label.
            int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
          // An empty text shows the "no track" placeholder; while the service is stopped, a real
          // title is replaced by an empty line.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
          setTrackTitle(text);
        }
        else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
                 && "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
          // Error broadcasts put their message in the title line; track-changed broadcasts are not
          // acted on here.
          String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
          if (message != null) setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Shows the fetched track information in the track info dialog.
   * @param item  The selected item.
   * @param trackInfo  The metadata to display.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo, final TrackInfo info) {
    // The task and pending item are cleared at once, so a cancel on the progress dialog no longer
    // finds a running task.
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      // The UI work is posted to the main thread in a fixed order: remove the progress dialog,
      // fill the fields, reset the scroll, set showingTrackInfo, then show dialog 2, whose
      // onPrepareDialog needs the flag.
      handler.post(new Runnable() { public void run() { removeDialog(3); fillTrackInfo(item, trackInfo, info); trackInfoScrollY = 0; showingTrackInfo = true; showDialog(2); isCachedFileAllowed(item.uri); }});
    }
  }

  /** Set up the track info data. */
  private void fillTrackInfo(final AudioItem item, final TrackMetadata trackInfo, final TrackInfo info) {
    // The comparison is by identity, so only the instance returned by TrackMetadata.empty() counts
    // as "no metadata"; then only the item title is shown and the stream section is blank.
    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    else {
      String line = System.getProperty("line.separator");
      String newTitle = trackInfo.getSongTitle();
      if (newTitle.length() > 0) {
        // Example: item title "Station" and song title "Song" give "Station", a blank line, then
        // "Song".
        trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      String status;
      // Any non-zero online value reads as online.
      if (trackInfo.online != 0) {
        status = getString(R.string.metadata_status_online);
      }
      else {
        status = getString(R.string.metadata_status_offline);
      }
      // The stream section is five lines: status, current and unique listeners, peak listeners,
      // maximum listeners and bitrate.
      trackInfoShoutcast = status + line
                           + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + line
                           + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line
                           + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line
                           + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    // Artist, album and year are the file's tags. A stream, or tags that could not be read, leave
    // them blank, and onPrepareDialog hides those rows. Only the description comes from the item.
    trackInfoArtist = info != null ? info.artist : "";
    trackInfoAlbum = info != null ? info.album : "";
    trackInfoYear = info != null ? info.year : "";
    // The description always comes from the playlist item, even for streams.
    trackInfoDescription = item.description;
  }

  /** Returns true if the URL is set and is not the last bad URL. */
  private boolean isCachedFileAllowed(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /** Whether the cache service has a cached file for the given URI. */
  private boolean isCachedFileExists(String uri) {
    // Needs the cache service bound and a non-empty URI; then checks for the file at the path the
    // cache service assigns to it.
    return cacheService != null && uri != null && uri.length() > 0
           && new File(cacheService.getFilePath(uri)).exists();
  }

  /** Apply the theme color and the derived accent color to the music controls. */
  private void applyThemeColors(int contentColor) {
    // With -1 the color comes from the toolbar_theme attribute; if that attribute is 0, themeColor
    // keeps its previous value.
    if (contentColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      themeColor = contentColor;
    }
    // The accent defaults to the theme color and becomes the theme's inactive variant of it when a
    // toolbar theme exists.
    accentColor = themeColor;
    int toolbarContentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarContentTheme != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarContentTheme), themeColor);
    }
    // Play, pause, previous, next and both time labels and the title take the full theme color;
    // the shuffle and repeat indicators take the dimmer accent until their own update recolors
    // them by mode.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
  }

  /** Save the list position and the playback state for restoring when the activity restarts. */
  protected void savePosition() {
    if (layoutManager != null) {
      // The first fully visible row is stored; -1 (no row fully visible, as with an empty list) is
      // saved as 0.
      int topItemNumber = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topItemNumber == -1) topItemNumber = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PLAYLIST_INDEX_NAME, topItemNumber);
          if (playlist != null) {
            // The playback state and current index are saved only when a playlist exists; commit
            // writes synchronously before onPause returns.
            editor.putString(PLAYBACK_TYPE_NAME, playlist.playbackState.name());
            editor.putInt(PLAYBACK_TRACK_NUMBER_NAME, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /** Test to see if the service is currently playing this activity's playlist. */
  private boolean isPlayingThisPlaylist() {
    // False whenever the service or the playlist is missing, or the service holds a playlist that
    // does not match.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Before API 23 no runtime check exists, so writing settings counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /** Stop the blinking of the current time box. */
  private void stopBlinking() {
    // Ends with the time label visible, so a blink stopped mid-cycle never leaves it hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Test to see if the device is a phone. */
  private boolean hasPhone() {
    // Counts as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; with no manager at all
    // it stays true.
    boolean result = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  private void startRefreshAnimation() {
    // Expanding the refresh item's action view shows the spinner; without the item yet, the flag
    // asks onCreateOptionsMenu to start it.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    // The flag is cleared even when there is no item to collapse, so a late menu does not start a
    // finished spinner.
    if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }

  /** The name of the preference used to store the index of the top visible item. */
  private static final String PLAYLIST_INDEX_NAME = "listIndex";
  /** The name of the preference used to store the playback state. */
  private static final String PLAYBACK_TYPE_NAME = "playerState";
  /** The name of the preference used to store the current track. */
  private static final String PLAYBACK_TRACK_NUMBER_NAME = "currentTrack";

  /** Updates the seek bar and the current time every second during playback. */
  private Runnable progressRunnable = new Runnable()
  {
    public void run() {
      // Runs only while the service and seek bar exist; a position of -1 shows "0:00", and
      // SeekBar.setProgress clamps the -1 to the bar's minimum.
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          // It reschedules itself only while playing, so the chain ends by itself after a pause or
          // stop; posting on the seek bar ties it to that view.
          if (audioService.isPlaying()) {
            // Rerun this every second.
            (seekBar).postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /** Reset the seek bar to the beginning. */
  private void resetProgress() {
    // The seek bar may have been cleared by onStop, so it is looked up again before resetting.
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /** Synchronize the music controls with the playback state. */
  private void updateSeekBar() {
    // Always looked up afresh because onStop sets the field to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is usable only while the service plays this playlist; otherwise it is disabled.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's maximum is the service's duration, so progress values from getPosition map
          // directly onto it.
          seekBar.setMax(audioService.getDuration());
          // The title is written only when the title view is not cached, as after onStop or
          // playTrack cleared it.
          if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          // A duration of -1 shows "0:00" as the total time.
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Call the progressRunnable every second to update the seekbar during playback.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Only user drags seek the service, and only on this playlist; the setProgress calls made
        // while updating pass fromUser as false, so they never seek back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });
        // The buttons follow the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /** Set the state of the play/pause buttons. */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The buttons show "playing" only when the service is playing this playlist; exactly one of
    // play and pause is visible.
    isPlaying = (isPlaying && isPlayingThisPlaylist());
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** The name of the shared preference used to store the shuffle mode. */
  private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
  /** The name of the shared preference used to store the repeat mode. */
  private static final String REPEAT_MODE_NAME = "REPEAT_MODE";

  /** Hands the playlist to the playlist manager to be saved. */
  private void savePlaylist() {
    // The playlist is handed over through the manager's static setter before the service starts,
    // since the intent carries only the file name.
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.SAVE", null, this, Audio289650_PlaylistManager.class);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289650_playlist.json");
    Audio289650_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /** Passes a newly loaded playlist to the service, keeping the service's current track. */
  private void updatePlaylist(Playlist newPlaylist) {
    // Needs both the service and the new playlist; with none of the service's own playlist, the
    // new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // When the service holds a different playlist that does not match the new one, the service
        // is left untouched.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's current index is kept when it still points at the service's current
          // item; otherwise that item is looked up in the new playlist, first as an item, then by
          // URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // Example: a current item found at index 4 of the new playlist makes 4 the new current
          // index; an index of -1 is not valid and leaves the index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // The mode is read from the shared preferences file also written by setShuffleMode, defaulting
    // to SEQUENTIAL; without preferences it falls back to the playlist, then the service, then
    // SEQUENTIAL.
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString(PLAYLIST_MODE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    // The same preferences file holds the repeat mode, defaulting to OFF, with the same fallback
    // order as getShuffleMode.
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString(REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // Sequential shows the shuffle icon in the dim accent color and shuffle in the full theme
      // color; shuffle keeps the icon already set.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      // Switching to SHUFFLE reshuffles the activity's playlist at once.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled too, unless its order already equals the activity's, so
      // one shared order is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && audioServicePlaylist.hasSameOrder(playlist))) {
        audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);

    // The mode is persisted for getShuffleMode and the next launch; the menu passes null text, so
    // only the toolbar button shows a toast.
    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_NAME, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) showToast(toastText);
  }

  private void setTotalTime(String text) {
    // The view is looked up once and then reused; a missing view is skipped.
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  /** Toggles the visibility of the current time while playback is paused. */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick flips the current time label between visible and invisible.
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /** Start the blinking. */
  private void startBlinking() {
    // The timer calls the runnable above on each tick until stopBlinking or onDestroy stops it.
    if (blinkTimer != null) blinkTimer.start();
  }

  /** Whether the current time should be shown on the next blink. */
  private boolean blinkOn = false;

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /** Asks the user to allow this app to modify the system settings. */
  private void requestWriteSettings(final int ringtoneType, final int listIndex) {
    // The pending sound is stored first so onActivityResult can resume it; the OK button opens the
    // system screen for this package's write-settings permission with request code 50.
    pendingType = ringtoneType;
    pendingPosition = listIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                              // Cancel, an unknown button or dismissing the dialog each drop the
                              // pending sound.
                              pendingType = -1;
                              pendingPosition = -1;
                              break;
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                              startActivityForResult(intent, 50);
                              break;
                            default:
                              pendingType = -1;
                              pendingPosition = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingType = -1;
                          pendingPosition = -1;
                        }
                      });
  }

  private static final String SPACE = " ";

  private String getNowPlayingText(AudioItem item) {
    // Builds "title (artist, album, year)" with only the parts present, adds the URI for remote
    // items, or uses the URI alone when there is no title; example: title "Song", artist "Band",
    // album "Disc" give "Song (Band, Disc)".
    StringBuilder songInfo = new StringBuilder();
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        songInfo.append(item.title);
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) songInfo.append(" (");

        if (hasArtist) {
          songInfo.append(artist);
          if (hasAlbum) songInfo.append(", " + album);
          if (hasYear) songInfo.append(", " + year);
        }
        else if (hasAlbum) {
          songInfo.append(album);
          if (hasYear) songInfo.append(", " + year);
        }
        else if (hasYear) {
          songInfo.append(year);
        }
        if (hasArtist || hasAlbum || hasYear) songInfo.append(")");
        if (item.isRemote()) {
          if (songInfo.length() > 0) songInfo.append(SPACE);
          songInfo.append(item.uri);
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        songInfo.append(item.uri);
      }
    }
    // The result is always wrapped in the listening_to string, even when nothing was appended.
    return getString(R.string.listening_to, songInfo.toString());
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is kept so it can be saved in the bundle and compared with the "no track"
    // placeholder.
    statusText = trackTitle;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(trackTitle);
  }

  /** Asks the SetRingtoneService to set the track at listIndex as the given type of sound. */
  private void setSoundFromTrack(int listIndex, int ringtoneType) {
    // Needs mounted external storage; ringtoneType must be 1, 2 or 4, because getTypeName, used in
    // the messages, throws for any other value.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    else if (playlist != null) {
      AudioItem item = null;
      // An out-of-range position leaves item null and shows the "could not get item" toast.
      if (playlist.isValidIndex(listIndex)) item = playlist.getItem(listIndex);
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {
          boolean hasPhone = hasPhone();
          // Type 1 is refused on devices without telephony, matching the ringtone entry being left
          // out of the context menu there.
          if (!hasPhone && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The service receives the item, the playlist folder and the type, and does the work
            // away from the activity.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Requests the storage permission if needed, then sets the sound.
   * The request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
   */
  private void requestAndSetSound(final int ringtoneType, final int listIndex) {
    // The pending sound is recorded before any permission request so onRequestPermissionsResult
    // can finish it.
    pendingType = ringtoneType;
    pendingPosition = listIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a confirm dialog comes first and OK requests the permission using
      // pendingType as the request code; otherwise the request goes out at once with ringtoneType
      // as the code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                              switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio289650.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                  break;
                                default:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingType = -1;
                              pendingPosition = -1;
                            }
                          });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      }
    }
    else {
      // With the permission already held, codes 1 and 2 pass through and 3 becomes 4, then the
      // pending sound is cleared.
      switch (ringtoneType) {
        case 1:
          setSoundFromTrack(listIndex, 1);
          break;
        case 2:
          setSoundFromTrack(listIndex, 2);
          break;
        case 3:
          setSoundFromTrack(listIndex, 4);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  private String getTypeName(int ringtoneType) {
    String result;
    switch (ringtoneType) {
      case 1:
        result = getString(R.string.ringtone);
        break;
      case 2:
        result = getString(R.string.notification_sound);
        break;
      case 4:
        result = getString(R.string.alarm_sound);
        break;
      default:
        // Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * Show a dialog that asks the user to confirm a permission request.
   * @param message  The dialog's message.
   * @param onClickListener  The listener for the positive and negative buttons.
   * @param onCancelListener  The listener for when the user cancels the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons and tells them apart by whichButton; back or an outside
    // touch goes to the cancel listener.
    new AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, onClickListener)
           .setNegativeButton(android.R.string.cancel, onClickListener)
           .setOnCancelListener(onCancelListener)
           .create()
           .show();
  }

  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /** Play the tile in the list that was clicked. */
  @Override
  public final void onItemClick(int listIndex) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (listIndex >= 0) {
      playTrack(listIndex);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /** Builds the context menu of a playlist row. */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
    // Each entry uses the row position as its item id and its action as the group id, which
    // onContextItemSelected decodes; the info entry appears only when the item exists, the
    // ringtone entry only on phones.
    if (playlist != null && playlist.isValidIndex(listIndex)) {
      AudioItem item = playlist.getItem(listIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption && hasPhone()) {
        menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /** Handles the music control buttons. */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play gives the service this playlist and its current index, or 0 without a playlist, along
      // with player type 0.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // Previous and next go to the service while it plays this playlist; otherwise only the
        // local selection moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
        // new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
        switch (repeatMode) {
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

  /** Starts playing the track at listIndex, binding to the service if needed. */
  private void playTrack(int listIndex) {
    if (playlist != null) {
      // The current index is set first so the playlist the service receives already points at the
      // chosen track.
      playlist.setCurrentIndex(listIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    // Playback starts only when the adapter has a row at that position and the service is
    // connected; otherwise only the index changes.
    if ((adapter != null ? (AudioItem) adapter.getItem(listIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", listIndex);
      startService(intent);
      // The cached title view is dropped so updateSeekBar writes the new track's title.
      trackTitleView = null;
      // Without a live binding the play intent is also used to bind; otherwise the controls are
      // refreshed at once.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   * @param maxAgeMilliSecs  The maximum allowed age for the saved playlist file.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    // The manager loads the named file if it is no older than the given age and answers with a
    // loaded or not-loaded broadcast.
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.LOAD", null, this, Audio289650_PlaylistManager.class);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289650_playlist.json");
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /** Start the expansion service. */
  private void expandPlaylist() {
    // The builder's seed playlist is stored through the manager's static setter before the service
    // starts; the intent carries the four resource ids, the file name and a save-after-expanding
    // flag.
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289650_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.path = "Audio289650/playlist_772900_703316_289650";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.className = getClass().getName();
    Audio289650_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289650_track_files);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289650_track_titles);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289650_track_descriptions);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289650_track_types);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289650_playlist.json");
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until an expanded or error broadcast stops it.
    startRefreshAnimation();
  }

  /** Refreshes the list. */
  private void refreshList() {
    if (recycler != null) {
      // The adapter is created once, with the activity as context and both listeners; later calls
      // only swap its playlist.
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289650));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // The list scrolls back to the top row saved by savePosition, or to row 0 when none was
        // saved.
        int index = prefs.getInt(PLAYLIST_INDEX_NAME, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (refreshPending) {
        if (playlist != null && audioService != null) {
          boolean newSession = playlist.matches(audioService.getPlaylist());
          // A pending play starts the first track only when the service is stopped, or paused
          // while on a different playlist.
          if (audioService.isStopped() || (audioService.isPaused() && !newSession)) playTrack(0);
          refreshPending = false;
        }
      }
    }
  }

  /** Shows the current shuffle and repeat modes. */
  private void applyModes() {
    // Both indicators are drawn from the persisted modes, not from the playlist's fields.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /** Update the repeat indicator. */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // Off shows the repeat icon in the accent color, one-track the repeat-one icon in the theme
      // color, and all-tracks the repeat icon in the theme color.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    // The mode goes to the service, the local playlist and the indicator, and is persisted for
    // getRepeatMode; a toast appears only when text is given, as from the toolbar button.
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_NAME, repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) showToast(toastText);
  }
}
