/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView and mirrors a bound
 * AudioService in a control bar with play and pause buttons, a seek bar and time labels. Users can
 * pick, share and inspect tracks, change shuffle and repeat, and set a track as ringtone,
 * notification or alarm sound. The playlist is either built straight from array resources or
 * loaded, expanded and saved by a playlist manager service that reports back by broadcast. onStart
 * binds the player and cache services and registers three broadcast receivers; onStop undoes each
 * of these, so every service result lands in a receiver only while the screen is started. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the screen's playlist and the
 * service's playlist.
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
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * The control buttons use this activity as their click listener, and refreshPlaylistView hands it
 * to the PlaylistAdapter as item-click and context-menu listener. Taps on rows and on the control
 * bar therefore both end in methods of this class.
 */
public class Audio289703 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Created in onCreate. savePlaybackPreferences stores its first fully visible position under
	 * listIndex, and refreshPlaylistView scrolls back to that position, so the list reopens where
	 * the user left it.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop. Both actions are matched, but neither branch changes any state of
	 * the screen.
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
	 * Turns the audio service's broadcasts into control-bar updates. Every branch sits behind
	 * isPlayingCurrentPlaylist, so while the service plays some other playlist, this screen's
	 * title, seek bar and buttons are left untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
					@SuppressWarnings("unused") int playerType = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

					// Enum valueOf throws on a null or unknown name, so a STATE_CHANGED broadcast
					// without a valid state extra ends in an exception instead of being ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// A new track is about to start. The title is taken from the service, the
					// pause button is shown, any paused blink stops, and the seek bar and elapsed
					// time go back to zero.
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;

					// On stop the title is blanked, unless it already holds the no_track text. In
					// that case the placeholder stays visible instead of an empty label.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopProgressBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updateSeekBar reads duration and position from the service and restarts the
					// one-second seekRunnable polling, which keeps going only while the service
					// reports it is playing.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;

					// Paused shows the play button and starts blinking the elapsed time until a
					// later Preparing or Playing state stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;

					default:
						break;
					}

					// Every state change rebinds all rows so each row can redraw itself against
					// the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing. It moves the seek bar and
						// is formatted for the elapsed-time label.
						int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string. A non-empty text
					// arriving while the service is stopped becomes an empty title, unless the
					// title already shows no_track. For example, "Song" sent after a stop clears
					// the label instead of showing a stale title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (playerService != null && (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
					// Service errors replace the track title with the message; a broadcast without
					// a message leaves the title as it was.
					String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's replies to the LOAD and EXPAND requests that loadPlaylist and
	 * expandPlaylist start. The finished playlist is read from the manager's static
	 * getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist. It is true when the service has no playlist yet or its
				// playlist matches what this screen showed.
				boolean samePlaylist = false;
				if (playerService != null) {
					Playlist servicePlaylist = playerService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						samePlaylist = true;
					}
				}

				// The stored preferences win over whatever modes the loaded playlist carried, so
				// the user's last shuffle and repeat choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio289703_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Preserve service state
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded branch saves; the expanded branch skips this because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					// samePlaylist can only be true when playerService was non-null above, so this
					// dereference is guarded by that earlier check.
					if (samePlaylist) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updateSeekBar();
					if (playerService != null) {
						if (isPlayingCurrentPlaylist()) {
							// After a reload while paused, the blink has to be restarted, because
							// no new Paused broadcast arrives to start it.
							if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startProgressBlink();
							}
						}
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from resources; its result
				// returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (playerService != null) {
					Playlist servicePlaylist = playerService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						samePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio289703_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Preserve service state
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}

				// The refresh spinner is hidden even when the manager returned no playlist, so a
				// failed expansion doesn't leave it spinning.
				hideRefreshAction();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that PlaylistStatus doesn't define. Only
					// ERROR_EXPANDING has an effect here: it hides the refresh spinner started by
					// expandPlaylist.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * These three receivers are non-null only between onStart, which creates and registers them,
	 * and onStop, which unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver playerReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
	 * showRefreshAction just records a pending request.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
	 * shows the spinner once the item is found, and the flag is saved across recreation.
	 */
	private boolean progressStartPending;

	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate. When true, the service connection and refreshPlaylistView start
	 * the first track.
	 */
	private boolean needsPlaylistRefresh;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;

	/**
	 * Holds the storage request code and track position across the permission and write-settings
	 * round trips. -1 in either field means no request is waiting, and each completion or refusal
	 * path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Used both as Android permission request codes and as pendingPermissionRequest values. Each
	 * maps to one RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int STORAGE_PERMISSION_ALARM = 3;
	private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_RINGTONE = 1;

	/**
	 * Dialog ids for showDialog. The loading dialog starts the info task in onPrepareDialog, and
	 * the track info dialog shows the result.
	 */
	static final int DIALOG_IS_LOADING = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS = 50;

	/**
	 * One static helper is shared by all instances to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentNavigationHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	boolean showingTrackInfo;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private static boolean enabled = true;

	/**
	 * Mirrors the text last set as track title, even when the view was missing. It is saved with
	 * the instance state and compared against no_track by the receiver.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set when the player binding connects and cleared in onDestroy. Every use is null-checked,
	 * because broadcasts and clicks can arrive before the binding completes.
	 */
	private AudioService playerService;
	private CacheLoader pendingCache;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private Toast toast = null;
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Fallback tints until applyToolbarColors computes theme colors. The primary color goes to
	 * active controls, the secondary color to inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is true while connected; bindPending is true once a bind has been requested.
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Filled on the main thread by showTrackInfo and read by onPrepareDialog. They are saved with
	 * the instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean blinkVisible = false;

	/**
	 * Constructed with the activity on the main thread, so posted runnables run on the UI thread;
	 * showTrackInfo and the error runnables rely on this.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The running info task. It is cleared when its result is shown, when the loading dialog is
	 * cancelled, or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private int rotation = -1;

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is bound, this screen has a playlist, and that playlist matches
		// the one the service holds.
		return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
	}

	/**
	 * Written by MetadataListener.onError and read when the loading dialog is prepared. It is also
	 * saved with the instance state.
	 */
	volatile String lastErrorHtml;

	/**
	 * A null argument counts as not new. Any other string is new unless it equals the stored
	 * lastErrorHtml; when it is equal, onPrepareDialog skips the metadata request and shows empty
	 * metadata.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean isNewError = false;
		if (html != null && !html.equals(lastErrorHtml)) {
			isNewError = true;
		}
		return isNewError;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			// Before API 23 the check always passes. From API 23 on, the user must grant this app
			// the write-settings permission on a system screen.
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;

		// A missing TelephonyManager is treated as a phone. Only a reported phone type of NONE
		// makes this false, which hides the ringtone menu entry and blocks ringtones in
		// setRingtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * Maps the three RingtoneManager types to labels for the error toasts. Any other type throws,
	 * so callers must pass one of those three.
	 */
	private String getTypeLabel(int type) {
		String label;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			String message = "Invalid type: " + type;
			throw new IllegalArgumentException(message);
		}

		return label;
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON playlist. maxAge, in milliseconds, is passed
		// through as MAX_AGE_MILLISECS, and the outcome comes back to PlaylistManagerReceiver as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.LOAD", null,
				Audio289703.this, Audio289703_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289703_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds share text from an item. With title "Song", artist "Band" and album "Live", the text
	 * is "Song (Band, Live)". A remote item gets a space and its uri appended. With no title the
	 * uri alone is used, and a null item gives an empty string. The result is always passed
	 * through the listening_to format.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";

		if (item != null) {
			text = item.title;

			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					// Extras are joined by ", " in artist, album, year order. Parentheses are
					// added only when at least one extra is non-empty.
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}

		String listeningText = getString(R.string.listening_to, text);

		return listeningText;
	}

	/**
	 * Stores the request first, because the rationale dialog and the permission result both read
	 * it from the fields later. If permission is already granted, the ringtone is set right away
	 * and the pending values are cleared.
	 */
	private void requestStoragePermission(final int rc, int arg) {
		pendingPermissionRequest = rc;
		pendingPermissionArg = arg;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, the system prompt is shown only after the user
			// confirms this dialog. Declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio289703.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rc);
			}
		} else {
			// Permission is already granted here. pendingPermissionArg was just set to arg above,
			// so it carries the chosen track position.
			switch (rc) {
			case STORAGE_PERMISSION_RINGTONE:
				setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				break;

			case STORAGE_PERMISSION_NOTIFICATION:
				setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case STORAGE_PERMISSION_ALARM:
				setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value. The
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Keeps the ringtone request pending while the user visits the system write-settings screen.
	 * onActivityResult picks it up from the fields and continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int permissionArg) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionArg = permissionArg;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
					startActivityForResult(intent, WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		});
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives file tag info for a non-stream track. It passes empty stream metadata together with
	 * the tags to showTrackInfo.
	 */
	class FileListener implements TrackInfoCallback {
		Audio289703 activity;
		AudioItem item;

		FileListener(Audio289703 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			activity.showTrackInfo(this.item, TrackMetadata.empty(), info);
		}
	}

	/**
	 * Posted when the asset file can't be opened. It closes the loading dialog and shows the info
	 * dialog built from the item's own fields only.
	 */
	class ErrorRunnable implements Runnable {
		Audio289703 activity;
		AudioItem item;

		ErrorRunnable(Audio289703 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_IS_LOADING);

			TrackMetadata metadata = TrackMetadata.empty();
			showTrackInfo(item, metadata, null);
		}
	}

	/**
	 * Each entry uses the row position as its item id, so onContextItemSelected can read the
	 * position back; the group id selects the action. An invalid position adds no entries, and the
	 * ringtone entry needs both its flag and telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * The item id carries the row position. Any group not listed falls to default, which marks the
	 * item unhandled so the superclass gets it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int position = menuItem.getItemId();
		if (position != AdapterView.INVALID_POSITION) {
			handled = true;
			AudioItem audioItem;
			Intent intent;
			switch (menuItem.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first. Without it, the request goes through
					// the settings screen and comes back to the storage step in onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSION_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSION_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, position);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSION_ALARM, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							StringBuilder sb = new StringBuilder();
							String listeningText = buildListeningText(audioItem);

							// An empty listening text is replaced by a sentence naming the app, so
							// the share intent never carries empty text.
							if (listeningText.length() > 0) {
								sb.append(listeningText);
							} else {
								sb.append(getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)));
							}

							String shareText = sb.toString();

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audio289703.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio289703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause, stop and start-over act on the player only when the service holds this
			// playlist and the chosen row is its current track. autoPlay is switched off first, so
			// the service doesn't move on by itself.
			case MENU_GROUP_PAUSE:
				if (playerService != null && playlist != null) {
					boolean enabled = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (enabled) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						intent = new Intent(playerService.getPauseAction(), null, Audio289703.this, playerService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_GROUP_STOP:
				if (playerService != null && playlist != null) {
					boolean enabled = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (enabled) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						intent = new Intent(playerService.getStopAction(), null, Audio289703.this, playerService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_GROUP_START_OVER:
				if (playerService != null && playlist != null) {
					boolean needsUpdate = false;
					boolean enabled = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (enabled) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						// The current track is rewound in the player and its cached progress is
						// reset to 0. For any other row, only the cached progress is reset, and
						// only when the cache service is bound.
						playerService.seekTo(0);
						if (cacheService != null) {
							String url = playlist.getUri(position);
							cacheService.setProgress(url, 0);
						}
						needsUpdate = true;
					} else {
						if (cacheService != null) {
							String url = playlist.getUri(position);
							cacheService.setProgress(url, 0);
							needsUpdate = true;
						}
					}

					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_CACHE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					// Only downloadable items that aren't live streams are queued. When the cache
					// service isn't bound yet, an intent starts it with the same uri. Cache passes
					// autoplay true, Download passes false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_GROUP_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						boolean isLive = audioItem.type.isLiveStream();
						// Only the item is recorded here. The actual fetch starts in
						// onPrepareDialog for the loading dialog, so a recreated dialog restarts
						// the work from the saved item.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_IS_LOADING);
					}
				}
				break;

			case MENU_GROUP_EMPTY_CACHE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							// A bound cache deletes directly; otherwise the DELETE action is sent
							// to the cache service with the item uri.
							cacheService.deleteItem(audioItem.uri);
						} else {
							String url2 = audioItem.uri;
							intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", url2);
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = false;
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio289703_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		String eventName = "Audio";
		// Always returns "audio_event".
		return eventName.toLowerCase() + "_event";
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
		// The check goes through the shared static helper with the "material" key.
		return parentNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the write-settings screen: if access is now granted, the saved request
		// continues to the storage permission step, otherwise it is dropped. Other request codes
		// go only to the superclass.
		case WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (playerService != null) {
					// The play button always hands this screen's playlist to the service and
					// starts at the playlist's current index, or at 0 without a playlist. This
					// switches the service over even if it was playing something else.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;

					Intent intent = new Intent(playerService.getPlayAction(), null, Audio289703.this, playerService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(), null, Audio289703.this, playerService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, Audio289703.this, playerService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next are routed to the service only when it plays this playlist.
				// Otherwise only the local selection moves, and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(playerService.getPreviousAction(), null, Audio289703.this, playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio289703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(playerService.getNextAction(), null, Audio289703.this, playerService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio289703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF → ONE_TRACK →
				// ALL_TRACKS → OFF, and each step shows a toast naming the new mode.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Builds the screen: inflates the control stub, wires buttons, sets up the list, restores
	 * saved state, then gets a playlist either from the manager or straight from resources.
	 * Binding and receivers wait for onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289703_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id. If inflation yields nothing,
			// the stub is hidden.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The null checks keep button references found by an earlier lookup; the lookup runs only
		// when a field is still empty.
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean wasGettingTrackInfo = false;
		boolean wasShowingTrackInfo = false;

		if (appNameResId == -1) {
			Context context = this;
			appNameResId = AppNameHelper.getAppNameResId(context);
		}

		// Restores the track info texts, pending info item, title and refresh flags saved by
		// onSaveInstanceState. A saved pending item means an info fetch was in progress.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				wasGettingTrackInfo = true;
			}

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

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistRefresh = false;

		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. Otherwise, an expandable playlist goes through the manager,
		// and a fixed one is built here.
		if (!Audio289703_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289703_track_types, R.array.Audio289703_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = DateUtils.DAY_IN_MILLIS;
				// A day is the normal maximum age. When the track info dialog was open or being
				// fetched, 0 is passed instead.
				if (showingTrackInfo || wasGettingTrackInfo) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

				pe.path = "Audio289703/playlist_772900_703316_289703";
				pe = pe.withResources(this, R.array.Audio289703_track_files, R.array.Audio289703_track_titles, R.array.Audio289703_track_descriptions, R.array.Audio289703_track_types);

				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.className = getClass().getName();

				playlist = pe.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a running manager job, expandability is computed here.
				// After recreation the restored flags are kept. The spinner is shown only while
				// expansion runs.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio289703_track_types, R.array.Audio289703_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio289703_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Colors every control. Without a given color the primary color is the toolbar theme's text
	 * color. The secondary color is the theme's inactive variant of it, or the primary color when
	 * no toolbar theme is set. Shuffle and repeat get the secondary color, and the other controls
	 * the primary.
	 */
	private void applyToolbarColors(int toolbarThemeColor) {
		if (toolbarThemeColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttr(Audio289703.this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				Context defaultToolbarTheme = ThemeUtils.getThemedContext(Audio289703.this, toolbarThemeAttr);
				primaryColor = ThemeUtils.getTextColor(defaultToolbarTheme);
			}
		} else {
			primaryColor = toolbarThemeColor;
		}

		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.resolveAttr(Audio289703.this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			Context defaultToolbarTheme = ThemeUtils.getThemedContext(Audio289703.this, toolbarThemeAttr);
			secondaryColor = ThemeUtils.getInactiveColor(defaultToolbarTheme, primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony when the type is ringtone. Each failure shows its own toast. On
	 * success the item, playlist folder and type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(Audio289703.this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio289703.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio289703.this, SetRingtoneService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio289703.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio289703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(Audio289703.this, text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Both OK and cancel clear showingTrackInfo, so a later recreation won't reopen the
			// dialog.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_IS_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running info task and forgets the pending item, so a recreated
			// activity won't restart the fetch. Without a task, nothing else is reset.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(DIALOG_IS_LOADING);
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
	 * Bridges a stream metadata task back to the activity. Successful metadata goes to
	 * showTrackInfo. Errors with code -1 or -3 store their text in lastErrorHtml, other codes are
	 * ignored, and nothing closes the loading dialog on error.
	 */
	class MetadataListener implements MetadataTask.DownloadListener {
		Audio289703 activity;
		AudioItem item;

		MetadataListener(Audio289703 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(final TrackMetadata metadata) {
			activity.showTrackInfo(this.item, metadata, null);
		}

		@Override
		public void onError(String html, int code) {
			if (code == -1 || code == -3) activity.lastErrorHtml = html;
		}
	}

	/**
	 * Posted when the loading dialog is prepared without a pending item, so the dialog closes
	 * instead of staying open.
	 */
	class NoItemRunnable implements Runnable {

		Audio289703 activity;

		NoItemRunnable(Audio289703 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_IS_LOADING);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned as an always-visible action with its icon, or removed from the
		// menu entirely.
		if (showShareAction) {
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

		// The refresh item is kept only for expandable playlists. Its reference lets
		// showRefreshAction expand it, and a spinner requested earlier is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		// The info task is cancelled so its result can't post a dialog into the destroyed
		// activity. Dropping playerService makes later callbacks skip the service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Selecting shuffle modes leaves handled false, so those items are also passed to the
		// superclass. Repeat items count as handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The list position and playback state are saved before the expansion replaces the
			// playlist.
			savePlaybackPreferences();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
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

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share:
			Intent intent = null;

			String nowPlayingText = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// uri for remote items. Without a service track it uses the screen's current item. As
			// a last resort it names the app.
			if (playerService != null && playerService.hasTrack()) {
				String title = playerService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = playerService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = buildListeningText(audioItem);
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (playerService != null) {
				Intent intent2 = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(intent2);
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the list position and current track even if the process is
		// later killed.
		savePlaybackPreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section is shown only when its text is non-empty. Heading, divider line and
			// text are toggled together, so an empty field leaves no blank row.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the dialog lays out its text; scrolling
						// earlier would have no content height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_IS_LOADING) {
			// Starts the right info task: stream metadata for live streams, an asset file
			// descriptor for bundled assets, and a file info task for everything else. Each task
			// reports to a listener that ends in showTrackInfo.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri equal to the stored error text skips the network request, and the
					// dialog shows empty metadata.
					if (isNewErrorHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataListener listener = new MetadataListener(this, item);

						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						TrackMetadata metadata = TrackMetadata.empty();
						showTrackInfo(item, metadata, null);
					}
				} else {
					pendingTrackInfoItem = item;
					FileListener listener = new FileListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set: folder "music" with uri
							// "a.mp3" opens "music/a.mp3". A null or empty folder opens the uri as
							// given.
							String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + url : url;

							AssetFileDescriptor fileDescriptor = getAssets().openFd(assetFilename);

							assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							Handler handler = mainHandler;
							if (handler != null) {
								handler.post(new ErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				Handler handler = mainHandler;
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle or repeat mode. An unknown
		// repeat mode checks OFF.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleSubMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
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
				MenuItem selectedItem = repeatSubMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case STORAGE_PERMISSION_RINGTONE:
			// Only the first result is read, since each request asks for one permission. A refusal
			// just drops the request, and the pending values are cleared afterwards in every case.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the ads are refreshed and the playlist is reloaded from the
		// manager's last state: an expanded list is expanded again, and a saved one is loaded if
		// under a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio289703_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only while a fetch is running; onCreate takes its presence as
		// a sign that the fetch was interrupted.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog at save time, because it isn't tracked
		// while the user scrolls.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindPending blocks a second bind while the first hasn't connected; playTrack sets the
		// same flag when it binds.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent bindIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, which matches the unconditional unbind in
		// onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created and registered only when absent, so repeated onStart calls without
		// onStop don't register twice.
		if (playerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				registerReceiver(playerReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Called on every start so the seek bar reflects the service after the screen returns, if
		// the service is already bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved only when the manager isn't already saving or expanding, so
			// two writes to the JSON file don't overlap.
			if (!Audio289703_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (playerReceiver != null) {
			unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped. updateSeekBar and the next setTrackTitle look them
		// up again, and a null title view makes updateSeekBar reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int colorDark) {
		// -1 means no swatch color. The background is then left alone, while the dark color still
		// goes to applyToolbarColors, where -1 falls back to the theme.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(colorDark);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the first fully visible row (0 when none is), the playlist's playback state name and
	 * its current index to this activity's preferences. The write is skipped when the list was
	 * never set up.
	 */
	private void savePlaybackPreferences() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The expander builds a shell playlist carrying the path and current modes, and hands it to
	 * the manager through the static setter before EXPAND is sent. The resource ids tell the
	 * manager what to expand, and SAVE_AFTER_EXPANDING has it write the JSON file when done.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio289703_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio289703/playlist_772900_703316_289703";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		Playlist pl = pe.build();

		Audio289703_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289703_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289703_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289703_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289703_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289703_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Before the menu exists there's no item to expand, so only the pending flag is set.
	 * onCreateOptionsMenu calls here again once the refresh item is found.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu won't
	 * start a spinner for finished work.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, updates the
	 * indicator, and stores the mode name under PLAYLIST_MODE. A toast appears only when a
	 * non-empty message is passed.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Only shuffle the service's playlist if it is not the one shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the mode to the service and the screen's playlist, updates the indicator, and stores
	 * the name under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences pendingPreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (pendingPreferences != null) {
			SharedPreferences.Editor editor = pendingPreferences.edit();
			if (editor != null) {
				String modeName = repeatMode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads REPEAT_MODE, with OFF as default. valueOf throws if the stored name matches no
	 * constant. The playlist, then service, then OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences fpreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (fpreferences != null) {
			String modeName = fpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE, with SEQUENTIAL as default; the same valueOf rule and fallback order as
	 * getRepeatMode apply.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences fpreferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
		if (fpreferences != null) {
			String modeName = fpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Context menu group ids that pick the action in onContextItemSelected. The item ids carry row
	 * positions, so these values only have to differ from each other.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_EMPTY_CACHE = 19;
	private static final int MENU_GROUP_INFO = 6;

	/**
	 * statusText is updated even when the view can't be found, so the title can be restored after
	 * recreation.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		// Each visible button hides the other.
		boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Selects the track locally, then starts it in the service only when the adapter yields an
	 * item and a service is bound. Nulling the title view makes updateSeekBar reload the title. If
	 * not yet bound, the play intent is also used to bind, and the connection callback finishes
	 * the update.
	 */
	private void playTrack(int selectedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;

		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(selectedIndex);
		}
		if (selectedItem != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoPlay(false);

			Intent intent = new Intent(playerService.getPlayAction(), null, Audio289703.this, playerService.getClass());
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", selectedIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Max and progress share the service's duration and position units. A position or
				// duration of -1 shows "0:00", and polling starts only while playing.
				if (playerService.hasTrack()) {
					int duration = playerService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setTrackTitle(playerService.getNowPlayingText());
					}

					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					duration = playerService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek the player, and only for this playlist.
						// Programmatic setProgress calls from polling and broadcasts arrive with
						// fromTouch false and don't seek.
						if (fromTouch && playerService != null) {
							if (isPlayingCurrentPlaylist()) {
								playerService.seekTo(progress);
							}

							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean playing = playerService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the player position once a second and reposts itself only while the service reports
	 * playing. Pausing or stopping therefore ends the loop until updateSeekBar starts it again.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int progress = playerService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeCurrent("0:00");
					}

					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Unlike updateSeekBar, this keeps any cached seek bar and only zeroes its progress and the
	 * elapsed label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	private void setTimeCurrent(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The playlist goes through the manager's static slot, which must be set before the SAVE
	 * intent starts because the intent carries only the file name. PLAYLIST_SAVED comes back to
	 * the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289703.PlaylistManager.action.SAVE", null,
				Audio289703.this, Audio289703_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289703_playlist.json");

		Audio289703_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Copies the current track and player state from the service's playlist into the given one
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist is a different object, the current track is carried
				// over only if the two playlists match. The service's index is used unless it is
				// -1 or points to a different item than the service's current item. In that case
				// the item is found in the new playlist, first by identity, then by uri.
				Playlist.reset();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							playerService.getCurrentItem())) {
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that the new playlist lacks, such as -1 after both lookups failed,
					// leaves the new playlist's own current index in place.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The service's playback state is copied whenever the service has a playlist,
				// including when it is the same object.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}

			// The service is switched to the new playlist even if it had none; only the
			// non-matching case above returns before this.
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect, a matching non-empty service playlist replaces the screen's own, so both share
	 * one instance and the adapter shows it. An empty or missing service playlist is replaced by
	 * the screen's playlist. Either way auto-play is turned off.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			if (isPlayingCurrentPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startProgressBlink();
			}

			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				}

				// A pending refresh starts the first track once a service exists to play it.
				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; playerService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Shuffle on tints the indicator with the active primary color; sequential and anything else
	 * reset the icon and use the inactive secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Only the one-track mode swaps to its own icon. Both repeat modes end with the primary tint,
	 * and OFF uses the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The adapter is created once and later just handed the new playlist, after which the list
	 * scrolls to the saved listIndex. A pending refresh starts track 0 when the service is
	 * stopped, or is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289703);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			int savedPosition = 0;

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				savedPosition = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedPosition);
				}
			}

			if (needsPlaylistRefresh) {
				if (playlist != null && playerService != null) {
					boolean samePlaylist = playlist.matches(playerService.getPlaylist());
					if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					needsPlaylistRefresh = false;
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * True only when the cache service is bound, the url is non-empty, and the file at the cache
	 * service's path for that url exists on disk.
	 */
	private static boolean cachedFileExists(Audio289703 activity, String url) {
		return activity.cacheService != null && url != null && url.length() > 0
				&& new File(activity.cacheService.getFilePath(url)).exists();
	}

	/**
	 * Reconciles the cache service's item flags with the player and the files on disk, off the
	 * main thread. The activity field must be set before execute, because doInBackground reads it
	 * at once.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio289703 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean dirty = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean canUseCache = NetworkState.isCacheAllowed();
				boolean canDownload = NetworkState.isDownloadAllowed();

				if (activity.playerService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.playerService.getPlaylist());

					// For another playlist the empty item is used, so no row counts as current and
					// any PLAYING or STREAMING marks get stopped.
					AudioItem currentItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					// The loop checks isCancelled on every item, so cancelling in onStop ends the
					// scan early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cachedItem = activity.cacheService.getItem(itemUrl);

								// A downloaded item whose file can't be used is no longer marked as downloaded
								if (cachedItem.downloaded && !(canUseCache && cachedFileExists(activity, itemUrl))) {
									activity.cacheService.setDownloaded(itemUrl, false);
									dirty = true;
								}

								CacheItem.CacheState cacheState = cachedItem.state;
								// Queued items start downloading only when the network state
								// allows downloads.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The service's current item gets its live status: streaming or
							// playing while playing, paused while paused. A stopped service sets
							// nothing.
							if (samePlaylist && isCurrent) {
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;
							if (activity.cacheService.hasItem(itemUrl) && activity.cacheService.getItem(itemUrl).downloaded
									&& !(canUseCache && cachedFileExists(activity, itemUrl))) {
								activity.cacheService.setDownloaded(itemUrl, false);
								dirty = true;
							}
						}
					}
				}
			}

			return new Boolean(dirty);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object obj) {
			// Rows are redrawn only when some flag changed and the task wasn't cancelled in the
			// meantime.
			Boolean dirty = (Boolean) obj;
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A single Toast is reused, so quick repeated mode changes replace the shown text instead of
	 * queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio289703.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Task state is cleared right away, even when called off the main thread. The dialog work is
	 * posted to mainHandler, because removeDialog and showDialog need the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_IS_LOADING);

					String newline = System.getProperty("line.separator");
					// The comparison is by identity with the shared empty instance. For a title
					// "Radio" and song title "Tune", the dialog title is "Radio", a blank line,
					// then "Tune".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// A nonzero metadata.online reads as online. The listener counts and
						// bitrate are formatted through string resources, each on its own line.
						trackInfoShoutcast = sb.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are the file's tags. A stream, or tags that could not
					// be read, leave them blank, and onPrepareDialog hides those rows.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top; only a recreated dialog restores its saved
					// scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

				}
			});
		}
	}

	/**
	 * On connect the cache service is pointed at this screen's own cache file before any download
	 * or status call uses it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentCacheFile("Audio289703_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCache = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Stopping requires the elapsed-time view to be known. Forcing it visible keeps a blink cycle
	 * from leaving the label hidden.
	 */
	private void stopProgressBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; ticks before the view
	 * is found change nothing.
	 */
	private Runnable blinkerAction = new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}

	};

	/**
	 * Field initializers run in textual order, so blinkerAction is already assigned when this
	 * timer is built; declaring the timer above it would hand the timer a null action.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(this.blinkerAction);

}
