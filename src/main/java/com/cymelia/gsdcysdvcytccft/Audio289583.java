/*
 * Hosts an audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and tracks downloads through a bound AudioCacheService. When the track
 * resources are expandable, the playlist comes from a playlist manager service that loads, expands
 * and saves a JSON file and answers through broadcasts handled by PlaylistManagerReceiver;
 * otherwise onCreate builds it directly from resource arrays. onStart binds both services and
 * registers three receivers and onStop undoes all of it, so service calls throughout are guarded
 * against a null audioService or cacheService. Shuffle and repeat modes live in shared preferences
 * and are re-applied to each newly delivered playlist. Context menu groups carry per-track actions
 * (sound setting, share, track info, cache, transport) with the list position as the item id.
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

import com.cymelia.gsdcysdvcytccft.AudioService.PlaybackState;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener for the transport buttons and as the item-click and
 * context-menu listener of PlaylistAdapter, so adapter callbacks arrive here carrying list
 * positions that are used directly as playlist indices.
 */
public class Audio289583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Permission request codes.
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm action. It sits apart from the permission codes 1 to
	 * 3.
	 */
	private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Keys for the saved instance state bundle: onSaveInstanceState writes them and onCreate reads
	 * them back, so any new key must be handled in both places.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Shared preferences file that holds only the shuffle and repeat modes; the list scroll
	 * position and playback snapshot go to getPreferences instead.
	 */
	private static final String PREFERENCES_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Prefix of the playlist file name, which becomes "Audio289583_playlist.json" in loadPlaylist,
	 * expandPlaylist and savePlaylist; all three must agree for a saved playlist to be found
	 * again.
	 */
	private static final String PLAYLIST_NAME = "Audio289583";

	/**
	 * Ids for the managed dialog API: DIALOG_GET_TRACK_INFO is a progress dialog whose preparation
	 * starts the fetch, and DIALOG_SHOW_TRACK_INFO displays the result. They share no namespace
	 * with the permission request codes, so the equal value 3 does not clash.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	private static boolean enabled = true;
	/**
	 * Static, so all instances share it; isParentReachable asks it whether the parent screen can
	 * be navigated to.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Decides where the playlist comes from: when true the playlist manager loads or expands it
	 * and onStop saves it, when false onCreate builds it from resources. Saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Autoplay flag: when true, onServiceConnected or updateRecycler starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh = false;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that the refresh spinner should be visible before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressRunning;

	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or cancel. In onCreate it
	 * makes the playlist reload with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoader cachedAudioInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton, pauseButton;

	/**
	 * -1 means the app name resource id has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;
	/**
	 * Hold the context menu action (1 ringtone, 2 notification, 3 alarm) and, despite its name,
	 * the playlist position for pendingRingtoneType, while a permission dialog or the settings
	 * screen is open. -1 in either means nothing is pending; onActivityResult only resumes when
	 * both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from the podcast preferences on every onStart; the play intents carry the
	 * PLAYER_TYPE constant below.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static final int PLAYER_TYPE = 0;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Content of the track info dialog: showTrackInfo fills these, onPrepareDialog renders them,
	 * and they survive recreation through the saved state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress. It is saved with
	 * the state so a recreated activity can prepare the progress dialog again, and onCreate treats
	 * its presence as showingOnStart.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * A live stream whose uri equals this value skips the network metadata fetch in
	 * onPrepareDialog. Declared volatile so a write from one thread is visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;
	/**
	 * Both colors start as white with 0xdf alpha until applyTheme derives them from the toolbar
	 * theme or swatch.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceStarted means a bind to AudioService was requested but may not have connected yet,
	 * while serviceBound means the connection is live; onStart checks both so it does not bind
	 * twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false, serviceStarted = false, cacheBound;
	private CacheSyncTask cacheSyncTask;
	private String statusText;

	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
			shareMenuEnabled = true, shareActionEnabled = true;

	/**
	 * Toggled on each blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it (track info results,
	 * error toasts) run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null check in onStart prevents registering twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to AudioService; binding is requested from onStart and from playTrackAt when not
	 * yet bound.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the service instance held by the binder, so the activity calls AudioService
			// methods directly instead of through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The service is only reachable now, so the seek bar, times and buttons are refreshed
			// immediately rather than waiting for a broadcast.
			updateProgressBar();

			// Make sure the blinker is blinking, if the state is paused.
			if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();

			// If we had a playlist loaded earlier, get the one from the
			// service in case it was loaded before we were bound to the
			// service.
			if (playlist != null && audioService != null) {
				// Reconciles playlists: a service without tracks receives the activity's playlist
				// without autoplay; a service holding a matching playlist is adopted so both sides
				// share one instance, current index and state. A service playing some other
				// playlist is left alone.
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// The service does not have this playlist, so put the
					// current version.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(newPlaylist)) {
					// Get the service's version.
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(newPlaylist);
				}

				// If autoplay is set, autoplay.
				if (pendingRefresh) {
					// Runs only if autoplay was requested before the service connected; the flag
					// is cleared so it fires once.
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators are refreshed from preferences rather than from either playlist, because
			// preferences are the stored source of the user's choice.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at this screen's own cache file so its records stay
			// separate from other playlists.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCacheFile("Audio289583_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cached info belongs to the cache service, so it is dropped when the connection
			// goes away.
			cachedAudioInfo = null;
		}
	};

	/**
	 * Tick action of the pause blinker: it flips the current time view between visible and
	 * invisible. Paused states start the blinker; Playing, Stopped and Preparing stop it and force
	 * the view visible so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null)
				return;
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkOn = !blinkOn;
		}
	});

	/**
	 * Polls the service once per second while playing: it copies the position into the seek bar
	 * and time text, then reposts itself only while isPlaying is true, so the loop ends by itself
	 * after a pause or stop. A position of -1 means unknown and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar == null)
					return;
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts and their
	 * commas. Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". A
	 * remote item also gets a space and its uri appended; an item with no title falls back to its
	 * uri. The result is always wrapped in the listening_to string, also when the description is
	 * empty.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String podcast = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasPodcast = (podcast != null && podcast.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasPodcast || hasAlbum || hasYear) {
					trackDescription = item.title + " (";
					if (hasPodcast) {
						trackDescription += podcast;
						if (hasAlbum)
							trackDescription += ", " + album;
						if (hasYear)
							trackDescription += ", " + year;
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear)
							trackDescription += ", " + year;
					} else if (hasYear)
						trackDescription += year;
					trackDescription += ")";
				} else
					trackDescription = item.title;

				if (item.isRemote()) {
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0)
				trackDescription = item.uri;
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * First stage of setting a sound from the context menu. It records the action and list
	 * position, then checks the storage permission. Without it, the user either sees a rationale
	 * dialog whose OK requests the permission or gets the request at once, and
	 * onRequestPermissionsResult finishes the job later. With it, request code 1, 2 or 3 maps to
	 * the RingtoneManager type and setAudioAsSound runs immediately. The ringtoneType parameter
	 * actually carries the list position.
	 */
	private void ensureStorageAndSet(int requestCode, final int ringtoneType) {
		boolean ok = true;
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						// The same listener serves both buttons of showConfirmDialog, so it
						// branches on which button was pressed.
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses pendingRequestCode rather than the parameter, so the result
							// returns with the code that onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Audio289583.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						// Falls through on purpose: Cancel and any other button clear the pending
						// action just like the default case.
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel.
						default:
							pendingRequestCode = pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = pendingRingtoneType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			// Permission is not granted yet, so nothing is set now; completion is deferred to
			// onRequestPermissionsResult.
			ok = false;
		}

		// Perform the operation.
		if (ok) {
			switch (requestCode) {
			case RINGTONE:
				setAudioAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION:
				setAudioAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
				setAudioAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The action ran synchronously, so the pending state is cleared to keep
			// onActivityResult from replaying it.
			pendingRequestCode = pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, reloading it when it is
	 * older than maxAgeMillis (86,400,000 ms is one day). The outcome returns as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast; the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.LOAD", null,
				this, Audio289583_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_NAME + "_playlist.json");
		// Reload it if it is older than the given age.
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Delivers a finished fetch: it clears the task and pending item first, so a recreated
	 * activity does not restart the fetch, then posts the UI work to the handler. There it closes
	 * the progress dialog, fills the dialog fields and opens the result dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler == null)
			return;

		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);
				// TrackMetadata.empty() is compared by identity and stands for "no server data",
				// just like null.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					// Each stream statistic goes on its own line, and the stream's song title sits
					// under the item title separated by a blank line.
					String newline = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
					else
						trackInfoTitle = item.title;
					// A non-zero online count is shown as online. The listener counts and the
					// bitrate follow, one per line.
					trackInfoShoutcast = (metadata.online != 0
									  ? getString(R.string.metadata_status_online)
									  : getString(R.string.metadata_status_offline))
									  + newline;
					trackInfoShoutcast += getString(R.string.metadata_current_listeners,
										  metadata.currentListeners, metadata.uniqueListeners) + newline;
					trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
										  + newline;
					trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners)
										  + newline;
					trackInfoShoutcast += getString(R.string.metadata_bitrate,
										  metadata.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are always reset to empty here, so onPrepareDialog hides
				// those three sections for every result shown through this method.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// A fresh result starts at the top; only a restored dialog scrolls to a saved
				// offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog calls onPrepareDialog, which copies the fields above into the views.
				showDialog(DIALOG_SHOW_TRACK_INFO);

			}
		});
	}

	/**
	 * Returns false for a null uri or for the uri recorded as lastBadHtml, which makes
	 * onPrepareDialog show empty metadata instead of going to the network.
	 */
	private boolean isNewHtml(String preferredUrl) {
		if (preferredUrl == null || preferredUrl.equals(lastBadHtml))
			return false;
		return true;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by button id; back or outside
	 * taps go to the cancel listener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows the pause button only when playing is true and the service is on this activity's
	 * playlist; in every other case the play button shows. The buttons are looked up lazily
	 * because the controls are inflated from a stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isCurrentPlaylistPlaying())
			playing = true;
		else
			playing = false;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sequential mode, and any other value, draws the shuffle icon in the inactive tint; SHUFFLE
	 * keeps the current drawable and uses the full toolbar text color to mark it active. A missing
	 * view is ignored.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView == null)
			return;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's copy. When shuffling, the
	 * local list is shuffled first and the service's list is reshuffled only if it does not
	 * already have the same order, which keeps a shared instance from being shuffled twice. The
	 * mode name is committed to preferences synchronously, and a toast appears only when msg is
	 * non-empty; menu choices pass null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle unless the service's playlist has the same tracks.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active color, ALL_TRACKS the plain icon in the active color; the default case matches OFF.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		switch (repeatMode) {
		case OFF:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Pushes the mode to the service first, then the local playlist, so both agree on what happens
	 * at the end of a track, and commits the name to preferences for getSavedRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * True only when the cache service is bound and the file at the path it derives for fileName
	 * exists; an empty name or missing service gives false without touching the disk.
	 */
	private boolean isCachedFile(String fileName) {
		if (cacheService != null && fileName != null && fileName.length() > 0) {
			File myFile = new File(cacheService.getFilePath(fileName));
			return myFile.exists();
		}
		return false;
	}

	/**
	 * Used when the app may not change system settings: it records the pending action, then on OK
	 * opens the system write-settings screen for this package. onActivityResult checks
	 * canWriteSettings again and, if allowed, continues with ensureStorageAndSet; Cancel, back or
	 * a refusal clears the pending state.
	 */
	private void requestWriteSettingsThen(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
					startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel.
				default:
					pendingRequestCode = pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Ignores null or empty messages; otherwise it swaps the text of the shared toast and shows
	 * it.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(Audio289583.this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * textColor -1 means no swatch color was supplied, so the toolbar theme attribute decides the
	 * text color. The inactive tint is derived from the themed context, or left equal to the text
	 * color when the theme attribute is absent. Transport buttons and time texts get the full
	 * color, while the shuffle and repeat indicators get the tint until their update methods mark
	 * an active mode. textColor is reused to hold the theme resource id.
	 */
	private void applyTheme(int textColor) {
		if (textColor != -1)
			toolbarTextColor = textColor;
		else {
			textColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textColor != 0)
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColor));
		}
		tintColor = toolbarTextColor;
		Context tintedIcon;
		textColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (textColor != 0) {
			tintedIcon = ThemeUtils.getThemedContext(this, textColor);
			tintColor = ThemeUtils.getInactiveColor(tintedIcon, toolbarTextColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		playImage = (ImageView) findViewById(R.id.pause);
		if (playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView) findViewById(R.id.track_title);
		if (currentTimeText != null)
			currentTimeText.setTextColor(toolbarTextColor);
		currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(toolbarTextColor);
		playImage = (ImageView) findViewById(R.id.prev);
		if (playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		playImage = (ImageView) findViewById(R.id.next);
		if (playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		playImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playImage != null)
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		playImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (playImage != null)
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		currentTimeText = (TextView) findViewById(R.id.time_total);
		if (currentTimeText != null)
			currentTimeText.setTextColor(toolbarTextColor);
	}

	/**
	 * Final stage of setting a sound: it needs mounted external storage, a playlist and an item at
	 * listPosition. Live streams are refused, and a ringtone is refused when isWifiOnlyDevice
	 * returns false. Otherwise the item, its folder and the sound type go to SetRingtoneService,
	 * which reports back by broadcast.
	 */
	private void setAudioAsSound(int listPosition, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the audio that should be set from the selected playlist.
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(listPosition))
				item = playlist.getItem(listPosition);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item != null) {
			if (item.type.isLiveStream())
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			else if (!isWifiOnlyDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
		} else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up lazily and cached; nothing happens if the layout lacks it.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Makes trackIndex the current track locally, reads the item through the adapter (positions
	 * equal playlist indices), and stops if there is no item or no service. It then hands the
	 * playlist to the service and sends a play intent with the index. Clearing trackTitleView
	 * forces the next updateProgressBar to re-read the now-playing title.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		// Start a track.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		trackTitleView = null;

		// If not yet bound, the same play intent is used to bind; the progress bar then refreshes
		// from onServiceConnected instead of here.
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		} else
			updateProgressBar();
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it reports true; from API
	 * 23 it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true when there is no TelephonyManager or the device reports a phone type other than
	 * PHONE_TYPE_NONE; the ringtone menu entry and setAudioAsSound both key off this result.
	 */
	private boolean isWifiOnlyDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackTitle(String title) {
		// statusText is what gets saved across recreation and what the Stopped handling compares
		// against no_track.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Installs a fresh playlist built with the saved modes as the manager's current playlist, then
	 * asks the manager service to expand the track resource arrays and save the result to the JSON
	 * file. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio289583_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio289583/playlist_772900_703316_289583";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();

		Audio289583_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289583_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289583_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289583_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289583_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_NAME + "_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the "listIndex" saved by saveListState. Autoplay starts track 0 only when the service is
	 * stopped, or paused on another playlist, so a paused track of this playlist is not restarted.
	 */
	private void updateRecycler() {
		if (playlistRecycler == null)
			return;
		if (playlistRecycler.getAdapter() == null)
			playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio289583));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences  = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// If autoplay is set, autoplay.
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrackAt(0);
			pendingRefresh = false;
		}
	}

	/**
	 * Reads the saved mode, defaulting to SEQUENTIAL when nothing is stored; valueOf throws
	 * IllegalArgumentException for a stored name that is not a ShuffleMode. The fallback chain
	 * below runs only if the result is still null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null)
			shuffleMode = ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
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
	 * Same lookup as getSavedShuffleMode for the repeat mode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null)
			repeatMode = RepeatMode.valueOf(sp.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		if (repeatMode == null) {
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
	 * Stores the first fully visible row, with NO_POSITION (such as an empty list) saved as 0,
	 * plus the playlist's playback state and current index, in this activity's private
	 * preferences.
	 */
	private void saveListState() {
		if (layoutManager == null)
			return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putInt("listIndex", listIndex);
			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * True only when the service and a local playlist exist and match; it says nothing about
	 * whether audio is playing. All transport UI and the service receiver are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist()));
	}

	// Hands the loaded playlist to the service, keeping the service's current track.
	private void fixPlaylist(Playlist newPlaylist) {
		// With a service playlist present, a different instance is replaced only if it matches
		// newPlaylist. The service's current index is kept if it still points at the service's
		// current item; otherwise the item is searched in newPlaylist by identity, then by uri.
		// Example: the service is on index 4 but its item is now at 2 in the new list, so 2
		// becomes current. The service's playback state is always copied across.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int buttonId = view.getId();
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Start a track.
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", PLAYER_TYPE);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (buttonId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (buttonId == R.id.indicator_shuffle) {
			if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (buttonId == R.id.indicator_repeat) {
			RepeatMode repeatMode;
			repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			// Perform action on click.
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Create the context menu for a list item.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		if ((item = playlist.getItem(position)) != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneMenuEnabled && isWifiOnlyDevice())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio289583_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SYSTEM_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					ensureStorageAndSet(pendingRequestCode, pendingRingtoneType);
			} else
				pendingRequestCode = pendingRingtoneType = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		if (listIndex == -1)
			return super.onContextItemSelected(item);
		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
		case 1: // Ringtone.
			if (!ringtoneMenuEnabled)
				break;
			// Sound actions need two grants in sequence: system write settings first, then storage
			// in ensureStorageAndSet.
			if (canWriteSettings())
				ensureStorageAndSet(1, listIndex);
			else
				requestWriteSettingsThen(1, listIndex);
			break;
		case 2: // Notification.
			if (!notificationMenuEnabled)
				break;
			if (canWriteSettings())
				ensureStorageAndSet(2, listIndex);
			else
				requestWriteSettingsThen(2, listIndex);
			break;
		case 3: // Alarm.
			if (!alarmMenuEnabled)
				break;
			if (canWriteSettings())
				ensureStorageAndSet(3, listIndex);
			else
				requestWriteSettingsThen(3, listIndex);
			break;
		case 4: // Share.
			if (!shareMenuEnabled)
				break;
			AudioItem audio_item;
			if (playlist != null) {
				if ((audio_item = playlist.getItem(listIndex)) != null) {
					// Share sends plain text describing the track through ACTION_SEND, falling
					// back to the app name when the description is empty.
					String descr = describeTrack(audio_item);
					if (descr.length() == 0)
						descr = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, descr);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			if (intent != null)
				startActivity(intent);
			break;
		case 6: // Get (and maybe show) track info.
			if (playlist != null) {
				if ((audio_item = playlist.getItem(listIndex)) != null) {
					// Save which item we are requesting track info for.
					gettingTrackInfoItem = audio_item;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		case 11: // Download (and play).
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(listIndex);
				// Download and play: a bound cache service is called directly, otherwise an intent
				// carries the same uri with AUTOPLAY true, matching the third argument of
				// download. Live streams and non-downloadable items are skipped.
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if(this.cacheService != null)
						cacheService.download(cacheItem.uri, false, true);
					else {
						Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12: // Download only.
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(listIndex);
				// Same as group 11 but without autoplay.
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if(this.cacheService != null)
						cacheService.download(cacheItem.uri, false, false);
					else {
						Intent downloadIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14: // Play.
		// Groups 14 and 15 both start playback of the selected row.
		case 15:
			playTrackAt(listIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause.
			// Pause and stop act only when the service is on this playlist and the selected row is
			// its current track, so the menu cannot pause another playlist.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(listIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(listIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18: // Reset the cache entry.
			// Resetting rewinds the cache progress to 0; for the track now playing it also seeks
			// the service to 0. The rows are redrawn only when something changed.
			boolean deleted = false;
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(listIndex), 0);
					deleted = true;
				}
				else if(cacheService != null) {
					cacheService.setProgress(playlist.getUri(listIndex), 0);
					deleted = true;
				}
				if (deleted) {
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // Delete from cache.
			// Deletion goes to the bound cache service directly, or through a DELETE intent when
			// it is not bound.
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(listIndex);
				if (item1 != null) {
					if (cacheService != null)
						cacheService.deleteItem(item1.uri);
					else {
						Intent intent2 = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", item1.uri);
						startService(intent2);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289583_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControlsStub.inflate();

			if (musicControlsLayout == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);


		// Set up the activity to use a RecyclerView.
		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// Row additions and removals do not change the recycler's own size, which lets it skip a
		// full relayout.
		playlistRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);


        if (appNameResId == -1)
            appNameResId = AppNameHelper.getAppNameResId(this);

		boolean showingOnStart = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			gettingTrackInfoItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			// A fetch was in flight when the activity was recreated; this forces a fresh playlist
			// load below.
			if (gettingTrackInfoItem != null)
				showingOnStart = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			if ((statusText = savedInstanceState.getString(STATUS_TEXT)) != null)
				setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingRefresh = false;

		// If the manager is not already loading, an expandable playlist is loaded with a one-day
		// maximum age (86,400,000 ms), or 0 while track info state is being restored, and a static
		// one is built from resources at once. If the manager is busy, as after recreation
		// mid-load, the saved state is kept, only a fresh start recomputes the flags, and the
		// spinner shows while expansion runs.
		if (!Audio289583_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289583_track_types,
						R.array.Audio289583_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showingOnStart ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// Static playlist.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio289583/playlist_772900_703316_289583";
				Playlist.PlaylistExpander arrayExpander = playlistExpander.withResources(this,
						R.array.Audio289583_track_files, R.array.Audio289583_track_titles,
						R.array.Audio289583_track_descriptions, R.array.Audio289583_track_types);
				arrayExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				arrayExpander.shuffleMode = getSavedShuffleMode();
				arrayExpander.repeatMode = getSavedRepeatMode();
				arrayExpander.className = getClass().getName();
				playlist = arrayExpander.build();
				updateRecycler();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio289583_track_types, R.array.Audio289583_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio289583_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Allow the user to change media volume using the volume control
		// buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout structuredAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, structuredAd);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		    lastRotation = display.getRotation();

        // -1 makes applyTheme derive colors from the toolbar theme; onToolbarSwatchReady applies
        // them again once a swatch is known.
        applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog trackInfoProgress = new ProgressDialog(this);
			trackInfoProgress.setMessage(getString(R.string.getting_track_info));
			trackInfoProgress.setIndeterminate(true);
			trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			dialog = trackInfoProgress;
			break;
		case DIALOG_SHOW_TRACK_INFO:
			// Inflate the track info contents.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			// Always show the share action.
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// By default, there is a share menu item, so remove it.
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show the progress bar if needed.
			if (progressRunning)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			Intent intent = null;
			String descr = "";
			String trackTitle;
			AudioItem audioItem;
			if (audioService != null && audioService.hasTrack()) {
				trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					descr += getString(R.string.listening_to, trackTitle);
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (descr.length() > 0)
						descr += " ";
					descr += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				descr = describeTrack(playlist.getCurrentItem());
			if (descr.length() == 0)
				descr = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, descr);
			startActivity(intent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			if (!showingTrackInfo || trackInfoView == null)
				break;
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}
			View header = (View) trackInfoView.findViewById(R.id.artist_heading);
			View line = (View) trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			header = (View) trackInfoView.findViewById(R.id.album_heading);
			line = (View) trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			header = (View) trackInfoView.findViewById(R.id.year_heading);
			line = (View) trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			header = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			header = (View) trackInfoView.findViewById(R.id.description_heading);
			line = (View) trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Scroll back to the saved position once the layout is done.
					ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView scrollView2 = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView2.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// Starts the fetch for gettingTrackInfoItem, or posts an error toast if there is none.
			// Live streams either show empty metadata (known bad uri) or run MetadataTask over the
			// network. Assets open through the asset manager and run AssetInfoTask; an IOException
			// clears the fetch state and posts a dialog without details. Other files run
			// FileInfoTask on the uri.
			if (gettingTrackInfoItem == null) {
				if (handler != null)
					handler.post(new ToastErrorTask(this));
				break;
			}
			final AudioItem item = gettingTrackInfoItem;
			if (item.type.isLiveStream()) {
				if (!isNewHtml(item.uri))
					showTrackInfo(item, TrackMetadata.empty());
				else {
					// Streams have to use the internet to get the info.
					gettingTrackInfoItem = item;
					TrackListener asyncResponse = new TrackListener(this, item);
					MetadataTask asyncTask = new MetadataTask(asyncResponse);
					trackInfoTask = asyncTask;
					asyncTask.execute(item.uri);
				}
			} else {
				gettingTrackInfoItem = item;
				TrackInfoListener asyncResponse = new TrackInfoListener(this,
						item);
				if (item.isAsset()) {
					AssetInfoTask asyncTask = new AssetInfoTask(asyncResponse);
					trackInfoTask = asyncTask;
					AssetFileDescriptor afd = null;
					try {
						String filePath = item.uri;
						String urlFolder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder: folder "music" and uri "a.mp3"
						// open "music/a.mp3".
						if (urlFolder != null && !"".equals(urlFolder))
							filePath = urlFolder + "/" + filePath;
						afd = getAssets().openFd(filePath);
						asyncTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
							handler.post(new ShowTrackDialogTask(this, item));
					}
				} else {
					FileInfoTask asyncTask = new FileInfoTask(asyncResponse);
					trackInfoTask = asyncTask;
					asyncTask.execute(item.uri);
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL)
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				switch (getSavedRepeatMode()) {
				case OFF:
					menuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					menuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					menuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					menuItem = subMenu.findItem(R.id.repeat_mode_off);
				}
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean ok;
		switch (requestCode) {
		case RINGTONE:
			ok = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (ok)
				setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION:
			ok = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (ok)
				setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM:
			ok = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (ok)
				setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio289583_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View scrollView;

		if (gettingTrackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register to get service status events.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new AudioServiceReceiver.
			audioServiceReceiver = new AudioServiceReceiver();

			// Registers the AudioServiceReceiver and its intent filters.
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, statusIntentFilter);
		}

		// Register to get set-ringtone events.
		if (setRingtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new SetRingtoneReceiver
			setRingtoneReceiver = new SetRingtoneReceiver();

			// Registers the SetRingtoneReceiver and its intent filters
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, statusIntentFilter);
		}

		// Register to get playlist loaded, not loaded, saved, expanded and
		// error events.
		if (playlistManagerReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiates a new PlaylistManagerReceiver.
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// Registers the PlaylistManagerReceiver and its intent filters.
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, statusIntentFilter);
		}


		updateProgressBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it has not been saved yet.
		if (playlistExpandable && !Audio289583_PlaylistManager.isSaving(this))
			savePlaylist();

		// Stop the cache sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarted) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		// Unregister our broadcast receivers.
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
        applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the spinner by expanding the refresh item's action view; before the menu exists it
	 * sets progressRunning so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else
			// Progress bar will be shown when we have the refresh action.
			progressRunning = true;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	/**
	 * Re-finds the seek bar on each call and enables it only when the service is on this playlist.
	 * With a track it sets the maximum to the duration, the title only when trackTitleView is
	 * null, and the current and total times (-1 shows "0:00"), and starts the one-second updater
	 * while playing. The change listener seeks the service only for user drags on this playlist.
	 */
	private void updateProgressBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				int position;

				if (audioService.hasTrack()) {
					// Display the duration.
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// Display the title.
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Display the current position.
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Display the total time.
					int durationMillis = audioService
							.getDuration();
					if (durationMillis != -1)
						setTotalTimeText(TimeFormatter.format(durationMillis));
					else
						setTotalTimeText("0:00");

					// Start a progress updater if playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);

				// Allow user to jump to another place in the track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through a static setter before the intent, because the manager
	 * saves whatever is current when it handles SAVE; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.action.SAVE", null,
				this, Audio289583_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", Audio289583.PLAYLIST_NAME + "_playlist.json");
		Audio289583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Background pass that reconciles cache records with the playlist. It clears the downloaded
	 * flag where caching is disallowed or the file is gone, starts queued downloads when allowed,
	 * marks stale PLAYING or STREAMING entries STOPPED, and sets the current item to STREAMING,
	 * PLAYING or PAUSED. It returns whether anything changed, and onPostExecute redraws the rows
	 * only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground dereferences it without a check.
		 */
		Audio289583 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cellularEnabled = NetworkState.isCacheAllowed();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist the service's item is replaced by AudioItem.empty(),
					// and currentPlaylist is false anyway, so the current-item update below is
					// skipped for every row.
					AudioItem currentItem = currentPlaylist
										  ? activity.audioService.getCurrentItem()
										  : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !this.isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fileName = item.uri;
						boolean currentItemWasQueued = item.isSameAs(currentItem);
						// Get the cached state, if present.
						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getItem(fileName);
							// Drop the cache entry if it may not be kept or
							// its file is gone.
							if (cacheItem.downloaded && (!cellularEnabled || !activity.isCachedFile(fileName))) {
								activity.cacheService.setDownloaded(fileName, false);
								needRefresh = true;
							}

							// Download anything queued if downloading is
							// allowed.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							}

							// Stop items marked as playing that are not the
							// current item.
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentItemWasQueued)) {
								activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
								needRefresh = true;
							}
						}

						// Update the state of the current item.
						if (currentPlaylist && currentItemWasQueued) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									needRefresh = true;
								}
								else {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									needRefresh = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
								needRefresh = true;
							}
						}
					}
				} else { // No access to audio service.
					// Without the audio service only the downloaded-flag check runs; playing
					// states are left untouched.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !this.isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String fileName = item.uri;
						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getItem(fileName);
							if (cacheItem.downloaded && (!cellularEnabled || !activity.isCachedFile(fileName))) {
								activity.cacheService.setDownloaded(fileName, false);
								needRefresh = true;
							}
						}
					}
				}
			}
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = ((Boolean) result).booleanValue();
			// A cancelled task never redraws, since onStop may already have released the views.
			if (!this.isCancelled() && needRefresh && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

	    // This method is called by the system when a broadcast Intent is matched by this class'
	    // intent filters
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	// Both actions match, but their branches are empty, so these broadcasts change nothing
	    	// on screen.
	    	String action = intent.getAction();
	    	if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	} else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
	    	}
	    }
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    // This method is called by the system when a broadcast Intent is matched by this class'
	    // intent filters
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
        	if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when the service has no
				// playlist, the match result when it has one, false when unbound. It decides below
				// whether the service receives the new instance.
				boolean currentPlaylist = audioService != null ?
						audioService.getPlaylist() != null ?
								audioService.getPlaylist().matches(playlist)
							  : true
						: false;
	        	RepeatMode savedRepeatMode = getSavedRepeatMode();
	        	ShuffleMode savedShuffleMode = getSavedShuffleMode();

        		Playlist loadedPlaylist = Audio289583_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist gets the saved modes, is reconciled with the service,
					// shown, saved back with those modes, and handed to the service when it was
					// current. A paused state restarts the blinker.
					playlist = loadedPlaylist;
					// Restore user settings.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Sync the playlist with the service's copy.
					fixPlaylist(playlist);

					// Show the tracks in the recycler.
					updateRecycler();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

			        // Save the playlist to disk with user settings.
        			savePlaylist();

					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateProgressBar();

					// Make sure the time is blinking, if the state is paused.
					if(audioService != null && isCurrentPlaylistPlaying()
								            && audioService.getPlaybackState() == PlaybackState.Paused)
						if (blinker != null)
							blinker.start();
        		}
        	} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// Expand it.
				expandPlaylist();
        	} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load except no save here, because expandPlaylist already
				// asked the manager to save after expanding; the spinner is hidden whether or not
				// a playlist arrived.
				boolean currentPlaylist = audioService != null ?
						audioService.getPlaylist() != null ?
								audioService.getPlaylist().matches(playlist)
									: true
								: false;
	        	RepeatMode savedRepeatMode = getSavedRepeatMode();
	        	ShuffleMode savedShuffleMode = getSavedShuffleMode();

        		Playlist expandedPlaylist = Audio289583_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Restore user settings.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Sync the playlist with the service's copy.
					fixPlaylist(playlist);

					// Show the tracks in the recycler.
					updateRecycler();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
        		}
				hideRefreshAction();
        	} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.cymelia.gsdcysdvcytccft.Audio289583.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status string is parsed into PlaylistStatus, which throws for an unknown
	        	// name; only ERROR_EXPANDING hides the spinner.
	        	String strStatus = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
	        	if (strStatus != null) {
	        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(strStatus);
	        		switch (playlistStatus) {
	        		case ERROR_EXPANDING:
	        			hideRefreshAction();
	        			break;
	        		}
	        	}
        	}
	    }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

	    // This method is called by the system when a broadcast Intent is matched by this class'
	    // intent filters
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	// Ignores every broadcast unless the service is on this playlist, so another screen's
	    	// playback never moves these controls.
	    	String action = intent.getAction();

	    	if (!isCurrentPlaylistPlaying())
	    		return;
	    	if("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
		    	String strState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
				// Paused shows the play button and blinks the time; Playing restarts the progress
				// updater and stops the blink. Stopped zeroes the bar and time and blanks the
				// title unless it reads no_track; Preparing shows the now-playing title with the
				// bar and time reset. The rows are redrawn afterwards so each row reflects the new
				// state.
				switch (AudioService.PlaybackState.valueOf(strState)) {
				case Paused:
					updatePlayPauseButtons(false);
					// Blink the current time while paused.
					if(blinker != null)
						blinker.start();
					break;
				case Playing:
					updateProgressBar();
					updatePlayPauseButtons(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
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
					setCurrentTimeText("0:00");
					break;
		    	default:
		    		break;
				}
	    		RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	    	} else if("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Seeks reported by the service move the bar and time text without waiting for
					// the next poll.
					final int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
	    	} else if("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	// Empty text shows no_track. While the service is stopped and the title is not
		    	// already no_track, the title is blanked, matching the Stopped handling.
		    	String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
		    	setTrackTitle(nowPlayingText);
	    	} else if("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
		    	// Service errors are shown in place of the track title; a broadcast without a
		    	// message leaves the title unchanged.
		    	String message = null;
		    	message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
		    	if (message != null)
		    		setTrackTitle(message);
	    	}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

}
