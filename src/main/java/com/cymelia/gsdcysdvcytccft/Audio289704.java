/*
 * Drives a music-player screen: a RecyclerView shows the playlist, button clicks become start
 * intents to a bound AudioService, and broadcast receivers registered in onStart and removed in
 * onStop mirror the service's state back onto the seek bar, title and buttons. An expandable
 * playlist comes from Audio289704_PlaylistManager, which loads a saved JSON copy or expands
 * resource arrays and answers with broadcasts that swap in the new list; otherwise the list is
 * built from the arrays. Shuffle and repeat modes persist in shared preferences. Long-press menus
 * set ringtones after permission steps, share tracks, manage the cache, or fetch track details for
 * a progress-then-info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so PlaylistAdapter rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio289704 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultFlag = true;
  private AudioService audioService;
  private PlayerType playerType = PlayerType.STREAM;
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop clears it; it keeps onStart and
   * playTrackAt from binding a second time before onServiceConnected has set serviceBound.
   */
  private boolean serviceStarting = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;
  /**
   * The trackInfo fields feed the track-info dialog (id 2): showTrackInfoDialog or the
   * TrackInfoCallback fill them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
   * carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while the progress dialog (id 3) is up; it is cleared
   * when a result arrives or the fetch is cancelled, and a non-null value restored in onCreate
   * marks a fetch cut off by recreation.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Stream URI or error string recorded after a failed metadata fetch; isNewHtml compares against
   * it so the same stream is not fetched again. Declared volatile, so a write made on one thread
   * is visible to other threads.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that must go through
   * Audio289704_PlaylistManager; it decides loading in onCreate, reloading in onRestart and saving
   * in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Checked in onServiceConnected and setupRecyclerAdapter, where it starts track 0 and is then
   * cleared; onCreate resets it to false.
   */
  private boolean pendingRefresh;
  private boolean retainingConfiguration;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh animation is requested before the options menu exists, so
   * onCreateOptionsMenu starts it later; it is saved with the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be on screen; OK and cancel clear it, and it is
   * saved so recreation can show the dialog again.
   */
  boolean showingTrackInfo;
  private Toast toast = null;
  /**
   * Tint for buttons, title and time texts; applyToolbarColors replaces this initial value when a
   * swatch colour or a toolbar theme is available.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors derives
   * it from accentColor under the toolbar theme.
   */
  private int inactiveColor = -536870913;
  private int toolbarColor;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionVisible = true;
  /**
   * Last text set on the track title, kept even when the view is missing so it can be saved,
   * restored in onCreate and compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
   * permission answer; pendingRingtoneType holds the position taken from the menu item id, and -1
   * in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private CacheSyncTask cacheSyncTask;
  /**
   * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly
   * one of them visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Phase of the paused-time blink; each blinkController tick shows or hides the current time
   * according to it and then flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so it is tied to the main thread's looper; runnables posted to it
   * move task results back onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * The activity's playlist; after onServiceConnected it may be the very instance the service
   * holds, or only a playlist that matches it.
   */
  private Playlist playlist;
  private CacheLoader playlistLoader;
  /**
   * View fields are filled on first lookup and reused; onStop clears trackTitleView and seekBar so
   * they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Shared by every instance of this class; only isParentReachable uses it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private int displayRotation = -1;
  /**
   * -1 until onCreate resolves it with AppNameHelper; the share actions use it for their fallback
   * text.
   */
  int appNameResId = -1;

  public Audio289704() {
  }

  /**
   * Builds the listening_to text for one item. With a title, any non-empty artist, album and year
   * are added in brackets, comma-separated in that order; for example title Intro, no artist,
   * album Live and year 1999 give "Intro (Live, 1999)". Remote items also get a space and their
   * URI. Without a title the URI alone is used, or an empty string; a null item also gives an
   * empty string. The result always goes through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String paramString = "";
    if(item != null) {
      paramString = item.title;
      if(paramString != null && paramString.length() > 0) {
        String songArtist = item.artist;
        String songAlbum = item.album;
        String songYear = item.year;
        boolean hasArtist = songArtist != null && songArtist.length() > 0;
        boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
        boolean hasYear = songYear != null && songYear.length() > 0;
        if(hasArtist || hasAlbum || hasYear) {
          String details = "";
          details = paramString + " (";
          if(hasArtist) {
            details += songArtist;
            if(hasAlbum) {
              details += ", " + songAlbum;
            }

            if(hasYear) {
              details += ", " + songYear;
            }
          } else if(hasAlbum) {
            details += songAlbum;
            if(hasYear) {
              details += ", " + songYear;
            }
          } else if(hasYear) {
            details += songYear;
          }

          paramString = details + ")";
        }

        if(item.isRemote()) {
          if(paramString.length() > 0) {
            paramString = paramString + " ";
          }

          paramString = paramString + item.uri;
        }
      } else {
        String url = item.uri;
        if(url != null && url.length() > 0) {
          paramString = item.uri;
        } else {
          paramString = "";
        }
      }
    }

    return this.getString(R.string.listening_to, paramString);
  }

  /**
   * Second step of setting a sound, reached once system settings may be written. The second
   * argument carries the playlist position from the context menu, while the sound type follows
   * from the request code. Without storage write permission it either explains and then asks, or
   * asks at once, and the pending fields carry both values to onRequestPermissionsResult. With
   * permission it sets the sound immediately and clears the pending fields.
   */
  private void requestStoragePermissionAndSet(int requestCode, int type) {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = type;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is missing.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = this.getString(R.string.file_save_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -1 is the positive button and -2 the negative one; the negative button, any other
            // value and a cancel all drop the pending request.
            switch(which) {
              case -2:
                Audio289704.this.pendingRequestCode = -1;
                Audio289704.this.pendingRingtoneType = -1;
                break;
              case -1:
                // The pending request code doubles as the permission request code, so
                // onRequestPermissionsResult can pick the sound type from it.
                ActivityCompat.requestPermissions(Audio289704.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio289704.this.pendingRequestCode);
                break;
              default:
                Audio289704.this.pendingRequestCode = -1;
                Audio289704.this.pendingRingtoneType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio289704.this.pendingRequestCode = -1;
            Audio289704.this.pendingRingtoneType = -1;
          }
        });

      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
      return;
    }

    // Request codes map to RingtoneManager types: 1 to ringtone (1), 2 to notification (2), 3 to
    // alarm (4); other codes set nothing but still clear the pending fields.
    switch(requestCode) {
      case 1:
        this.setAsRingtone(type, 1);
        break;
      case 2:
        this.setAsRingtone(type, 2);
        break;
      case 3:
        this.setAsRingtone(type, 4);
    }

    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * Asks Audio289704_PlaylistManager to read Audio289704_playlist.json, passing maxAgeMillis as
   * the MAX_AGE_MILLISECS extra. The answer arrives asynchronously at PlaylistManagerReceiver as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second case expands the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.LOAD", (Uri)null, this, Audio289704_PlaylistManager.class);
    loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289704_playlist.json");
    loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(loadIntent);
  }

  /**
   * Turns the outcome of a stream metadata fetch into the track-info dialog. The fetch bookkeeping
   * is cleared at once, then the dialog work is posted to the handler so it runs on the main
   * thread whatever thread the caller is on. Artist, album and year are blanked because stream
   * metadata does not fill them.
   */
  private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        public final void run() {
          Audio289704.this.removeDialog(3);
          // Null and the instance from TrackMetadata.empty() both count as no metadata, leaving
          // the item title and an empty stream section. Otherwise a non-empty stream song title is
          // appended after a blank line, e.g. "Radio X", blank line, "Some Song".
          if(metadata != null && metadata != TrackMetadata.empty()) {
            String NEWLINE = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
              Audio289704.this.trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
            } else {
              Audio289704.this.trackInfoTitle = item.title;
            }

            String status;
            // A non-zero online flag picks the online status string; zero picks the offline one.
            if(metadata.online != 0) {
              status = Audio289704.this.getString(R.string.metadata_status_online);
            } else {
              status = Audio289704.this.getString(R.string.metadata_status_offline);
            }

            // Status, listener counts, peak, maximum and bitrate, one per line, make up the stream
            // section of the dialog.
            Audio289704.this.trackInfoShoutcast =
                status + NEWLINE + Audio289704.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE + Audio289704.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE + Audio289704.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE + Audio289704.this.getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            Audio289704.this.trackInfoTitle = item.title;
            Audio289704.this.trackInfoShoutcast = "";
          }

          Audio289704.this.trackInfoArtist = "";
          Audio289704.this.trackInfoAlbum = "";
          Audio289704.this.trackInfoYear = "";
          Audio289704.this.trackInfoDescription = item.description;
          Audio289704.this.trackInfoScrollY = 0;
          Audio289704.this.showingTrackInfo = true;
          // Dialog 2 is filled by onPrepareDialog from the fields set just above.
          Audio289704.this.showDialog(2);
          Audio289704.this.isNewHtml(item.uri);
        }
      });
    }

  }

  /**
   * SHUFFLE only tints the indicator with the accent colour; SEQUENTIAL and any other mode restore
   * the shuffle icon and tint it with the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      switch(shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's, saves it, refreshes
   * the indicator and shows message when it is non-empty.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist playlist = null;
    if(this.audioService != null) {
      playlist = this.audioService.getPlaylist();
    }

    if(playlist != null) {
      playlist.shuffleMode = mode;
      // The service's playlist is shuffled on its own only when there is no activity playlist or
      // its order differs from the freshly shuffled activity list; with the same order it is left
      // alone, so the two stay in step.
      if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
        playlist.shuffle();
      }
    }

    this.updateShuffleIndicator(mode);
    // The mode is stored by name under PLAYLIST_MODE in the AudioActivity preferences, where
    // getShuffleMode reads it; commit writes synchronously.
    SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the accent
   * colour, and ALL_TRACKS the repeat icon in the accent colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      switch(repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * Sets the repeat mode on the service and on the activity's playlist, each only when present,
   * then stores it under REPEAT_MODE for getRepeatMode and updates the indicator.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Shows a message with OK and Cancel; both buttons share one listener, which tells them apart by
   * the which value, while dismissing with back or an outside touch goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when isPlaying is true and the service is playing this activity's
   * playlist; in every other case the play button shows instead.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showHideButton = isPlaying && this.isPlayingPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showHideButton) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showHideButton) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * True for a non-null URI that differs from the string last recorded as failing; a null URI
   * counts as not new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
  }

  /**
   * First step of setting a sound when system settings may not be written. OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult continues
   * with the storage step using the pending fields stored here.
   */
  private void requestSettingsPermission(int requestCode, int ringtoneType) {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = ringtoneType;
    String message = this.getString(R.string.write_settings_permission_request);
    this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2:
            Audio289704.this.pendingRequestCode = -1;
            Audio289704.this.pendingRingtoneType = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
            Audio289704.this.startActivityForResult(intent, 50);
            break;
          default:
            Audio289704.this.pendingRequestCode = -1;
            Audio289704.this.pendingRingtoneType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio289704.this.pendingRequestCode = -1;
        Audio289704.this.pendingRingtoneType = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the service's current track and state.
  private void syncPlaylistState(Playlist playlist) {
    // Nothing happens without both a service and a playlist. When the service holds a playlist
    // that differs from the activity's but matches the given one, the current position is carried
    // over; a service playlist that matches neither makes the method return without handing
    // anything over.
    if(this.audioService != null && playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.reset();
        if(!servicePlaylist.equals(this.playlist)) {
          if(!servicePlaylist.matches(playlist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only if it still points at the item the service is on;
          // otherwise the current item is looked up in the new playlist, first as an item and then
          // by URI, giving -1 if neither finds it or there is no current item.
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = playlist.indexOf(currentItem);
              if(index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1 or out of range leaves the new playlist's current index as it was.
          if(playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // The playback state is copied whenever the service had a playlist, so rows can show the
        // right state for the current track.
        playlist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(playlist);
      // Every path in this class that hands a playlist to the service also resets startIndex to 0.
      this.audioService.startIndex = 0;
    }

  }

  /**
   * Reuses one Toast, updating its text for each message; null or empty messages show nothing.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * Sets the accent and inactive colours and tints the controls. A swatchColor of -1 means none
   * was given, so the accent comes from the text colour of the toolbar theme when that attribute
   * resolves; otherwise the swatch colour is the accent. The inactive colour starts equal to the
   * accent and is then derived from it under the toolbar theme.
   */
  private void applyToolbarColors(int swatchColor) {
    if(swatchColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
        this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.accentColor = swatchColor;
    }

    this.inactiveColor = this.accentColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    }

    ImageView playButton = (ImageView)this.findViewById(R.id.play);
    if(playButton != null) {
      playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
    if(pauseButton != null) {
      pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
    if(trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }

    TextView currentTime = (TextView)this.findViewById(R.id.time_current);
    if(currentTime != null) {
      currentTime.setTextColor(this.accentColor);
    }

    ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Both indicators get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
    // switch them to the accent for active modes.
    ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)this.findViewById(R.id.time_total);
    if(totalTime != null) {
      totalTime.setTextColor(this.accentColor);
    }

  }

  /**
   * Hands the item at position to SetRingtoneService with the playlist folder and the
   * RingtoneManager type (1, 2 or 4). A toast refuses instead when external storage is not
   * mounted, there is no playlist, the position has no item, the item is a live stream, or a
   * ringtone (type 1) is asked for on a device without telephony.
   */
  private void setAsRingtone(int position, int type) {
    if("mounted".equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }

        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if(!this.hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // getRingtoneTypeName accepts only 1, 2 and 4, which are the only types passed in by this
      // class.
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * The view is looked up once and cached; text is dropped while the layout lacks it.
   */
  private void setTotalTimeText(String timeText) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }

  }

  /**
   * Starts the track at index through the service. The activity's playlist moves to index first,
   * then the whole playlist goes to the service with autoplay off and the index in TRACK_INDEX.
   * Nothing is sent when the adapter has no item at index or no service is connected.
   */
  private void playTrackAt(int index) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
      intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached title view makes the next updateSeekBar look it up again and fill in
      // the service's now-playing text.
      this.trackTitleView = null;
      if(!this.serviceBound) {
        this.serviceStarting = true;
        // If the service is not yet bound, the same intent is used to bind with flag 1
        // (BIND_AUTO_CREATE); otherwise the seek bar is refreshed at once.
        this.bindService(intent, this.playerConnection, 1);
      } else {
        this.updateSeekBar();
      }
    }

  }

  private void setCurrentTimeText(String timeText) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }

  }

  /**
   * Connection to AudioService. On connect it keeps the service reference, refreshes the seek bar
   * and starts the blink if this playlist is paused.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      Audio289704.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio289704.this.serviceBound = true;
      Audio289704.this.updateSeekBar();
      if (Audio289704.this.isPlayingPlaylist() && Audio289704.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio289704.this.blinkController != null) {
        Audio289704.this.blinkController.start();
      }

      if (Audio289704.this.playlist != null && Audio289704.this.audioService != null) {
        Playlist servicePlaylist = Audio289704.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // A matching service playlist replaces the activity's, so the list and the service share
          // one instance and its current index, and the adapter is switched to it.
          if (Audio289704.this.playlist.matches(servicePlaylist)) {
            Audio289704.this.playlist = servicePlaylist;
            Audio289704.this.audioService.startIndex = 0;
            Audio289704.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio289704.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // With no or an empty service playlist, the activity's playlist is handed over without
          // starting playback.
          Audio289704.this.audioService.setPlaylist(Audio289704.this.playlist);
          Audio289704.this.audioService.startIndex = 0;
          Audio289704.this.audioService.setAutoPlay(false);
        }

        if (Audio289704.this.pendingRefresh) {
          Audio289704.this.playTrackAt(0);
          Audio289704.this.pendingRefresh = false;
        }
      }

      Audio289704.this.updateShuffleIndicator(Audio289704.this.getShuffleMode());
      Audio289704.this.updateRepeatIndicator(Audio289704.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio289704.this.serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService; on connect the service is pointed at Audio289704_cache.dat
   * through setCurrentCacheFile.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      Audio289704.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio289704.this.cacheServiceBound = true;
      Audio289704.this.cacheService.setCurrentCacheFile("Audio289704_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      Audio289704.this.cacheServiceBound = false;
      Audio289704.this.playlistLoader = null;
    }
  };
  /**
   * Each tick flips the current-time view between visible and invisible, so the time blinks while
   * paused; ticks do nothing until the view has been looked up. Callers that stop the timer also
   * make the view visible again.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Audio289704.this.currentTimeView != null) {
        if (Audio289704.this.blinkOn) {
          Audio289704.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio289704.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Audio289704.this.blinkOn = !Audio289704.this.blinkOn;
      }

    }
  });
  /**
   * Updates the seek bar and current time and re-posts itself one second later for as long as the
   * service reports playing, so the loop ends by itself on pause or stop. A position of -1 is
   * passed to the bar as is but shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Audio289704.this.audioService != null && Audio289704.this.seekBar != null) {
        int position = Audio289704.this.audioService.getPosition();
        if(position != -1) {
          Audio289704.this.seekBar.setProgress(position);
          Audio289704.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          Audio289704.this.seekBar.setProgress(position);
          Audio289704.this.setCurrentTimeText("0:00");
        }

        if(Audio289704.this.audioService.isPlaying()) {
          Audio289704.this.seekBar.postDelayed(Audio289704.this.progressUpdater, 1000L);
        }
      }

    }
  };

  /**
   * statusText is updated even when the view is missing, so the title is still saved and compared
   * later.
   */
  private void setTrackTitle(String trackName) {
    this.statusText = trackName;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(trackName);
    }

  }

  /**
   * Rebuilds the playlist from resource arrays through Audio289704_PlaylistManager. A playlist
   * carrying the path, the stored modes and this class's name is put into setLoadedPlaylist before
   * the service starts, while the array ids travel in the intent. PlaylistManagerReceiver stops
   * the refresh animation on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio289704_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio289704/playlist_772900_703316_289704";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.className = this.getClass().getName();
    Playlist autoPlaylist = expander.build();
    Audio289704_PlaylistManager.setLoadedPlaylist(autoPlaylist);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289704_track_files);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289704_track_titles);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289704_track_descriptions);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289704_track_types);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289704_playlist.json");
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the list position saved by savePlaybackPosition.
   */
  private void setupRecyclerAdapter() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio289704));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        // && binds tighter than ||, so track 0 starts when the service is stopped, or when it is
        // paused on a different playlist; a service that is playing is left alone.
        if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrackAt(0);
        }

        this.pendingRefresh = false;
      }
    }

  }

  /**
   * The stored name decides, with OFF used when nothing is stored; Enum.valueOf throws for a
   * stored name that is not a RepeatMode constant. The fallbacks to the playlist, the service and
   * OFF run only when getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if(prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if(repeatMode == null) {
      if(this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
    if(preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if(shuffleMode == null) {
      if(this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Saves the first fully visible row into the activity's private preferences, with -1 (no row
   * fully visible) stored as 0, plus the playback state and current index when there is a
   * playlist. Nothing is saved before onCreate has set the layout manager; setupRecyclerAdapter
   * reads listIndex back.
   */
  private void savePlaybackPosition() {
    if(this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Maps RingtoneManager types 1, 2 and 4 to display names and throws IllegalArgumentException for
   * any other value.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String RingtoneTypeName = null;
    switch(ringtoneType) {
      case 1:
        RingtoneTypeName = this.getString(R.string.ringtone);
        break;
      case 2:
        RingtoneTypeName = this.getString(R.string.notification_sound);
        break;
      case 4:
        RingtoneTypeName = this.getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return RingtoneTypeName;
  }

  /**
   * Guard used throughout: true only when a service is connected, there is a playlist, and it
   * matches the service's playlist.
   */
  private boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23; on earlier versions there is no runtime check, so
   * true is returned.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is treated as having
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
    return tm == null || tm.getPhoneType() != 0;
  }

  /**
   * Expands the refresh action view when the menu item exists; before onCreateOptionsMenu has run
   * it records the request so the menu starts it later.
   */
  private void startRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }

  }

  /**
   * Also clears startProgressWhenReady, so a start request made before the menu existed is
   * dropped.
   */
  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar is
   * enabled only while the service plays this playlist; its maximum is then the duration, progress
   * is 0 when no track is loaded, and a progress loop starts while playing. A new change listener
   * forwards user drags to seekTo only for this playlist, while always updating the time text.
   */
  private void updateSeekBar() {
    // Looked up on every call rather than cached, since onStop clears the field.
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if(this.trackTitleView == null) {
            // The title is filled here only when the view is not cached yet, e.g. after
            // playTrackAt cleared it.
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getPosition();
          if(position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }

          int duration = this.audioService.getDuration();
          // -1 from getDuration, like -1 from getPosition above, means unknown and is shown as
          // 0:00.
          if(duration != -1) {
            this.setTotalTimeText(TimeFormatter.format(duration));
          } else {
            this.setTotalTimeText("0:00");
          }

          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; progress set by code also calls this listener but fromUser is
            // false then.
            if(fromUser && Audio289704.this.audioService != null) {
              if(Audio289704.this.isPlayingPlaylist()) {
                Audio289704.this.audioService.seekTo(progress);
              }

              Audio289704.this.setCurrentTimeText(TimeFormatter.format(progress));
            }

          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }

  }

  /**
   * The playlist travels to the manager through the static setLoadedPlaylist slot rather than the
   * intent, and is written to Audio289704_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.action.SAVE", (Uri)null, this, Audio289704_PlaylistManager.class);
    intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289704_playlist.json");
    Audio289704_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Negative positions are ignored; any other position is played through playTrackAt.
   */
  @Override
  public final void onItemClick(int position) {
    if(position >= 0) {
      this.playTrackAt(position);
      getEventName();
      this.getActivityTitleForAnalytics();
    }

  }

  /**
   * Builds the long-press menu for a row. Each entry's group id names the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position, which
   * onContextItemSelected reads back. The ringtone entry also needs telephony, and no entries are
   * added for an invalid position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.ringtoneMenuEnabled && this.hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio289704_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 is the return from the write-settings screen; with access now granted the pending
   * request goes on to the storage permission step, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
          this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRingtoneType);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons by view id; play, pause and stop do nothing before the service is
   * connected.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int viewId = view.getId();
      if(viewId == R.id.play) {
        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or 0 without a playlist.
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
          intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if(viewId == R.id.pause) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
        }
      } else if(viewId == R.id.stop) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
        }
      } else if(viewId == R.id.prev) {
        // When the service is not on this playlist, previous and next only move the activity's
        // current index and redraw the list, without starting playback.
        if(this.isPlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.next) {
        if(this.isPlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and toasts the
        // new state.
        if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if(viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
        switch(repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }

  }

  /**
   * Dispatches long-press menu choices by group id, with the item id carrying the row position. An
   * item id of -1 and unknown groups go to the superclass; every known group reports the item
   * handled, even when its action was skipped.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if(itemId != -1) {
      Intent intent;
      switch(item.getGroupId()) {
        case 1:
          // Sound entries first need write-settings access; with it the storage permission step
          // runs, without it the settings screen is requested. The position travels as the second
          // argument in both cases.
          if(this.ringtoneMenuEnabled) {
            if(this.canWriteSettings()) {
              this.requestStoragePermissionAndSet(1, itemId);
            } else {
              this.requestSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          if(this.notificationMenuEnabled) {
            if(this.canWriteSettings()) {
              this.requestStoragePermissionAndSet(2, itemId);
            } else {
              this.requestSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          if(this.alarmMenuEnabled) {
            if(this.canWriteSettings()) {
              this.requestStoragePermissionAndSet(3, itemId);
            } else {
              this.requestSettingsPermission(3, itemId);
            }
          }
          break;
        case 4:
          if(this.shareMenuEnabled) {
            // The share text is the item's listening_to line, sent with ACTION_SEND as plain text;
            // intent stays null when no item is found, so nothing is started after the error
            // toast.
            intent = null;
            if(this.playlist != null) {
              AudioItem selectedItem = this.playlist.getItem(itemId);
              if(selectedItem != null) {
                String text = this.buildNowPlayingText(selectedItem);
                if(text.length() == 0) {
                  text = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
              this.startActivity(intent);
            }
          }
          break;
        case 6:
          if(this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if(selectedItem != null) {
              // The item is stored before showDialog(3) because onPrepareDialog reads it to start
              // the fetch.
              this.gettingTrackInfoItem = selectedItem;
              this.showDialog(3);
            }
          }
          break;
        case 11:
          if(this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            // Groups 11 and 12 download a downloadable, non-live item and differ only in the final
            // boolean and the AUTOPLAY extra, true for 11 and false for 12; a connected cache
            // service is called directly, else an intent starts AudioCacheService.
            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if(this.cacheService != null) {
                this.cacheService.download(selectedItem.uri, false, true);
              } else {
                intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                this.startService(intent);
              }

              getEventName();
              this.getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if(this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if(this.cacheService != null) {
                this.cacheService.download(selectedItem.uri, false, false);
              } else {
                intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                this.startService(intent);
              }
            }
          }
          break;
        case 13:
          if(this.playlist != null && this.cacheService != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if(selectedItem != null) {
              // Cancelling needs a connected cache service; there is no intent fallback as for
              // downloads and deletes.
              this.cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        case 14:
          // Groups 14 and 15 both start the row's track through playTrackAt.
          this.playTrackAt(itemId);
          getEventName();
          this.getActivityTitleForAnalytics();
          break;
        case 15:
          this.playTrackAt(itemId);
          getEventName();
          this.getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause (16) and stop (17) act only when the row is the current track of the playlist
          // the service is playing.
          if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
          }
          break;
        case 18:
          if(this.audioService != null && this.playlist != null) {
            boolean changed;
            // Group 18 restarts a track's progress: the service's current track is sought to 0 and
            // its cached progress reset; another track only has its cached progress reset, which
            // needs the cache service. The list is redrawn only if something changed.
            if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if(this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
              }

              changed = true;
            } else if(this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
              changed = true;
            } else {
              changed = false;
            }

            if(changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if(this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if(selectedItem != null) {
              // Deleting uses the connected cache service directly, else a DELETE intent starts
              // AudioCacheService.
              if(this.cacheService != null) {
                this.cacheService.deleteItem(selectedItem.uri);
              } else {
                intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
                this.startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Sets up the controls and list, restores saved dialog and menu state, then obtains the
   * playlist. If the playlist manager is idle, an expandable playlist is loaded asynchronously
   * from its saved copy, while a plain one is built from the resource arrays at once and shown. If
   * the manager is busy, its later broadcast delivers the playlist, so only the refresh state is
   * restored here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio289704_activity_title);
    ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
    if(viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id given in the music_controls layout.
      viewStub.setInflatedId(-1);
      View rootView = viewStub.inflate();
      if(rootView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.appNameResId == -1) {
      this.appNameResId = AppNameHelper.getAppNameResId(this);
    }

    boolean resumedPendingTrackInfo = false;
    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys read here must match those written in onSaveInstanceState.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.gettingTrackInfoItem != null) {
        // A stored item means a track-info fetch was cut off by recreation; it changes the
        // playlist load below to a max age of 0.
        resumedPendingTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.pendingRefresh = false;
    if(!Audio289704_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289704_track_types, R.array.Audio289704_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; 0 is used instead while the track-info dialog is showing or its
        // fetch is pending.
        long maxAgeMillis = !this.showingTrackInfo && !resumedPendingTrackInfo ? 86400000L : 0L;
        this.loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289704/playlist_772900_703316_289704";
        builder = builder.withResources(this, R.array.Audio289704_track_files, R.array.Audio289704_track_titles, R.array.Audio289704_track_descriptions, R.array.Audio289704_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        this.playlist = builder.build();
        this.setupRecyclerAdapter();
      }
    } else {
      // On a fresh start expandability is worked out again; after recreation the saved value
      // stands.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289704_track_types, R.array.Audio289704_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if(Audio289704_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    this.setVolumeControlStream(3);
    AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the accent from the toolbar theme; onToolbarSwatchReady
    // may run it again with the swatch's text colour.
    this.applyToolbarColors(-1);
  }

  /**
   * Creates dialog 2, the track-info view, and dialog 3, the indeterminate progress shown while
   * details are fetched. Created dialogs are kept by the activity and prepared in onPrepareDialog
   * before each show; removeDialog(3) makes the next showDialog(3) create a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    switch(id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not brought back after
            // recreation.
            Audio289704.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio289704.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running fetch, allowing interruption, and
            // removes the dialog so the next fetch gets a new one.
            if(Audio289704.this.trackInfoTask != null) {
              Audio289704.this.trackInfoTask.cancel(true);
              Audio289704.this.trackInfoTask = null;
              Audio289704.this.gettingTrackInfoItem = null;
              Audio289704.this.removeDialog(3);
            }

          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Inflates the options menu, pinning share to the toolbar (setShowAsAction 2 is
   * SHOW_AS_ACTION_ALWAYS) or removing it. The refresh item stays only when needRefreshAction is
   * set; its reference lets startRefreshAnimation expand it, and a request made before the menu
   * existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(this.shareOptionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(2);
        if(shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Stops the blink, cancels a running fetch and drops the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.blinkController != null) {
      this.blinkController.stop();
    }
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.gettingTrackInfoItem = null;
    this.audioService = null;
  }

  /**
   * Options menu actions; goto_current_track always shows the no_current_track toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so setupRecyclerAdapter can restore it when the
        // expanded playlist arrives.
        this.savePlaybackPosition();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries need a playlist and report unhandled without one.
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        // With a loaded track, the service's now-playing text is used unless it is empty or the
        // no_track string, and a remote track's URI is appended; otherwise the activity playlist's
        // current item is described by buildNowPlayingText. An empty result falls back to the app
        // name.
        String shareText = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
          String trackName = this.audioService.getNowPlayingText();
          if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, trackName);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isRemote()) {
            if(shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          shareText = this.buildNowPlayingText(currentItem);
        }

        if(shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false for the shuffle entries, so the item also reaches
        // super.onOptionsItemSelected.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position, playback state and current index are saved whenever the activity leaves
    // the foreground.
    this.savePlaybackPosition();
    this.retainingConfiguration = false;
  }

  /**
   * For dialog 2, fills the views from the trackInfo fields; for dialog 3, starts the background
   * fetch whose callback later removes dialog 3 and shows dialog 2.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleView.setText(this.trackInfoTitle);
          } else {
            titleView.setText(this.getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional row (artist, album, year, stream, description) shows its heading, divider
        // and text only for a non-empty value and hides all three otherwise.
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if(artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }

          if(artistTextView != null) {
            artistTextView.setText(this.trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }

          if(artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }

          if(artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if(albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }

          if(albumTextView != null) {
            albumTextView.setText(this.trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }

          if(albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }

          if(albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if(yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }

          if(yearTextView != null) {
            yearTextView.setText(this.trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }

          if(yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }

          if(yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if(shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }

          if(shoutcastTextView != null) {
            shoutcastTextView.setText(this.trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if(shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }

          if(shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if(descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }

          if(descriptionTextView != null) {
            descriptionTextView.setText(this.trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // Posted so the scroll runs after the new text is laid out, restoring the position
              // kept in trackInfoScrollY.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio289704.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if(descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }

          if(descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      final AudioItem item = this.gettingTrackInfoItem;
      if(item != null) {
        // Live streams go through MetadataTask, unless this URI already failed, in which case the
        // dialog opens at once with empty metadata.
        if(item.type.isLiveStream()) {
          if(this.isNewHtml(item.uri)) {
            this.gettingTrackInfoItem = item;
            MetadataTask.DownloadListener trackInfoListener = new MetadataTask.DownloadListener() {
              @Override
              public void onError(String html, int code) {
                // Error codes -1 and -3 record the reported string in lastBadHtml for later
                // isNewHtml checks.
                if(code == -1 || code == -3) {
                  Audio289704.this.lastBadHtml = html;
                }
              }

              @Override
              public void onMetadataLoaded(TrackMetadata metadata) {
                if(metadata == null) {
                  // A null result records the stream URI as failing; showTrackInfoDialog still
                  // opens the dialog with the title only.
                  Audio289704.this.lastBadHtml = item.uri;
                }

                Audio289704.this.showTrackInfoDialog(item, metadata);
              }
            };
            MetadataTask downloader = new MetadataTask(trackInfoListener);
            this.trackInfoTask = downloader;
            downloader.execute(new String[]{item.uri});
          } else {
            this.showTrackInfoDialog(item, TrackMetadata.empty());
          }
        } else {
          // Files and assets are read for tags by AssetInfoTask or FileInfoTask, both reporting
          // through this callback.
          this.gettingTrackInfoItem = item;
          TrackInfoCallback trackInfoListener1 = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // A null result means no tags: the rows stay empty and the title falls back.
              String title = info == null ? null : info.title, artist = info == null ? null : info.artist,
                  album = info == null ? null : info.album, year = info == null ? null : info.year;
              Audio289704.this.trackInfoTask = null;
              Audio289704.this.gettingTrackInfoItem = null;
              Audio289704.this.removeDialog(3);
              // A non-empty tag title wins; otherwise the playlist title is shown.
              Audio289704.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
              Audio289704.this.trackInfoArtist = artist;
              Audio289704.this.trackInfoAlbum = album;
              Audio289704.this.trackInfoYear = year;
              Audio289704.this.trackInfoShoutcast = "";
              Audio289704.this.trackInfoDescription = item.description;
              Audio289704.this.trackInfoScrollY = 0;
              Audio289704.this.showingTrackInfo = true;
              Audio289704.this.showDialog(2);
            }
          };
          if(item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener1);
            this.trackInfoTask = assetInfoTask;

            try {
              AssetFileDescriptor assetDescriptor;
              String assetPath = item.uri;
              // Asset paths are taken relative to the playlist folder when it is set and
              // non-empty.
              if(this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                assetPath = this.playlist.folder + "/" + assetPath;
                assetDescriptor = this.getAssets().openFd(assetPath);
              } else {
                assetDescriptor = this.getAssets().openFd(assetPath);
              }

              assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
            } catch (IOException e) {
              // If the asset cannot be opened, the fetch is dropped and a title-only dialog is
              // posted.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.gettingTrackInfoItem = null;
              if(this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio289704.this.showTrackInfoDialog(item, null);
                  }
                });
              }
            }
          } else {
            FileInfoTask trackInfoTask1 = new FileInfoTask(trackInfoListener1);
            this.trackInfoTask = trackInfoTask1;
            trackInfoTask1.execute(new String[]{item.uri});
          }
        }
      } else if(this.handler != null) {
        // With no item to fetch, the progress dialog is removed through a posted runnable.
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio289704.this.removeDialog(3);
          }
        });
      }
    }

  }

  /**
   * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes are
   * checked; an unknown repeat mode checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleModeItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
      if(shuffleModeSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        int shuffleItemId = 0;
        if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleItemId = R.id.shuffle_mode_off;
        } else {
          shuffleItemId = R.id.shuffle_mode_on;
        }

        MenuItem shuffleItem = shuffleModeSubMenu.findItem(shuffleItemId);
        if(shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if(repeatModeItem != null) {
      SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
      if(repeatModeSubMenu != null) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int repeatItemId = 0;
        switch(repeatMode) {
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
        }

        MenuItem repeatItem = repeatModeSubMenu.findItem(repeatItemId);
        if(repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Storage permission answers use the request codes from requestStoragePermissionAndSet: a grant
   * sets the sound at the pending position with type 1, 2 or 4. The pending fields are cleared
   * afterwards for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingRingtoneType, 1);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingRingtoneType, 2);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingRingtoneType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * For expandable playlists, follows the manager's last recorded status: EXPANDED expands again,
   * SAVED reloads with a 24-hour limit, other statuses do nothing. Ads are refreshed first.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio289704_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfiguration = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info dialog's fields, any fetch in progress, the refresh-menu flags and the
   * title so onCreate can restore them.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        // The scroll position is read live from the dialog while it is showing; otherwise the
        // earlier value in trackInfoScrollY is not written.
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service unless already bound or binding, binds the cache service, registers
   * the three receivers, then syncs the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if(!this.serviceBound && !this.serviceStarting) {
      this.serviceStarting = true;
      // The START action intent is used only for bindService with flag 1 (BIND_AUTO_CREATE); it is
      // not passed to startService here.
      Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", (Uri)null, this, AudioService.class);
      intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playerConnection, 1);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Receivers are registered only when their field is null; onStop unregisters and nulls them,
    // keeping each start and stop pair balanced.
    if(this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter();
      audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter();
      ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter();
      playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }

    this.updateSeekBar();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels cache sync, unbinds both services, unregisters receivers and forgets cached
   * views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio289704_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding is also needed while a bind is still pending, since bindService was already
    // called.
    if(this.serviceBound || this.serviceStarting) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    unbindService(cacheConnection);
    cacheServiceBound = false;

    if(this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    // stopRefreshAnimation also clears startProgressWhenReady, so a pending start request is
    // dropped.
    this.stopRefreshAnimation();
  }

  /**
   * A swatch colour of -1 means none, leaving the music controls' background unchanged; the text
   * colour is passed on, where -1 again means the toolbar theme decides.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if(swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts registered for SetRingtoneService while the
   * activity is started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action) && "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action));
    }
  }

  /**
   * Applies the manager's results while the activity is started. LOADED and EXPANDED both take the
   * playlist from getLoadedPlaylist, give it the stored modes, sync it with the service and show
   * it; NOT_LOADED falls back to expanding; SAVED needs nothing; ERROR stops the refresh animation
   * only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean useForService;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist playlist;
      if("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the activity's playlist is replaced: the new list goes to the service
        // only if the service has none or was on the old one.
        useForService = Audio289704.this.audioService != null && (Audio289704.this.audioService.getPlaylist() == null || Audio289704.this.audioService.getPlaylist().matches(Audio289704.this.playlist));
        repeatMode = Audio289704.this.getRepeatMode();
        shuffleMode = Audio289704.this.getShuffleMode();
        playlist = Audio289704_PlaylistManager.getLoadedPlaylist();
        if(playlist != null) {
          Audio289704.this.playlist = playlist;
          Audio289704.this.playlist.repeatMode = repeatMode;
          Audio289704.this.playlist.shuffleMode = shuffleMode;
          Audio289704.this.syncPlaylistState(Audio289704.this.playlist);
          Audio289704.this.setupRecyclerAdapter();
          Audio289704.this.updateShuffleIndicator(Audio289704.this.getShuffleMode());
          Audio289704.this.updateRepeatIndicator(Audio289704.this.getRepeatMode());
          // The loaded playlist is saved again here; the EXPANDED branch skips this because its
          // intent asked for saving after expansion.
          Audio289704.this.savePlaylist();
          if(useForService) {
            Audio289704.this.audioService.setPlaylist(Audio289704.this.playlist);
            Audio289704.this.audioService.startIndex = 0;
          }

          Audio289704.this.updateSeekBar();
          // A paused service on this playlist gets the blinking time, as in onServiceConnected.
          if(Audio289704.this.audioService != null && Audio289704.this.isPlayingPlaylist() && Audio289704.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if(Audio289704.this.blinkController != null) {
              Audio289704.this.blinkController.start();
            }
          }
        }
      } else if("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio289704.this.expandPlaylist();
      } else if("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        useForService = Audio289704.this.audioService != null && (Audio289704.this.audioService.getPlaylist() == null || Audio289704.this.audioService.getPlaylist().matches(Audio289704.this.playlist));
        repeatMode = Audio289704.this.getRepeatMode();
        shuffleMode = Audio289704.this.getShuffleMode();
        playlist = Audio289704_PlaylistManager.getLoadedPlaylist();
        if(playlist != null) {
          Audio289704.this.playlist = playlist;
          Audio289704.this.playlist.repeatMode = repeatMode;
          Audio289704.this.playlist.shuffleMode = shuffleMode;
          Audio289704.this.syncPlaylistState(Audio289704.this.playlist);
          Audio289704.this.setupRecyclerAdapter();
          Audio289704.this.updateShuffleIndicator(Audio289704.this.getShuffleMode());
          Audio289704.this.updateRepeatIndicator(Audio289704.this.getRepeatMode());
          if(useForService) {
            Audio289704.this.audioService.setPlaylist(Audio289704.this.playlist);
            Audio289704.this.audioService.startIndex = 0;
          }
        }

        // The animation stops even when no playlist was delivered.
        Audio289704.this.stopRefreshAnimation();
      } else if(!"com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if("com.cymelia.gsdcysdvcytccft.Audio289704.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
          if(statusName != null) {
            // valueOf throws for a name that is not a PlaylistStatus constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch(status) {
              case ERROR_EXPANDING:
                Audio289704.this.stopRefreshAnimation();
                break;
              default:
                break;
            }
          }
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors AudioService broadcasts on the controls, ignoring every broadcast while the service is
   * not playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Audio289704.this.isPlayingPlaylist()) {
        if("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
          // The STATE extra must hold a PlaybackState constant name; a null or unknown name makes
          // valueOf throw.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch(state) {
            // Preparing shows the pause button, stops the blink with the time visible, and resets
            // progress to 0:00 while the track loads.
            case Preparing:
              if(Audio289704.this.audioService != null) {
                Audio289704.this.setTrackTitle(Audio289704.this.audioService.getNowPlayingText());
              }

              Audio289704.this.updatePlayPauseButtons(true);
              if(Audio289704.this.blinkController != null && Audio289704.this.currentTimeView != null) {
                Audio289704.this.blinkController.stop();
                Audio289704.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if(Audio289704.this.seekBar != null) {
                Audio289704.this.seekBar.setProgress(0);
              }

              Audio289704.this.setCurrentTimeText("0:00");
              break;
            // Stopped resets progress, shows the play button, stops the blink, and blanks the
            // title unless it already reads no_track.
            case Stopped:
              if(Audio289704.this.seekBar == null) {
                Audio289704.this.seekBar = (SeekBar)Audio289704.this.findViewById(R.id.seekbar);
              }

              if(Audio289704.this.seekBar != null) {
                Audio289704.this.seekBar.setProgress(0);
              }

              Audio289704.this.setCurrentTimeText("0:00");
              Audio289704.this.updatePlayPauseButtons(false);
              if(Audio289704.this.blinkController != null && Audio289704.this.currentTimeView != null) {
                Audio289704.this.blinkController.stop();
                Audio289704.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if(Audio289704.this.statusText != null && !Audio289704.this.statusText.equals(Audio289704.this.getString(R.string.no_track))) {
                Audio289704.this.setTrackTitle("");
              }
              break;
            // Playing refreshes the seek bar, which restarts the progress loop, and stops the
            // blink.
            case Playing:
              Audio289704.this.updateSeekBar();
              Audio289704.this.updatePlayPauseButtons(true);
              if(Audio289704.this.blinkController != null && Audio289704.this.currentTimeView != null) {
                Audio289704.this.blinkController.stop();
                Audio289704.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows the play button and starts the blink; the progress loop ends by itself
            // since the service no longer reports playing.
            case Paused:
              Audio289704.this.updatePlayPauseButtons(false);
              if(Audio289704.this.blinkController != null) {
                Audio289704.this.blinkController.start();
              }
              break;
            default:
              break;
          }

          // Rows are redrawn after every state change so the list shows the new state.
          RecyclerView.Adapter adapter = Audio289704.this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
          if(Audio289704.this.seekBar != null) {
            // SEEK_POSITION defaults to 0 when missing.
            int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
            Audio289704.this.seekBar.setProgress(seekPosition);
            Audio289704.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track; while the service is stopped, any other text is blanked
          // unless the title already reads no_track.
          if(nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = Audio289704.this.getString(R.string.no_track);
          } else if(Audio289704.this.audioService != null && Audio289704.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio289704.this.statusText != null && !Audio289704.this.statusText.equals(Audio289704.this.getString(R.string.no_track))) {
            nowPlayingText = "";
          }

          Audio289704.this.setTrackTitle(nowPlayingText);
        } else if(!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
          if("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
              Audio289704.this.setTrackTitle(errorMessage);
            }
          }
        }
      }

    }
  }

  /**
   * Reconciles the cache service's records with the playlist off the main thread and returns
   * whether any record changed. The activity field must be set before execute, since the
   * constructor leaves it null.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio289704 activity;

    public CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        // A downloaded record stays downloaded only when isCacheAllowed is true and its file
        // exists; otherwise it is marked not downloaded.
        boolean autoDelete = NetworkState.isCacheAllowed();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null) {
          // playing says whether the service is on this playlist; when it is not, nowPlaying is
          // the empty item, so no row counts as current.
          boolean playing = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem nowPlaying = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();

          for(int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(nowPlaying);
              if(this.activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                if(cacheItem.downloaded) {
                  boolean fileExists = false;
                  if(autoDelete && this.activity.cacheService != null && url != null && url.length() > 0 && (new File(this.activity.cacheService.getFilePath(url))).exists()) {
                    fileExists = true;
                  }

                  if(!fileExists) {
                    this.activity.cacheService.setDownloaded(url, false);
                    updated = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // With downloads allowed, queued downloadable non-live items start downloading;
                // otherwise a PLAYING or STREAMING record that is not the current track of this
                // playlist is reset to STOPPED.
                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if(item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.cacheService.download(item.uri, false, false);
                  }
                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrentItem)) {
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, unchanged when stopped.
              if(playing && isCurrentItem) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    updated = true;
                  } else {
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    updated = true;
                  }
                } else if(this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded-file check runs.
          int count = this.activity.playlist.size();

          for(int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item != null) {
              String url = item.uri;
              if(this.activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                if(cacheItem.downloaded) {
                  boolean fileExists = false;
                  if(autoDelete && this.activity.cacheService != null && url != null && url.length() > 0 && (new File(this.activity.cacheService.getFilePath(url))).exists()) {
                    fileExists = true;
                  }

                  if(!fileExists) {
                    this.activity.cacheService.setDownloaded(url, false);
                    updated = true;
                  }
                }
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }

      return Boolean.valueOf(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean)result;
      // The list is redrawn only for a run that was not cancelled, changed something, and still
      // finds the activity's list.
      if (!this.isCancelled() && updated.booleanValue() && this.activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
