/*
 * Shows an audio playlist in a RecyclerView with a transport bar, and drives playback through a
 * bound AudioService and a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded and expanded in the background by Audio289576_PlaylistManager. Its
 * results come back as broadcasts that PlaylistManagerReceiver adopts and pushes into the service.
 * AudioServiceReceiver, the progressUpdater runnable and the blink timer keep the seek bar, times,
 * title and play/pause buttons in step with the service. Shuffle and repeat modes persist in a
 * private preferences store and are applied to both the local and the service playlist. Services
 * are bound and receivers registered in onStart, and all are released in onStop.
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
import android.content.res.Resources;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelia.gsdcysdvcytccft.AudioService.PlaybackState;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener; refreshTrackList passes it
 * three times to the PlaylistAdapter, which calls back with playlist positions.
 */
public class Audio289576 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Preferences file for the shuffle and repeat modes; the list scroll position and player state
	 * go to the separate getPreferences(0) store instead.
	 */
	private static final String STORAGE_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
	/**
	 * Key whose value is a ShuffleMode name; loadShuffleMode parses it with valueOf, so only enum
	 * names may be written here.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Key whose value is a RepeatMode name, written by setRepeatMode and parsed by loadRepeatMode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Playlist file name sent to the playlist manager with the LOAD, EXPAND and SAVE actions, so
	 * all three use the same cached file.
	 */
	protected static final String PLAYLIST_CACHE_FILENAME = "Audio289576_playlist.json";
	/**
	 * Handed to the cache service in cacheConnection each time it connects.
	 */
	protected static final String PLAYLIST_FILE_CACHE_FILENAME = "Audio289576_cache.dat";

	/**
	 * Ringtone service broadcast actions that onStart registers SetRingtoneReceiver for.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR";

	private static boolean initialized = true;
	/**
	 * Shared across instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and the share paths use it for the
	 * app-name fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Sound request in flight: 1 ringtone, 2 notification, 3 alarm, -1 none; the value below is
	 * the playlist index. Both survive the write-settings screen (request 50) and the runtime
	 * permission prompt, and are reset to -1 once the request ends.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick messages replace each other instead of queueing.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for transport controls and active indicators; applyToolbarTheme recomputes it and
	 * derives inactiveColor from it.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Player
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued; onStop unbinds when either this or serviceBound is set, so
	 * a bind whose connection has not arrived yet is still released.
	 */
	private boolean serviceStarted = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService service;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text shown as the track title, kept even when the view is missing; saved in instance
	 * state and compared with the no_track string by the receivers.
	 */
	private String statusText;
	private CacheSyncTask cacheTask;
	private CacheLoader cacheMonitor;
	private Playlist playlist;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and
	 * saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; it is saved as
	 * "GettingTrackInfo", and after recreation it forces a fresh playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Value reported by the last metadata error with code -1 or -3; isNewBadHtml compares stream
	 * URIs against it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;

	// Playlist manager
	private boolean playlistExpandable;
	/**
	 * When set, refreshTrackList or the service connection starts track 0 and then clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Refresh progress was requested before the options menu existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is only turned on for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; saved so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds the share text from an item. For example, title "Song", artist "A", no album and year
	 * "2000" gives "Song (A, 2000)"; a remote item then gets " " and its URI appended. The result
	 * is passed through the listening_to format.
	 */
	private String describeItem(AudioItem audioItem) {
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String trackInfo = "";

		if (null != audioItem) {
			String title = audioItem.title;

			if (null != title && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				trackInfo = title;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of artist, album and year is
				// present; the parts are joined by ", " in that fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo = title + " (";

					if (hasArtist) {
						trackInfo += artist;

						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasAlbum) {
						trackInfo += album;

						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				// The URI is appended only for remote items, after a space when text already
				// exists.
				if (audioItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;

				if (null != url && url.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}
		// trackInfo is still empty here when the item is null or has neither title nor URI.
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Stores the request so that a later permission result can replay it. If storage write access
	 * is already granted, it applies the sound at once and clears the request. Otherwise it either
	 * explains first (when the platform asks for a rationale) or requests the permission directly.
	 */
	private void requestStoragePermission(int requestType, int requestValue) {
		this.pendingRequestType = requestType;
		this.pendingRequestValue = requestValue;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {

								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type (1 to 3), so
									// onRequestPermissionsResult can tell which sound type to set.
									ActivityCompat.requestPermissions(Audio289576.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining clears the request, so no later callback applies
									// the sound.
									pendingRequestType = -1;
									pendingRequestValue = -1;
									break;

								default:
									pendingRequestType = -1;
									pendingRequestValue = -1;
									break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestValue = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio289576.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// Cases 1 to 3 are the same numbers as the context menu groups for ringtone,
			// notification and alarm.
			switch (requestType) {
			case 1:
				setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// Cleared after the immediate path, just as after a permission result.
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD of the cached playlist file, passing maxAgeMillis as an
	 * extra. The outcome arrives as PLAYLIST_LOADED, which adopts the list, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.LOAD", null, this,
				Audio289576_PlaylistManager.class);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a track-info fetch. It clears the task and pending item, then on the handler removes
	 * progress dialog 3, fills the trackInfo* fields and opens dialog 2. metadata comes from live
	 * streams and info from file or asset tags; either may be null or empty.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final TrackMetadata metadata, final TrackInfo info) {
		this.trackInfoTask = null;
		this.pendingItem = null;

		final Handler handler = this.handler;

		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					final String lineEnd = System.getProperty("line.separator");

					// The empty-metadata object is compared by identity and treated like null, so
					// no listener statistics are shown.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Only a non-empty song title is added, after a blank line: for example
						// "Radio X" plus song "Tune" becomes "Radio X", an empty line, then
						// "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineEnd
									+ lineEnd + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners, then bitrate.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineEnd
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ lineEnd
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineEnd
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineEnd
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					// info is null for streams and failed lookups, so these become empty and
					// onPrepareDialog hides their rows.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = audioItem.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					// The flag is set before showDialog because onPrepareDialog only fills the
					// views while it is true.
					showingTrackInfo = true;
					showDialog(2);

					final String url = audioItem.uri;

				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (null != indicator) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				// Just in case
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, shuffling each when
	 * switching on. The mode is then persisted and the indicator updated. The service list is
	 * shuffled only when there is no local list or its order differs from the local one; a list
	 * that already shares the local order is not shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;

		if (null != service) {
			servicePlaylist = service.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (null == playlist || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Persisted as the enum name with a synchronous commit; loadShuffleMode reads it back on
		// every toggle and menu preparation.
		final SharedPreferences settings = getSharedPreferences(STORAGE_NAME,
				Context.MODE_PRIVATE);

		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// Options-menu callers pass null and get no toast; the toolbar buttons pass a message.
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (null != indicator) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				// Just in case
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local playlist, then updates the indicator
	 * and persists the enum name for loadRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (null != service) {
			service.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final SharedPreferences settings = getSharedPreferences(STORAGE_NAME,
				Context.MODE_PRIVATE);

		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons receive positiveClick, which tells them apart by its which argument;
	 * negativeClick only handles dismissal by back or an outside touch.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener positiveClick,
			DialogInterface.OnCancelListener negativeClick) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, positiveClick)
				.setNegativeButton(android.R.string.cancel, positiveClick).setOnCancelListener(negativeClick);
		final android.support.v7.app.AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Shows pause only when the service is playing and holds a playlist matching this one; in
	 * every other case play is shown. The button views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean inThisPlaylist = isPlaying && isCurrentPlaylistPlaying();

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (inThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (inThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null value that differs from the last recorded failure; null gives false.
	 */
	private boolean isNewBadHtml(final String html) {
		boolean result = null != html && !html.equals(this.lastBadHtml);

		return result;
	}

	/**
	 * Asks the user to grant the system write-settings permission. OK opens the settings screen
	 * for this package with request code 50, and onActivityResult then continues to the storage
	 * permission; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int request_type,
			int request_value) {
		this.pendingRequestType = request_type;
		this.pendingRequestValue = request_value;

		final String permissionMessage = getString(R.string.write_settings_permission_request);

		showPermissionDialog(permissionMessage,

				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							final String packageName = "package:com.cymelia.gsdcysdvcytccft";
							final Uri uri = Uri.parse(packageName);

							intent.setData(uri);
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestValue = -1;
							break;

						default:
							pendingRequestType = -1;
							pendingRequestValue = -1;
							break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service already holds a different
		// playlist object, the new list replaces it only if the two match, and the new list takes
		// over the service's current track. When the service has no playlist, the new one is
		// handed over without any index sync.
		if (null != service && null != newPlaylist) {
			Playlist currentPlaylist = service.getPlaylist();

			if (null != currentPlaylist) {
				Playlist.reset();

				// If the service's playlist equals the local one, its index already holds, so the
				// search below is skipped.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						// Leaving here keeps the service on its own, unrelated playlist.
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();

					// The service list's own index is used only when it still points at the item
					// the service is actually playing; otherwise the item is looked up in the new
					// list.
					if (currentIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
									service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();

						if (null != currentItem) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Falls back to a URI match when the item object is not found, for
								// example after the list was rebuilt from the cache file.
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the new list's own current index
					// untouched.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service state lets the adapter draw the playing or paused row
				// correctly.
				newPlaylist.playbackState = service.getPlaybackState();
			}
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

	/**
	 * A null or empty message is ignored; otherwise the shared Toast is created once and its text
	 * replaced.
	 */
	private void showToast(final String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "take the toolbar theme's text color"; any other value is used as is.
	 * The inactive color is derived from the active one through the theme, or equals it when there
	 * is no toolbar theme. Transport buttons and times get the active color; the shuffle and
	 * repeat indicators get the inactive one until the update*Indicator methods recolor them for
	 * the current mode.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);

			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		final int themeId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Applies a playlist item as a ringtone, notification or alarm sound by starting
	 * SetRingtoneService with the item, the playlist folder and the type. Any failed precondition
	 * shows a long toast instead: storage not mounted, no playlist, bad index, a live stream, or a
	 * ringtone on a device without voice telephony.
	 */
	private void setAsSound(int requestValue, int soundType) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (null != playlist) {
				AudioItem audioItem = null;

				// An index outside the playlist leaves audioItem null and leads to the "could not
				// get selected item" toast.
				if (playlist.isValidIndex(requestValue)) {
					audioItem = playlist.getItem(requestValue);
				}
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasVoiceTelephony()
							&& soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra(
								"com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts the track at a list position. It moves the local cursor, hands the local playlist to
	 * the service with autoplay off, and sends the play action with TRACK_INDEX. If the service is
	 * not bound yet, it binds after starting it; otherwise it refreshes the seek bar. The item is
	 * read from the adapter, so recyclerView must already be set up.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audio_item = null;

		if (null != adapter) {
			audio_item = (AudioItem) adapter.getItem(position);
		}
		if (null != audio_item && null != service) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);

			Intent intent = new Intent(service.getPlayAction(), null, this,
					service.getClass());

			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar reload the title from the
			// service, since it only sets the title while this is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event"; the result is not stored by the callers shown.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so setAsSound must only be called with those.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName = "";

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
	 * statusText is updated even when the view is missing, so saved state and the receivers still
	 * see the latest title.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
	 * it afterwards. A descriptor carrying the persisted modes and this class name is published
	 * through the manager before the service starts. Progress is shown until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio289576_PlaylistManager.class);

		final PlaylistExpander expander = new PlaylistExpander(this);

		expander.path = "Audio289576/playlist_772900_703316_289576";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		// Placed in the manager's static slot before startService; PlaylistManagerReceiver later
		// reads the result back with getCurrentPlaylist.
		Audio289576_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio289576_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio289576_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio289576_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio289576_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist. It then
	 * scrolls to the row saved by savePlaybackState (0 if none), and handles a pending start
	 * request.
	 */
	private void refreshTrackList() {
		if (null != recyclerView) {
			if (null == recyclerView.getAdapter()) {
				// Specify an adapter
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio289576));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();

				if (null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences settings = getPreferences(0);

			if (null != settings) {
				int listIndex = settings.getInt("listIndex", 0);

				if (null != layoutManager) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && null != playlist && null != service) {
				boolean samePlaylist = playlist
						.matches(service.getPlaylist());

				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist; a paused matching playlist is left alone.
				if (service.isStopped() || service.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads the persisted name, defaulting to OFF. valueOf throws on a name that is not a
	 * RepeatMode.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences settings = getSharedPreferences(STORAGE_NAME,
				Context.MODE_PRIVATE);

		if (null != settings) {
			repeatMode = RepeatMode.valueOf(settings.getString(REPEAT_MODE,
					RepeatMode.OFF.name()));
		}
		// Because getString has a default, this fallback to the playlist, the service or OFF only
		// runs when no preferences object was returned.
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != service) {
				repeatMode = service.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode: the persisted name, defaulting to SEQUENTIAL, with the
	 * playlist and service as fallbacks only when there are no preferences.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getSharedPreferences(STORAGE_NAME,
				Context.MODE_PRIVATE);

		if (null != settings) {
			shuffleMode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE,
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != service) {
				shuffleMode = service.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Records the first fully visible row, plus the playlist's playback state name and current
	 * index, in the activity's own preferences; refreshTrackList reads listIndex back. It is
	 * called from onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (null != layoutManager) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example with an empty list or one tall row, so
			// it is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences settings = getPreferences(0);

			if (null != settings) {
				SharedPreferences.Editor editor = settings.edit();

				if (null != editor) {
					editor.putInt("listIndex", listIndex);

					if (null != playlist) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching the local one, whether or not audio is
	 * playing; callers such as updatePlayPauseButtons check the playing state separately.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = null != service && null != playlist
				&& playlist.matches(service.getPlaylist());

		return isPlaying;
	}

	/**
	 * Below API 23 the write-settings permission does not exist, so this is always true there;
	 * from 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
	 * counts as no voice support.
	 */
	private boolean hasVoiceTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) Audio289576.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasVoiceTelephony = null == telephonyManager
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasVoiceTelephony;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshAction() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the refresh item if it exists and always clears the replay flag, so a later menu
	 * creation does not restart the progress.
	 */
	private void hideRefreshAction() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Looks up the seek bar again on every call. It is enabled only when the service holds this
	 * playlist; then it loads the duration, position, time texts and title, and schedules
	 * progressUpdater one second later while playing. The listener it installs forwards user drags
	 * to the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != service && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());

					if (null == trackTitleView) {
						setTrackTitleText(service.getNowPlayingText());
					}
					int seekPosition = service.getPosition();

					// -1 from the service means no position yet, so the bar and time are reset to
					// 0 and "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = service.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (service.isPlaying()) {
						// progressUpdater reposts itself every second for as long as the service
						// reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// fromUser filters out programmatic setProgress calls from broadcasts and
						// the updater, so those do not loop back into seekTo; the time label
						// follows the drag even when this playlist is not in the service.
						if (fromUser && null != service) {
							if (isCurrentPlaylistPlaying()) {
								service.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the local playlist through the manager's static slot, then starts the SAVE action;
	 * the PLAYLIST_SAVED broadcast that follows causes no action here.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.action.SAVE", null, this,
				Audio289576_PlaylistManager.class);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		Audio289576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for an unbound row, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null != playlist) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);

				if (null != audioItem) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs both the flag and voice telephony, which matches the
				// check in setAsSound.
				if (ringtoneEnabled && hasVoiceTelephony()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio289576_activity_title);

		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";

		return type;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources resources = getResources();
		final String[] classNames = resources
				.getStringArray(R.array.activity_000_classes);

		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen. On return, if the permission is now held and
		// the request is intact, it continues with the storage permission; otherwise the request
		// is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (this.pendingRequestType != -1
						&& this.pendingRequestValue != -1) {
					requestStoragePermission(this.pendingRequestType,
							this.pendingRequestValue);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingRequestValue = -1;
			}
			break;

		default:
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
		if (null != view) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (null != service) {
					service.setPlaylist(playlist);
					service.startIndex = 0;

					final Intent intent = new Intent(service.getPlayAction(),
							null, Audio289576.this, service.getClass());

					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
							null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (null != service) {
					startService(new Intent(service.getPauseAction(), null,
							Audio289576.this, service.getClass()));
				}
			} else if (id == R.id.stop) {
				if (null != service) {
					startService(new Intent(service.getStopAction(), null,
							Audio289576.this, service.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(service.getPreviousAction(), null,
							Audio289576.this, service.getClass()));
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(service.getNextAction(), null,
							Audio289576.this, service.getClass()));
				} else if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle starts from the stored preference, not from the indicator, so it stays
				// right after recreation.
				final RepeatMode repeatMode = loadRepeatMode();

				if (null != repeatMode) {
					switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final ShuffleMode shuffleMode = loadShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		final int position = item.getItemId();

		if (position != -1) {
			final int group = item.getGroupId();

			switch (group) {
			// Only records the item and opens progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			case 6:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);

					if (null != audioItem) {

						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// Write-settings is obtained first, then storage; both paths carry the group
					// number as the request type.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				Intent intent = null;

				if (shareEnabled) {
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);

						if (null != audioItem) {
							String message = describeItem(audioItem);

							// Falls back to the listening_to text with the app name when
							// describeItem returned nothing.
							if (message.length() == 0) {
								String name = AppNameHelper.getAppName(this,
										appNameResId);

								message = getString(R.string.listening_to,
										name);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;

			case 11:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);

					if (null != audioItem) {
						if (audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent with the URI and AUTOPLAY true starts it.
							if (null != cacheService) {
								cacheService.download(audioItem.uri, false,
										true);
							} else {
								Intent cacheIntent = new Intent(
										"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra(
										"com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
										audioItem.uri);
								cacheIntent
										.putExtra(
												"com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
												true);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			case 12:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);

					if (null != audioItem) {
						if (audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (null != cacheService) {
								cacheService.download(audioItem.uri, false,
										false);
							} else {
								Intent cacheIntent = new Intent(
										"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra(
										"com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
										audioItem.uri);
								cacheIntent
										.putExtra(
												"com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
												false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (null != playlist && null != cacheService) {
					AudioItem audioItem = playlist.getItem(position);

					if (null != audioItem) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (null != service && null != playlist) {
					// Pause acts only when the service holds this playlist and the position is its
					// current track.
					boolean isCurrent = playlist.matches(service
							.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrent) {
						service.startIndex = 0;
						service.setAutoPlay(false);
						startService(new Intent(service.getPauseAction(), null,
								Audio289576.this, service.getClass()));
					}
				}
				break;

			case 17:
				if (null != service && null != playlist) {
					boolean isCurrent = playlist.matches(service
							.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrent) {
						service.startIndex = 0;
						service.setAutoPlay(false);
						startService(new Intent(service.getStopAction(), null,
								Audio289576.this, service.getClass()));
					}
				}
				break;

			case 18:
				if (null != service && null != playlist) {
					boolean isCurrent = playlist.matches(service
							.getPlaylist()) && playlist.isCurrentIndex(position);
					// For the current track the service seeks to 0 and the stored progress is
					// cleared. For other tracks only the stored progress is cleared, and only with
					// a bound cache service. The list is redrawn only if something was reset.
					boolean reset = false;

					if (isCurrent) {
						service.startIndex = 0;
						service.setAutoPlay(false);
						service.seekTo(0);

						if (null != cacheService) {
							cacheService.setProgress(playlist.getUri(position),
									0);
						}
						reset = true;
					} else {
						if (null != cacheService) {
							cacheService.setProgress(playlist.getUri(position),
									0);
							reset = true;
						}
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);

					if (null != audioItem) {
						if (null != cacheService) {
							// With a bound cache service the item is deleted directly; otherwise a
							// DELETE intent with the URI starts the service.
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra(
									"com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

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
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setToolbarTitle(R.string.Audio289576_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			stub.setInflatedId(-1);

			View inflatedView = stub.inflate();

			if (null == inflatedView) {
				stub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}
		// The layout must contain this view; later code such as playTrackAt uses recyclerView
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		boolean gettingTrackInfo;

		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");

			// An interrupted fetch counts as getting track info, which forces the reload below to
			// ignore the cache age.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			} else {
				gettingTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (null != statusText) {
				setTrackTitleText(statusText);
			}
			startProgressPending = state
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		pendingRefresh = false;

		if (!Audio289576_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio289576_track_types,
					R.array.Audio289576_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;

				// 0 while track info is showing or pending; otherwise DateUtils.DAY_IN_MILLIS,
				// which is 86,400,000 ms.
				final long maxAgeMilliseconds = showingTrackInfo
						|| gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;

				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with no manager round trip.
				final PlaylistExpander expander = new PlaylistExpander(this);

				expander.path = "Audio289576/playlist_772900_703316_289576";

				final PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio289576_track_files,
						R.array.Audio289576_track_titles,
						R.array.Audio289576_track_descriptions,
						R.array.Audio289576_track_types);

				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// A load or expansion is already running, for example across a rotation; its broadcast
			// reaches the receiver registered in onStart.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(Audio289576.this,
						R.array.Audio289576_track_types,
						R.array.Audio289576_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio289576_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.attach(this, adBanner);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		if (null != display) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a real
		// color.
		applyToolbarTheme(-1);
	}

	private int displayRotation = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View infoView = inflater.inflate(
					R.layout.audio_track_info, null);

			trackInfoView = infoView;

			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});

			dialog = builder.create();
			break;

		case 3:
			final ProgressDialog trackInfoDialog = new ProgressDialog(this);

			dialog = trackInfoDialog;
			trackInfoDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoDialog.setIndeterminate(true);
			trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != trackInfoTask) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressPending) {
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
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		service = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;

		case R.id.stop:
			if (null != service) {
				startService(new Intent(service.getStopAction(), null,
						Audio289576.this, service.getClass()));
			}
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.share:
			String message = "";

			if (null != service && service.hasTrack()) {
				final String title = service.getNowPlayingText();

				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = service.getCurrentItem();

				if (null != audioItem && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (null != playlist
					&& playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				String name = AppNameHelper.getAppName(this, appNameResId);

				message = getString(R.string.listening_to, name);
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			break;

		default:
			handled = false;
			break;
		}
		// A handled item stops there; anything else also goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are written on every pause, so refreshTrackList can
		// restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && null != trackInfoView) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (null != textView) {
					if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (null != scrollView) {
							// Posting waits until the new text is laid out, so scrollTo has the
							// full content height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;

			if (null != audioItem) {
				final boolean isLive = audioItem.type.isLiveStream();

				if (isLive) {
					final String url = audioItem.uri;

					// A stream that failed before goes straight to the info dialog with empty
					// metadata.
					if (isNewBadHtml(url)) {
						this.pendingItem = audioItem;

						final MetadataTask metadataTask = new MetadataTask(
								new MetadataTask.DownloadListener() {
									@Override
									public final void onMetadataLoaded(
											TrackMetadata metadata) {
										showTrackInfo(audioItem, metadata, null);
									}

									@Override
									public final void onError(String html, int code) {
										// Only codes -1 and -3 are recorded, so only those
										// failures skip later fetches for the same stream.
										if (code == -1 || code == -3) {
											lastBadHtml = html;
										}
									}
								});

						trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty(), null);
					}
				} else {
					this.pendingItem = audioItem;

					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							showTrackInfo(audioItem, TrackMetadata.empty(), info);
						}
					};

					if (audioItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(
								listener);

						trackInfoTask = assetInfoTask;
						try {
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// The playlist folder prefixes asset paths: folder "music" and URI
							// "a.mp3" open "music/a.mp3".
							if (null != folder && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetInfoTask.execute(Audio289576.this
									.getAssets().openFd(uri));
						} catch (IOException e) {
							// If the asset cannot be opened, the task is dropped and the info
							// dialog opens with the title only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							final Handler handler = Audio289576.this.handler;

							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem,
												TrackMetadata.empty(), null);
									}
								});
							}
						}
					} else {
						final FileInfoTask fileInfoTask = new FileInfoTask(
								listener);

						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so dialog 3 is removed through
				// the handler after this prepare pass.
				final Handler handler = this.handler;

				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (null != item) {
			SubMenu subMenu = item.getSubMenu();

			if (null != subMenu) {
				item = subMenu
						.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			SubMenu subMenu = item.getSubMenu();

			if (null != subMenu) {
				int choice = R.id.repeat_mode_off;
				final RepeatMode repeatMode = loadRepeatMode();

				if (null != repeatMode) {
					switch (repeatMode) {
					case OFF:
						choice = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						choice = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						choice = R.id.repeat_mode_all;
						break;

					default:
						choice = R.id.repeat_mode_off;
						break;
					}
				}
				item = subMenu.findItem(choice);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Audio289576_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Stays true only until the next onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (null != pendingItem) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound) {
			if (!serviceStarted) {
				serviceStarted = true;

				final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
						null, this, AudioService.class);

				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		if (null == audioReceiver) {
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (null == ringtoneReceiver) {
			final IntentFilter filter = new IntentFilter();

			filter.addAction(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (null == playlistReceiver) {
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio289576_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Unbound unconditionally because onStart binds the cache service every time.
		unbindService(cacheConnection);
		cacheBound = false;
		if (null != audioReceiver) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int text_color) {
		if (color != -1) {
			this.toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (null != controlsLayout) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(text_color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache records with the playlist off the main thread, and needs its activity field
	 * set before execute. Downloaded entries are unmarked when caching is not allowed or their
	 * file is gone. Queued entries start downloading when allowed, and stale playing or streaming
	 * entries are set to STOPPED. The current service item mirrors the service state. It returns
	 * whether anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio289576 activity;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean updated = false;

			if (null != activity.playlist && null != activity.cacheService) {
				final boolean keepCachedFiles = NetworkState.isCacheAllowed();
				final boolean allowQueuedDownloads = NetworkState
						.isDownloadAllowed();

				if (null != activity.service) {
					final Playlist servicePlaylist = activity.service
							.getPlaylist();
					final boolean samePlaylist = activity.playlist
							.matches(servicePlaylist);
					// When the service plays a different playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentServiceItem = samePlaylist ? activity.service
							.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();

					// Checking isCancelled each iteration lets onStop's cancel end the pass early.
					for (int ii = 0; ii < count && !isCancelled(); ii++) {
						String url;
						AudioItem listItem = activity.playlist.getItem(ii);

						if (listItem != null) {
							url = listItem.uri;

							final boolean isCurrent = listItem
									.isSameAs(currentServiceItem);

							if (activity.cacheService.hasItem(url)) {
								final CacheItem cachedItem = activity.cacheService
										.getItem(url);

								if (cachedItem.downloaded) {
									// A downloaded entry is kept only when caching is allowed and
									// the file at the cache service's path still exists.
									boolean keepCache = keepCachedFiles;

									if (keepCache) {
										final AudioCacheService cacheService = activity.cacheService;

										if (null != cacheService
												&& null != url
												&& url.length() > 0) {
											final String filePath = cacheService
													.getFilePath(url);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												keepCache = true;
											} else {
												keepCache = false;
											}
										} else {
											keepCache = false;
										}
									}
									if (!keepCache) {
										activity.cacheService.setDownloaded(
												url, false);
										updated = true;
									}
								}
								CacheItem.CacheState status = cachedItem.state;

								// Queued downloads start only when the network allows them, and
								// never for live streams or non-downloadable items.
								if (allowQueuedDownloads
										&& status == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable()
											&& !listItem.type.isLiveStream()) {
										activity.cacheService.download(
												listItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is no longer the service's
									// current item is set to STOPPED.
									if (!samePlaylist || !isCurrent) {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService
												.setStatus(
														url,
														CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService
												.setStatus(
														url,
														CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.service.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-file check runs; play states are not
					// touched.
					final int count = activity.playlist.size();

					for (int ii = 0; ii < count && !isCancelled(); ii++) {
						String url;
						AudioItem listItem = activity.playlist.getItem(ii);

						if (listItem != null) {
							url = listItem.uri;
							if (activity.cacheService.hasItem(url)) {
								final CacheItem cachedItem = activity.cacheService
										.getItem(url);

								if (cachedItem.downloaded) {
									boolean keepCache = keepCachedFiles;

									if (keepCache) {
										final AudioCacheService cacheService = activity.cacheService;

										if (null != cacheService
												&& null != url
												&& url.length() > 0) {
											final String filePath = cacheService
													.getFilePath(url);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												keepCache = true;
											} else {
												keepCache = false;
											}
										} else {
											keepCache = false;
										}
									}
									if (!keepCache) {
										activity.cacheService.setDownloaded(
												url, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled or unchanged pass does not redraw the list.
			if (!isCancelled() && updated) {
				if (null != activity.recyclerView) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED adopt the manager's playlist, apply the persisted modes, sync it
		 * into the service and refresh the list and indicators. LOADED also re-saves the list and
		 * restores the seek bar and blinking. NOT_LOADED starts an expansion, and ERROR_EXPANDING
		 * hides the progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final boolean samePlaylist;
			final String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the local playlist is replaced: true when a service exists and
				// has no playlist or one matching the old local list.
				if (null == service
						|| (null != service.getPlaylist() && !service
								.getPlaylist().matches(playlist))) {
					samePlaylist = false;
				} else {
					samePlaylist = true;
				}
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio289576_PlaylistManager
						.getCurrentPlaylist();

				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();

					// service is non-null here, because samePlaylist is false whenever service is
					// null.
					if (samePlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					updateSeekBar();
					if (null != service) {
						final boolean inThisPlaylist = isCurrentPlaylistPlaying();

						if (inThisPlaylist) {
							// Paused on this playlist makes the current time blink again after the
							// reload.
							if (service.getPlaybackState() == PlaybackState.Paused) {
								if (null != blinker) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (null == service
						|| (null != service.getPlaylist() && !service
								.getPlaylist().matches(playlist))) {
					samePlaylist = false;
				} else {
					samePlaylist = true;
				}
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio289576_PlaylistManager
						.getCurrentPlaylist();

				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (samePlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				// Hidden even when no playlist came back, so the progress never stays stuck.
				hideRefreshAction();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

				if (null != statusName) {
					// valueOf throws if the extra is not a PlaylistStatus name.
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds a playlist matching this one. State
		 * changes update the buttons, seek bar, time and blinking. Position changes move the seek
		 * bar. Now-playing text sets the title, and errors show their message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean samePlaylist = isCurrentPlaylistPlaying();

			if (!samePlaylist) {
				return;
			}
			if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");


				// valueOf throws when the state extra is missing or not a PlaybackState name.
				final PlaybackState playbackState = PlaybackState
						.valueOf(stateName);

				switch (playbackState) {
				case Preparing:
					if (null != service) {
						setTrackTitleText(service.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// Blinking stops with the time forced visible, since the blink may have left
					// it invisible.
					if (null != blinker && null != currentTimeView) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (null != blinker && null != currentTimeView) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (null != blinker) {
						blinker.start();
					}
					break;

				case Stopped:
					// onStop drops the cached seek bar, so it may need to be found again.
					if (null == seekBar) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (null != blinker && null != currentTimeView) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already shows no_track.
					if (null != statusText
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				default:
					break;
				}
				// Every state change redraws the list so the row icons follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (null != seekBar) {
					final int seekPosition = intent.getIntExtra(
							"com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text while the service is stopped becomes
				// "", unless the title already reads no_track.
				if (null == text || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (service != null
						&& service.getPlaybackState() == PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
				final String text = intent
						.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");

				if (null != text) {
					setTrackTitleText(text);
				}
			}
		}
	}

	/**
	 * On connect it stores the service and refreshes the seek bar and blinking. It then reconciles
	 * playlists: a non-empty matching service playlist replaces the local object, and an empty or
	 * missing one receives the local list. Autoplay is turned off in both cases, and a pending
	 * refresh plays track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			service = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// If the service is paused, restart the blinker
			if (isCurrentPlaylistPlaying() && service.getPlaybackState() == PlaybackState.Paused) {
				if (null != blinker) {
					blinker.start();
				}
			}
			if (null != playlist
					&& null != service) {
				// Make sure the service playlist is the saved one
				final Playlist servicePlaylist = service.getPlaylist();

				if (null != servicePlaylist && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Sharing one instance keeps cursor and state changes made by the service
						// visible to the adapter.
						playlist = servicePlaylist;
						service.startIndex = 0;
						service.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg) {
			// Only the flag is cleared; the service reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the cache service and points it at this activity's cache file each time it
		// connects.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheBound = true;
			cacheService.setCurrentCacheFile(PLAYLIST_FILE_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Each tick toggles the current time's visibility; it starts when paused, and the receivers
	 * stop it and force the time visible on play, prepare and stop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the no-argument constructor during activity construction, so it posts to the
	 * main thread's looper.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;

	/**
	 * Runs once a second while the service plays, moving the bar and the time text, and stops
	 * reposting as soon as the service is not playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (null != service) {
				if (null != seekBar) {
					final int position = service.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
