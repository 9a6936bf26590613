/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps the list's
 * download and playback state in step with a bound AudioCacheService. The playlist comes from one
 * of two places. It is built straight from resource arrays, or it is loaded, expanded and saved by
 * Audio289661_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers the receivers, and onStop undoes all of that,
 * so service-backed fields are usable only between the two. AudioServiceReceiver turns playback
 * broadcasts into seek bar, time, title and play/pause updates, but only while the service holds
 * this activity's playlist. A per-track context menu sets ringtones after a WRITE_SETTINGS then
 * storage permission chain, shares text, downloads tracks and opens a track info dialog filled by
 * background tasks.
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
 * Audio playlist activity.
 */
public class Audio289661 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** Request code for ringtone permission request. */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	/** Request code for notification sound permission request. */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

	/** Request code for alarm sound permission request. */
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/** Request code for WRITE_SETTINGS permission request. */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/** Group ID for ringtone context menu item group. */
	private static final int MENU_GROUP_RINGTONE = 1;

	/** Group ID for notification sound context menu item group. */
	private static final int MENU_GROUP_NOTIFICATION = 2;

	/** Group ID for alarm sound context menu item group. */
	private static final int MENU_GROUP_ALARM = 3;

	/** Group ID for share context menu item group. */
	private static final int MENU_GROUP_SHARE = 4;

	/** Group ID for track info context menu item group. */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/** Group ID for a context menu item group that plays the track. */
	private static final int MENU_GROUP_STREAM = 15;

	/** Group ID for a context menu item group that plays the track. */
	private static final int MENU_GROUP_PLAY = 14;

	/** Group ID for "pause" context menu item group. */
	private static final int MENU_GROUP_PAUSE = 16;

	/** Group ID for "stop" context menu item group. */
	private static final int MENU_GROUP_PLAY_STOP = 17;

	/** Group ID for "replay" context menu item group. */
	private static final int MENU_GROUP_REPLAY = 18;

	/** Group ID for "download and play" context menu item group. */
	private static final int MENU_GROUP_DOWNLOAD_FOR_PLAYING = 11;

	/** Group ID for "download" context menu item group. */
	private static final int MENU_GROUP_DOWNLOAD = 12;

	/** Group ID for removing a track from the cache. */
	private static final int MENU_GROUP_DELETE = 13;

	/** Group ID for "delete cached file" context menu item group. */
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	/** ID of the track info dialog. */
	private static final int DIALOG_TRACK_INFO = 2;

	/** ID of the progress dialog shown while track info is retrieved. */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so each start registers every receiver
	 * exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * onStop cancels this task and drops the reference; its result only matters while the activity
	 * is visible.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Content view of the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Scroll position of the track info view.
	 */
	int trackInfoScrollY;

	/**
	 * Title for the track info display.
	 */
	String trackInfoTitle;

	/**
	 * Album for the track info display.
	 */
	String trackInfoAlbum;

	/**
	 * Artist for the track info display.
	 */
	String trackInfoArtist;

	/**
	 * Year for the track info display.
	 */
	String trackInfoYear;

	/**
	 * Shoutcast results for the track info display.
	 */
	String trackInfoShoutcast;

	/**
	 * Description for the track info display.
	 */
	String trackInfoDescription;

	/**
	 * Track that's currently being queried for track info.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Task that is running to retrieve track info.
	 */
	TrackInfoTask pendingInfoTask;

	/**
	 * URL that had no metadata the last time we checked.
	 */
	volatile String lastBadUrl;

	/**
	 * <code>true</code> while the track info dialog is shown.
	 */
	boolean showingTrackInfo;

	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. It picks between loading
	 * through the playlist manager and building the playlist in place in onCreate, and it gates
	 * saving in onStop and reloading in onRestart. It survives recreation under the
	 * "PlaylistIsExpandable" key.
	 */
	private boolean playlistExpandable;

	/**
	 * <code>true</code> if the first track should be played once the playlist
	 * and the service are ready.
	 */
	private boolean pendingRefresh;

	/**
	 * Flag indicating whether the activity is being killed because of a
	 * configuration change or not.
	 */
	private boolean retainingInstance;

	/**
	 * Recycler view with the list of audio tracks.
	 */
	protected RecyclerView recyclerView;

	/** Layout manager for the recycler view. */
	protected LinearLayoutManager layoutManager;

	/** Refresh menu action. */
	private MenuItem refreshMenuItem;

	/** Flag indicating whether the refresh action should show progress once the menu exists. */
	private boolean progressPending;

	/**
	 * Flag indicating whether the refresh action should be shown.
	 */
	private boolean needRefreshAction;

	/** Playlist shown by this activity. */
	private Playlist playlist;

	/**
	 * The cache service's disconnect callback clears this field.
	 */
	private CacheLoader pendingOperation;

	/**
	 * Seek bar for controlling the time position of the currently playing song.
	 */
	private SeekBar seekBar;

	/**
	 * The current time display for the currently playing song.
	 */
	private TextView currentTimeView;

	/**
	 * The total time display for the currently playing song.
	 */
	private TextView totalTimeView;

	/**
	 * The title display for the currently playing song.
	 */
	private TextView trackTitleView;

	/**
	 * Text shown in the track title view.
	 */
	private String statusText;

	/**
	 * Image button for starting playback.
	 */
	private ImageButton playButton;

	/**
	 * Image button for pausing playback.
	 */
	private ImageButton pauseButton;

	/**
	 * -1 means the name resource has not been looked up yet; onCreate resolves it with
	 * AppNameHelper, and share actions use it to build the fallback text.
	 */
	int appNameResId = -1;

	/** Permission request code awaiting a result. */
	private int pendingRequestCode = -1;

	/** Position of the track awaiting a permission result. */
	private int pendingRingtoneType = -1;

	/**
	 * onStart overwrites this with the default play mode from PodcastPreferences each time the
	 * activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Android toast object for display messages.
	 */
	private Toast toast = null;

	/**
	 * Active color used for text and the progress bar.
	 */
	private int activeColor = -536870913;

	/**
	 * Inactive color used for depressed button indicators.
	 */
	private int inactiveColor = -536870913;

	/**
	 * <code>true</code> if a service connection has been established.
	 */
	private boolean serviceBound = false;

	/**
	 * <code>true</code> if binding to the AudioService has been requested.
	 */
	private boolean serviceStarted = false;

	/**
	 * The service which is playing audio.
	 */
	private AudioService audioService;

	private static boolean initialized = true;
	/**
	 * These flags gate both the context menu entries built in onCreateItemContextMenu and their
	 * handlers in onContextItemSelected. Clearing one hides the entry and ignores a stale
	 * selection of it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private int toolbarColor;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds the default display's rotation as read in onCreate; it stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * A single static helper shared by every instance; isParentReachable asks it whether a parent
	 * activity can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Bound to the looper of the thread that built the activity. Dialog changes are posted through
	 * it so they run after the current callback has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * The audio cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set when the cache service connects and cleared on disconnect or in onStop.
	 */
	private boolean cacheServiceBound;

	/**
	 * True if the blinking time text is on, false if it is off.
	 */
	private boolean blinkOn = false;

	/**
	 * Timer for causing the time display to flash.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time view between visible and invisible, so a paused
			// track shows a flashing time. Stopping the blinker is followed by forcing the view
			// visible, because a tick may have left it hidden.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updater for the progress indicator.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reads the service position once per second while something plays and mirrors it into
			// the seek bar and the current time text.
			if (audioService != null) {
				if (seekBar != null) {
					int timeMillis = audioService.getPosition();
					// A position of -1 means the service has no position to report, so the time
					// text falls back to "0:00".
					if (timeMillis != -1) {
						seekBar.setProgress(timeMillis);
						String timeString = TimeFormatter.format(timeMillis);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(timeMillis);
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}
					// The runnable re-posts itself only while the service is playing, so a pause
					// ends the loop. The next Playing broadcast restarts it through
					// bindPlaybackControls.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Get a human-readable string describing the given track for the sharing
	 * UI.
	 */
	private String getTrackDescription(AudioItem track) {
		// Builds "title (album, artist, year)" with only the parts that are non-empty. For
		// example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
		String track_text = "";
		if (track != null) {
			String track_title = track.title;
			if (track_title != null && track_title.length() > 0) {
				String track_album = track.album;
				String track_artist = track.artist;
				String track_year = track.year;
				boolean hasAlbum = track_album != null && track_album.length() > 0;
				boolean hasArtist = track_artist != null && track_artist.length() > 0;
				boolean hasYear = track_year != null && track_year.length() > 0;
				// With no album, artist or year the bare title is used and no parentheses are
				// added.
				if (hasAlbum || hasArtist || hasYear) {
					track_text = track_title + " (";
					if (hasAlbum) {
						track_text += track_album;
						if (hasArtist) {
							track_text += ", " + track_artist;
						}
						if (hasYear) {
							track_text += ", " + track_year;
						}
					} else if (hasArtist) {
						track_text += track_artist;
						if (hasYear) {
							track_text += ", " + track_year;
						}
					} else if (hasYear) {
						track_text += track_year;
					}
					track_text += ")";
				} else {
					track_text = track_title;
				}
				// Remote tracks get their URI appended after a space, so the shared text carries a
				// link to the stream.
				if (track.isRemote()) {
					if (track_text.length() > 0) {
						track_text += " ";
					}
					track_text += track.uri;
				}
			} else {
				// A track without a title is described by its URI alone; with neither, the text
				// stays empty.
				String url = track.uri;
				if (url != null && url.length() > 0) {
					track_text = track.uri;
				}
			}
		}
		// The result is always passed through the listening_to format string, so even an empty
		// description produces that string's fixed wording.
		String text = getString(R.string.listening_to, track_text);
		return text;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio289661_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Initialize the seek bar and the play/pause buttons from the service
	 * state.
	 */
	private void bindPlaybackControls() {

		// The seek bar is looked up again on each call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are only live when the service is playing this activity's playlist;
			// another playlist's playback leaves the seek bar disabled.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The maximum is the duration in the same millisecond units as getPosition, so
					// positions map directly. A 180000 ms track at 90000 ms puts the thumb
					// halfway.
					seekBar.setMax(duration);
					// The title is only pulled from the service when no title view is cached yet,
					// for example after playTrackAt or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentTimeString = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentTimeString);
					} else {
						seekBar.setProgress(0);
						String currentTimeString = "0:00";
						setCurrentTimeText(currentTimeString);
					}
					int duration2 = audioService.getDuration();
					if (duration2 != -1) {
						String totalTimePosition = TimeFormatter.format(duration2);
						setTotalTimeText(totalTimePosition);
					} else {
						String totalTimePosition = "0:00";
						setTotalTimeText(totalTimePosition);
					}
					// Starts the once-per-second progressUpdater loop only if playback is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist, but the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String text = TimeFormatter.format(progress);
							setCurrentTimeText(text);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Bringing the buttons in line here covers a service that was already playing when
				// the activity bound.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Broadcast receiver for messages about the status of the playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service plays this activity's playlist, so playback
		 * started from another screen does not move these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				handlePlaylistReceive_(action, intent);
			}
		}

		/**
		 * Handle a broadcast from the playback service.
		 * 
		 * @param action
		 *            The action string for the broadcast.
		 * @param intent
		 *            The intent received in the broadcast.
		 */
		private void handlePlaylistReceive_(String action, Intent intent) {
			// valueOf throws IllegalArgumentException for a state name that is not a PlaybackState
			// constant, and NullPointerException for a missing extra.
			if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// On stop the position resets to zero and blinking ends. The title is blanked
				// unless it already shows the no_track text, which is kept.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					String zeroTimeString = "0:00";
					setCurrentTimeText(zeroTimeString);

					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// While preparing, the title shows what the service is about to play and the pause
				// button is already shown.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					zeroTimeString = "0:00";
					setCurrentTimeText(zeroTimeString);
					break;
				// Playing re-runs bindPlaybackControls to pick up the new duration and restart the
				// progress loop.
				case Playing:
					bindPlaybackControls();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused leaves the last position on screen and starts the blinker, so the time
				// flashes until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTimeString = TimeFormatter.format(position);
					setCurrentTimeText(currentTimeString);
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text is replaced by no_track. While the service is stopped,
				// a non-empty text is shown as blank unless the title currently reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a broadcast without a message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Broadcast receiver for messages about the result of a set ringtone
	 * operation.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcast receiver for messages about what to do after a
	 * service-initiated playlist operation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			boolean serviceUsesPlaylist = false;
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This is evaluated before the playlist field is replaced, so it asks whether the
				// service held no playlist or one matching the previous playlist.
				serviceUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes come from preferences before the loaded playlist is adopted, so the
				// user's current shuffle and repeat choices override whatever the stored playlist
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio289661_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging hands the new playlist to the service and keeps the service's
					// current track selected when the service holds a matching playlist.
					Audio289661.this.mergeServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded playlist, now carrying the current modes, is sent back to
					// the manager to be saved.
					Audio289661.this.savePlaylist();

					// The service is only re-pointed at the new playlist when it held none or the
					// matching previous one, so unrelated playback is left alone.
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Rebinding the controls and restarting the blinker restores the paused
					// display after a reload.
					bindPlaybackControls();
					if (audioService != null) {
						if (isPlayingPlaylist()
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy, for example one older than the requested maximum age,
				// falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Expansion follows the same adoption steps as a load but does not save here,
				// because the expand request already asked the manager to save afterwards.
				serviceUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio289661_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio289661.this.mergeServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Ends the busy refresh indicator started in expandPlaylist.
				hideRefreshAction();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING hides the busy refresh indicator; other statuses are
				// ignored. valueOf throws for a status name that is not a PlaylistStatus constant.
				String statusName = intent
						.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	/**
	 * Broadcast receiver for messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Task that brings the cache states of the playlist's tracks up to date.
	 */
	final class CacheUpdateTask extends AsyncTask {

		/**
		 * The task reads the playlist and both services through this reference rather than through
		 * the outer instance.
		 */
		Audio289661 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			// Walks every playlist track and corrects cache entries that no longer match reality.
			// It reports through the result whether any entry changed.
			boolean needUpdate = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean networkAvailable = NetworkState.isCacheAllowed();
				boolean allowCaching = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingTrack;
					if (isPlayingPlaylist) {
						playingTrack = activity.audioService.getCurrentItem();
					} else {
						playingTrack = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// isCancelled is checked on every iteration so the cancel in onStop ends the
					// walk early.
					for (int x = 0; x < count && !isCancelled(); ++x) {
						AudioItem queueTrack = activity.playlist.getItem(x);
						if (queueTrack != null) {
							String url = queueTrack.uri;
							boolean playingCurrentTrack = queueTrack.isSameAs(playingTrack);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag survives only if isCacheAllowed reports true
								// and the cached file exists on disk; otherwise the flag is
								// cleared.
								if (cacheItem.downloaded) {
									// Drop the cached flag when the cached file is gone.
									boolean exists = networkAvailable && activity.cachedFileExists(url);
									if (!exists) {
										activity.cacheService.setDownloaded(url, false);
										needUpdate = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are started as downloads when downloading is
								// allowed, skipping live streams and tracks that cannot be
								// downloaded.
								if (allowCaching && state == CacheItem.CacheState.QUEUED) {
									if (queueTrack.isDownloadable() && !queueTrack.type.isLiveStream()) {
										activity.cacheService.download(queueTrack.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !playingCurrentTrack)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING depending on
							// how it is being played, or PAUSED when paused. A stopped service
							// leaves the state unchanged.
							if (isPlayingPlaylist && playingCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										needUpdate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are checked, since
					// there is no playing track to compare against.
					int count = activity.playlist.size();
					for (int x = 0; x < count && !isCancelled(); ++x) {
						AudioItem queueTrack = activity.playlist.getItem(x);
						if (queueTrack != null) {
							String url = queueTrack.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// Drop the cached flag when the cached file is gone.
									boolean exists = networkAvailable && activity.cachedFileExists(url);
									if (!exists) {
										activity.cacheService.setDownloaded(url, false);
										needUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(needUpdate);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled in
			// the meantime.
			Boolean needUpdate = (Boolean) result;
			if (!isCancelled()) {
				if (needUpdate && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////
	// ServiceConnection instances.
	// //////////////////////////////////////////////////////////////

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service instance; the activity calls
			// the service's methods directly from then on.
			ServiceBinder activityBinder = (ServiceBinder) service;
			audioService = (AudioService) activityBinder.serviceRef.get();
			serviceBound = true;

			bindPlaybackControls();

			// A service that was paused on this playlist resumes flashing the time display as soon
			// as the activity binds.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one is given this playlist with
					// autoplay off, so binding alone does not start playback.
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(Audio289661.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// When the service already holds a matching playlist, the activity adopts
						// the service's instance. Both then share one current index and state, and
						// the adapter shows that instance.
						boolean samePlaylist = playlist.matches(audioPlaylist);
						if (samePlaylist) {
							playlist = audioPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					}
					// pendingRefresh asks for the first track to start once both the playlist and
					// the service exist, and the flag is cleared after one use.
					if (pendingRefresh) {
						Audio289661.this.playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}
			// Indicators are refreshed last so they reflect the modes saved in preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder activityBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) activityBinder.serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own cache data file.
			cacheService.setCurrentCacheFile("Audio289661_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Drops any pending cache operation, since the cache service it targeted is gone.
			pendingOperation = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared helper under the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen resumes the ringtone chain. With
		// permission now granted, the stored request moves on to the storage check; otherwise the
		// pending request is dropped.
		if (requestCode == Audio289661.PERMISSION_REQUEST_WRITE_SETTINGS) {
			// Retry the pending request if settings may be written now.
			if (canWriteSettings()) {
				// Both pending values must still be set; a chain cancelled earlier leaves them at
				// -1 and nothing is retried.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Dispatches the player control buttons by view id.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts the play action at the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio289661.this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio289661.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio289661.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio289661.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio289661.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// toasting each new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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

	/**
	 * Get the repeat mode, preferring the one saved in the preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences are read first, defaulting to OFF when nothing is stored. valueOf throws
		// IllegalArgumentException for a stored name that is not a RepeatMode constant.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		// The playlist's mode, then the service's, then OFF are used only when no mode came from
		// preferences.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Get the shuffle mode, preferring the one saved in the preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with a SEQUENTIAL default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// Context menu items are added with the track's list position as their item id, and the
		// group id picks the action.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Setting a sound first needs permission to write system settings and then storage
			// permission. Each request remembers the action and position so the chain can resume
			// from its callbacks.
			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
					}
				}
				break;
			// Sharing sends plain text describing the chosen track. When the description comes out
			// empty, the app name is used in its place.
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String text = getTrackDescription(track);
							if (text.length() == 0) {
								String trackDescription = AppNameHelper.getAppName(this, appNameResId);
								text = getString(R.string.listening_to, trackDescription);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio289661.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(Audio289661.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Storing the track before showDialog lets onPrepareDialog find it and start the
			// matching info task.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingTrackItem = track;
						Audio289661.this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// With the cache service bound, the download is requested directly. Otherwise an
			// intent starts the service with the same URI and AUTOPLAY set to true.
			case MENU_GROUP_DOWNLOAD_FOR_PLAYING:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventAction();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as download-for-playing, but with autoplay off.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Asks the cache service to cancel the track's download; nothing happens unless the
			// cache service is bound.
			case MENU_GROUP_DELETE:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Streaming and playing a chosen track both go through playTrackAt.
			case MENU_GROUP_STREAM:
				playTrackAt(position);
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PLAY:
				playTrackAt(position);
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			// Pause only acts when the chosen row is the service's current track in this playlist;
			// other rows are ignored.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Used as a yes/no flag: 1 once the chosen row is confirmed as the service's
					// current track.
					int currentPlaylist = 0;
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					if (isPlayingPlaylist) {
						boolean currentTrack = playlist.isCurrentIndex(position);
						if (currentTrack) {
							currentPlaylist = 1;
						}
					}
					if (currentPlaylist != 0) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Audio289661.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_PLAY_STOP:
				if (audioService != null && playlist != null) {
					int currentPlaylist = 0;
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					if (isPlayingPlaylist) {
						boolean currentTrack = playlist.isCurrentIndex(position);
						if (currentTrack) {
							currentPlaylist = 1;
						}
					}
					if (currentPlaylist != 0) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio289661.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Replay on the current track seeks the service to 0 and zeroes its cached progress.
			// On any other row only the cached progress is zeroed; either way the list is redrawn.
			case MENU_GROUP_REPLAY: {
				int currentPlaylist = 0;
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String url = playlist.getUri(position);
							cacheService.setProgress(url, 0);
						}
						currentPlaylist = 1;
					} else if (cacheService != null) {
						String url = playlist.getUri(position);
						cacheService.setProgress(url, 0);
						currentPlaylist = 1;
					}
				}
				if (currentPlaylist != 0) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file directly when the cache service is bound, or through a
			// DELETE intent otherwise.
			case MENU_GROUP_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteItem(track.uri);
						} else {
							Intent intent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									track.uri);
							startService(intent);
						}
					}
				}
				break;
			// Groups not listed here, and items with id -1, go to the superclass.
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289661_activity_title);

		// The player controls are inflated from a stub; if inflation returns nothing the stub is
		// hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id declared in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check here and in several methods, so the
		// layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		boolean trackInfoPending = false;
		// Track info state is restored from the keys written in onSaveInstanceState; the key names
		// in both methods must stay the same.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending when a lookup was in flight or the info dialog was open
			// at save time.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Any pending autoplay request is reset on each creation.
		pendingRefresh = false;

		// When the playlist manager is already busy, for example after a configuration change, no
		// new load is started and its broadcast will deliver the playlist.
		boolean isLoadingPlaylist = Audio289661_PlaylistManager.isLoading(this);

		if (!isLoadingPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289661_track_types,
					R.array.Audio289661_track_files);
			// Load the saved playlist or build it from the resource lists.
			if ((playlistExpandable)) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is
				// being restored.
				boolean noReloadNeeded = !showingTrackInfo && !trackInfoPending;
				long maxAge = 0L;
				if (noReloadNeeded) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built right away from the file, title, description
				// and type arrays, then shown.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio289661/playlist_772900_703316_289661";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio289661_track_files,
						R.array.Audio289661_track_titles, R.array.Audio289661_track_descriptions,
						R.array.Audio289661_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, the refresh action is still enabled for
			// expandable playlists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio289661_track_types,
						R.array.Audio289661_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the busy refresh indicator.
			if (Audio289661_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both closing the dialog with OK and cancelling it clear
							// showingTrackInfo, so it is not reopened after a state restore.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the running info task and forgets the
					// track. The dialog is removed so the next request builds a fresh one.
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Show a dialog with the given message; the same listener handles both
	 * buttons.
	 *
	 * @param messageString
	 *            the text message for the dialog.
	 * @param listener
	 *            listener for the dialog buttons.
	 * @param cancelListener
	 *            listener called when the dialog is cancelled.
	 */
	private void showPermissionDialog(String messageString, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; back or an
		// outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageString).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Create a context menu for a track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu entries are only built for valid positions, and every item carries the position as
		// its id for onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				String trackInfoTitle = getString(R.string.audio_context_menu_track_info);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, trackInfoTitle);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony()) {
				String ringtoneTitle = getString(R.string.audio_context_menu_ringtone);
				menu.add(MENU_GROUP_RINGTONE, position, 0, ringtoneTitle);
			}
			if (notificationSoundEnabled) {
				String notificationTitle = getString(R.string.audio_context_menu_notification_sound);
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, notificationTitle);
			}
			if (alarmSoundEnabled) {
				String alarmTitle = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(MENU_GROUP_ALARM, position, 0, alarmTitle);
			}
			if (shareEnabled) {
				String shareTitle = getString(R.string.audio_context_menu_share);
				menu.add(MENU_GROUP_SHARE, position, 0, shareTitle);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar when enabled and removed from the menu
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A busy state requested before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels any info lookup so its callback does not touch a destroyed activity, and drops
		// the service reference.
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}

		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Sharing prefers the service's now-playing text, with the URI added for remote tracks.
		// Next comes the playlist's current track, and last the app name.
		case R.id.share: {
			String trackDescription = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, title);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current_track = playlist.getCurrentItem();
				trackDescription = getTrackDescription(current_track);
			}
			String description = trackDescription;
			if (trackDescription.length() == 0) {
				String station = AppNameHelper.getAppName(this, appNameResId);
				description = getString(R.string.listening_to, station);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio289661.this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Repeat items count as handled only with a playlist. Shuffle items leave handled false,
		// so the superclass also sees them.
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		// Saves the list position and playback state every time the activity leaves the
		// foreground; retainingInstance is cleared here as well.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			// The info view is only filled while showingTrackInfo is set and the view exists. Each
			// optional field below shows its heading, divider and text together, or hides all
			// three when the value is empty.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title falls back to the track_has_no_title text instead of hiding
					// the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after layout, when the
							// description text has its final height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the lookup for the stored track: stream
			// metadata for live streams, tag reading for assets and files.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream is only queried if its URI is not the last one recorded in
					// lastBadUrl.
					if (isNewBadUrl(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataTask.DownloadListener metadataListener = new MetadataTask.DownloadListener() {

							@Override
							public void onError(String html, int code) {
								// For error codes -1 and -3 the first argument is stored in
								// lastBadUrl, which isNewBadUrl later compares against stream
								// URIs.
								if (code == -1 || code == -3)
									lastBadUrl = html;
							}

							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								// Real metadata clears lastBadUrl; missing metadata is replaced by
								// the empty instance before display.
								if (metadata != null && metadata != TrackMetadata.empty()) {
									lastBadUrl = null;
								}
								showTrackInfo(trackItem,
										metadata != null ? metadata : TrackMetadata.empty());
							}
						};
						MetadataTask task = new MetadataTask(metadataListener);
						pendingInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					} else {
						TrackMetadata metadata = TrackMetadata.empty();
						showTrackInfo(trackItem, metadata);
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							// The callback closes the progress dialog and fills each field from
							// the read tags, falling back to the playlist's own values when no
							// info came back.
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = info != null ? info.title : trackItem.title;
							trackInfoAlbum = info != null ? info.album : trackItem.album;
							trackInfoArtist = info != null ? info.artist : trackItem.artist;
							trackInfoYear = info != null ? info.year : trackItem.year;
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						pendingInfoTask = task;
						try {
							String filePath = trackItem.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder; for example,
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folderPath != null && !"".equals(folderPath)) {
								filePath = folderPath + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(trackItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(trackInfoListener);
						pendingInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// Without a stored track there is nothing to query, so the progress dialog is
				// removed on the next pass of the handler.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// The submenus check whichever entries match the modes from preferences each time
				// the menu opens.
				MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = repeatSubMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);
			break;
		}
		// The pending request is cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist the ad is refreshed. A playlist the manager left
		// EXPANDED is expanded again, and a SAVED one is reloaded with the 24-hour age limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio289661_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track is saved only when present, so onCreate reads null and no lookup is
		// resumed otherwise.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is captured only while the info dialog is open; otherwise the
				// last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The playback service is bound only when no binding is live or requested; serviceStarted
		// stops a second request before onServiceConnected arrives.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null,
					Audio289661.this, AudioService.class);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register for broadcasts from the playback service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Controls are set up now for a service that stayed bound; otherwise onServiceConnected
		// sets them up.
		bindPlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (this.playlistExpandable && !Audio289661_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// A requested or connected binding is unbound. The flags are reset so the next onStart
		// binds afresh.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Each start binds the cache service, so each stop unbinds it.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background color of -1 leaves the controls' background alone; the text color is
		// applied either way.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout innerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (innerLayout != null) {
				innerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventAction();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Apply the specified text color to the player controls.
	 * 
	 * A value of -1 uses the color of the toolbar theme.
	 */
	private void applyToolbarColors(int contextColor) {

		// The active color comes from the toolbar theme when given -1, otherwise from the
		// argument. The inactive color starts equal to it and is then derived from the theme when
		// one resolves.
		if (contextColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.activeColor = contextColor;
		}

		this.inactiveColor = this.activeColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					this.activeColor);
		}

		// The play, pause, previous and next buttons and both time texts take the active color.
		// The shuffle and repeat indicators start inactive until their update methods run.
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}

		ImageView prevBtn = (ImageView) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextBtn = (ImageView) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Set the shuffle indicator to match the given shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Sequential and unknown modes show the shuffle icon dimmed. Shuffle keeps the current
		// drawable and tints it with the active color.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat indicator image based on the repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Off shows the plain repeat icon dimmed, one-track shows the repeat-one icon, and
		// all-tracks shows the plain icon in the active color.
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the list and service playlist modes. Call this method when the user
	 * interacts with the player controls.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {

		// Shuffling is applied to the activity's playlist first. The service's playlist is
		// shuffled only if its order then differs, so a shared instance is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null) {
					needShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode is written to preferences, where getShuffleMode looks first, so it outlives the
		// playlist and the service.
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (desc != null && desc.length() > 0) {
			showToast(desc);
		}
	}

	/**
	 * Set the list and service repeat modes. Call this method when the user
	 * interacts with the player controls.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
		// The service, the playlist and the preferences all get the new repeat mode so later reads
		// agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (desc != null && desc.length() > 0) {
			showToast(desc);
		}
	}

	/**
	 * Show the pause button while playing this playlist, else the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this activity's playlist; any other case shows play.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the text of the title/status display.
	 */
	private void setTrackTitle(String title) {
		// statusText keeps the shown title so onSaveInstanceState can restore it after recreation.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Set the text of the 'current time' view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Set the text of the 'total time' view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Display a toast with the given text, reusing the same toast object.
	 */
	private void showToast(String text) {
		// One toast is reused so rapid mode changes replace the text instead of stacking toasts;
		// empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Return the given ringtone type as a string appropriate for displaying.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String name = null;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Return the analytics event name for this activity type.
	 */
	private static String getEventAction() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 *
	 * @param maxAge
	 *            maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.LOAD",
				null, this, Audio289661_PlaylistManager.class);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				"Audio289661_playlist.json");
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Ask the playlist manager to expand the playlist from the resource lists.
	 */
	private void expandPlaylist() {

		// The shell playlist carries the path, source, modes and class name. The manager fills it
		// from the resource arrays whose ids are passed as extras.
		Intent expandIntent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio289661_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio289661/playlist_772900_703316_289661";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist expandPlaylist = builder.build();
		// The shell is handed over through the manager's static current playlist, which the
		// receiver reads back after PLAYLIST_EXPANDED.
		Audio289661_PlaylistManager.setCurrentPlaylist(expandPlaylist);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio289661_track_files);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio289661_track_titles);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio289661_track_descriptions);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio289661_track_types);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				"Audio289661_playlist.json");
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The refresh action stays busy until the expanded or error broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Refresh the playlist view. This method should be called after copying the
	 * playlist.
	 */
	private void refreshPlaylistView() {
		// The adapter is created on first use and re-pointed on later calls. The list then scrolls
		// to the position saved by savePlaylistState, or 0.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio289661));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending autoplay starts the first track if the service is stopped, or paused on a
			// different playlist.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					Audio289661.this.playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Show the refresh action as busy, or remember to do so once the menu
	 * exists.
	 */
	private void showRefreshAction() {
		// When the menu item does not exist yet, progressPending asks onCreateOptionsMenu to show
		// the busy state once it does.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Show the refresh action as idle.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Fill the track info fields from the given track and its stream metadata.
	 */
	private void setTrackInfo(AudioItem track, TrackMetadata metadata) {
		// Real stream metadata adds the current song under the stream title and builds a status
		// block with one value per line. Empty or missing metadata leaves just the track title.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// For example, title "Radio" and song "Tune" give "Radio", a blank line, then
				// "Tune".
				trackInfoTitle = track.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Stream info has no artist, album or year, so those fields are blanked and their rows
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Replace the progress dialog with the track info dialog for the given
	 * track.
	 */
	private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
		// The task bookkeeping is cleared at once; the dialog swap is posted so it runs after the
		// calling callback returns.
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Check if we should check for metadata given a URL: true unless it is
	 * the URL that had no metadata last time.
	 */
	private boolean isNewBadUrl(String url) {
		// A null URL counts as already known, so no metadata is requested for it.
		boolean isNew = url != null && !url.equals(lastBadUrl);
		return isNew;
	}

	/**
	 * Return <code>true</code> if the cached file for the given URL exists.
	 */
	private boolean cachedFileExists(String url) {
		// A missing cache service or an empty URL counts as no file.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Save the state of the playlist: the list scroll position, the player
	 * state and the current track.
	 */
	private void savePlaylistState() {
		// The first fully visible row is stored, or 0 when none is, together with the playlist's
		// playback state and current index, in the activity's own preferences.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int itemIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", itemIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Return <code>true</code> if the service is playing this activity's
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		// Matching is done by the playlist's matches method, so an equivalent playlist in the
		// service counts as this activity's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Return <code>true</code> if we can modify system settings.
	 */
	private boolean canWriteSettings() {
		// Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer
		// is true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Return <code>true</code> if the device has telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as none.
		boolean hasTelephony = mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Save the playlist to internal storage.
	 */
	private void savePlaylist() {
		// The playlist goes to the manager through its static current playlist, and the intent
		// names the JSON file to write.
		Intent saveIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289661.PlaylistManager.action.SAVE",
				null, this, Audio289661_PlaylistManager.class);
		saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				"Audio289661_playlist.json");
		Audio289661_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Start playing the given track.
	 **/
	private void playTrackAt(int position) {
		// The playlist's current index is set before the service is told to play, so the list and
		// the service agree on the track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The track is fetched through the adapter; with no adapter or no service nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio289661.this,
					audioService.getClass());
			startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Clearing the cached title view makes bindPlaybackControls pull the new now-playing
			// text.
			trackTitleView = null;
			// The play intent also serves as the bind intent when no binding is live; otherwise
			// the controls are refreshed at once.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(startIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				bindPlaybackControls();
			}
		}
	}

	/**
	 * Hand the given playlist to the playback service, selecting the
	 * service's current track in it when the service holds a matching
	 * playlist.
	 **/
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service held a different but matching
		// playlist, the service's current track is carried over as the new current index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// If the service's playlist is neither the activity's playlist nor a match for the
				// new one, the method returns and the service keeps its playlist.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service is
					// playing. Otherwise the item is searched for in the new playlist, first as an
					// item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so its rows show the
				// right indicators.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ask for the storage permission if it is missing, otherwise set the
	 * selected track as ringtone, notification or alarm sound.
	 *
	 * @param requestCode
	 *            One of the permission request codes.
	 * @param ringtoneType
	 *            Position of the selected track.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		// The action and position are remembered first, so the permission result and dialog
		// callbacks can finish or cancel the same request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// Without storage permission, a rationale dialog or the system prompt is shown, and the
		// work continues in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
								switch (paramInt) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio289661.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface paramDialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Audio289661.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already held, the sound is set at once and the pending request
			// cleared.
			switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Start the service that sets the item as ringtone, alarm or notification
	 * sound.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// Needs mounted external storage and a valid track. Live streams and, on devices without
		// telephony, ringtones are refused with a toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The actual work is done by SetRingtoneService, which gets the track, the
						// playlist folder and the ringtone type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ask the user to allow WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		// The positive button opens the system page for this app's write-settings permission, and
		// the answer returns through onActivityResult.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data URI names this app's package so the settings page opens on
							// this app.
							intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
							startActivityForResult(intent,
									PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

}
