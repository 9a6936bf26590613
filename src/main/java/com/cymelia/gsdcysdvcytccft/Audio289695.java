/*
 * Shows a playlist of audio tracks in a RecyclerView and drives two bound services: AudioService
 * for playback and AudioCacheService for downloads. In onCreate the activity either builds a
 * static playlist from array resources or asks the playlist manager service to load or expand one;
 * the result arrives through PlaylistManagerReceiver, which hands it to the list adapter and the
 * player service. AudioServiceReceiver turns player broadcasts into seek bar, time, title and
 * play/pause updates, but only while the service holds a playlist matching this one. onStart binds
 * both services and registers the receivers, and onStop undoes each of these steps, so they must
 * stay paired. The per-track context menu can set a track as ringtone, notification or alarm
 * sound, which goes through a write-settings step and a storage permission step before
 * SetRingtoneService is started. Shuffle and repeat modes are kept in SharedPreferences and
 * mirrored onto both the local and the service playlists.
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
import android.content.res.AssetManager;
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
import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;
import com.cymelia.gsdcysdvcytccft.PlaylistAdapter.ContextMenuListener;
import com.cymelia.gsdcysdvcytccft.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so those callbacks all end in methods of this class.
 */
public class Audio289695 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener  {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent can
	 * be reached with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
	 * live view, onPrepareDialog scrolls back to it, and showTrackInfo sets it to 0 for each newly
	 * opened dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by fillTrackInfo and read by onPrepareDialog. They go into
	 * the saved state so the dialog can be filled again after the activity is recreated. An empty
	 * or null value hides that field's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Holds the html from the last metadata lookup that failed with code -1 or -3. isNewErrorPage
	 * compares a live stream's path against it, and only a differing path starts a new
	 * MetadataTask.
	 */
	volatile String lastErrorPage;
	/**
	 * The item whose info is being looked up. It is set before the progress dialog is shown, read
	 * by onPrepareDialog to start the lookup, saved as a parcelable, and cleared by showTrackInfo,
	 * by a cancel, by an asset open failure and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running background lookup, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;

	private static final int ORDER_DEFAULT = 0;

	/**
	 * Context menu items use the group id to pick the action and the item id to carry the playlist
	 * index (see onCreateItemContextMenu), so onContextItemSelected gets both from the MenuItem.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_FOR_OFFLINE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The first three codes are the keys that requestStoragePermission and
	 * onRequestPermissionsResult dispatch on, and they are also passed as the permission request
	 * code. REQUEST_WRITE_SETTINGS comes back through onActivityResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Preferences file for the shuffle and repeat modes. The list scroll position goes elsewhere,
	 * to getPreferences in saveListPosition.
	 */
	private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_ERROR_PAGE = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	
	private static boolean initialized = true;
	/**
	 * True when the resource track list needs expanding by the playlist manager. It decides
	 * whether onRestart reloads and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
	 * can expand the refresh action once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
	 * and cancel listeners and saved so that onCreate can tell a track-info session was active.
	 */
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;

	/**
	 * The sound request and the playlist index waiting on the write-settings screen or the storage
	 * permission prompt; -1 means nothing is pending. Every result, refusal and cancel path resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheLoader cacheHelper;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private Toast toast = null;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * onCreate resets it to false. When it is true, bindPlaylistToList or the player service
	 * connection plays track 0 and then clears it.
	 */
	private boolean pendingScrollToCurrent;

	//
	// Theme colors
	//

	private int primaryColor = -536870913;
	/**
	 * Both colors start at the same constant and are replaced by applyThemeColors before they are
	 * used for tinting.
	 */
	private int accentColor = -536870913;

	//
	// Remote player
	//

	private boolean serviceBound = false;
	/**
	 * serviceBindRequested is set before bindService so that a second onStart does not bind again
	 * while the connection is still pending. onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean serviceBindRequested = false;
	
	/**
	 * A negative index is ignored. Any other index is played through playTrackAt, which also hands
	 * the playlist to the service.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * All these flags are true in this code. Each one gates both adding its context menu item and
	 * acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * -1 until onCreate resolves it through AppNameHelper. The share fallbacks use it to build the
	 * "listening to" text from the app name.
	 */
	int appNameResId = -1;

	/**
	 * Builds nothing for an invalid index or a missing playlist. The item id of each entry is the
	 * playlist index. The track info entry is added only when the item exists; otherwise the
	 * header falls back to a generic title. The ringtone entry also requires hasTelephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, ORDER_DEFAULT, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, itemIndex, ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, itemIndex, ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, itemIndex, ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, itemIndex, ORDER_DEFAULT, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio289695_activity_title);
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

	/** Determines if the parent for this activity can be found. */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the user returns from the system write-settings screen, the flow goes on to the
	 * storage permission step only when both pending values are set; if the permission is still
	 * denied they are cleared. Every request code is still passed to super.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch (request) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//
	// Click handlers
	//

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Prev and next act on the service only when it holds
		// this playlist. Otherwise they move the local playlist's current index and redraw the
		// list, so the highlighted row follows without starting playback.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is given to the service before the play intent is sent, so the
					// TRACK_INDEX extra refers to this list. The index is the playlist's current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent request = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					request.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					request.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(request);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent request = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(request);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent request = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(request);
				}
			} else if (id == R.id.prev) {
				// isCurrentPlaylistPlaying is true only with a non-null audioService, so the
				// service access below is guarded.
				if (isCurrentPlaylistPlaying()) {
			  		Intent request = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			  		startService(request);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						Audio289695.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
		  			Intent request = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(request);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						Audio289695.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The current mode is read from the stored preference, not from the playlist, so
				// the toggle always flips what was last saved.
				ShuffleMode shuffleMode = loadPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				// Cycles the mode on each tap: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
				// ALL_TRACKS back to OFF, each with its own toast.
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

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu, and -1 defers to super.
	 * Each known group returns true even when its guard skipped the action; an unknown group
	 * returns super's answer.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int pos = (int)item.getItemId();
		if (pos != -1) {
			int group = item.getGroupId();
			switch (group) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// When settings can already be written, the flow goes straight to the storage
					// permission step. Otherwise the user is first sent to the write-settings
					// screen, and onActivityResult resumes with the stored pending values.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE, pos);
					}
					else {
						requestSettingsPermission(REQUEST_RINGTONE, pos);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_SOUND, pos);
					}
					else {
						requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, pos);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM, pos);
					}
					else {
						requestSettingsPermission(REQUEST_ALARM, pos);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(pos);
						if (selItem != null) {
							// buildTrackLabel returns the "listening to" text for the item; if
							// that comes back empty the app name is used instead.
							String shareText = buildTrackLabel(selItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(
								Audio289695.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
							Audio289695.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
				
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(pos);
					if (trackItem != null) {
						// Only records the item and shows the progress dialog; onPrepareDialog
						// starts the actual lookup for pendingTrackInfoItem.
						pendingTrackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(pos);
					// Live streams and items that are not downloadable are skipped. With the cache
					// service bound the request goes straight to it; otherwise a DOWNLOAD intent
					// starts the service with the uri and AUTOPLAY true.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true);
						}
						else {
							Intent request = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							request.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
							request.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
							startService(request);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_FOR_OFFLINE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(pos);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, false);
							// This break leaves the switch, so the intent fallback below runs only
							// when the cache service is not bound.
							break;
						}
						Intent request = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						request.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
						request.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
						startService(request);
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent fallback, so an
				// unbound service makes this a no-op.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(pos);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case MENU_GROUP_PLAY:
				playTrackAt(pos);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                break;

			case MENU_GROUP_RESUME:
				playTrackAt(pos);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PAUSE:
				// Pause, stop and reset act on the player only when the service holds this
				// playlist and pos is its current index; for any other row pause and stop do
				// nothing.
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean canSelect = sameList && playlist.isCurrentIndex(pos);
					if (sameList && canSelect) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent request = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(request);
					}
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean canSelect = sameList && playlist.isCurrentIndex(pos);
					if (sameList && canSelect) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent request = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(request);
					}
				}
				break;

			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean canSelect = sameList && playlist.isCurrentIndex(pos);
					if (sameList && canSelect) {
						// For the playing row, reset seeks the player to 0 and also clears the
						// stored progress. For any other row only the cache progress is cleared.
						// If neither applies, the break skips the list refresh.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
						}
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
					}
					else {
						break; // no matching list and no cache
					}
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(pos);
					if (trackItem != null) {
						if (cacheService != null) {
							// The break skips the DELETE intent; the intent path runs only when
							// the cache service is not bound.
							cacheService.deleteItem(trackItem.uri);
							break;
						}
						Intent request = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						request.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", trackItem.uri);
						startService(request);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio289695_activity_title);

		// Inflate the bottom player controls.

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			viewStub.setInflatedId(View.NO_ID);
			View controlsRoot = viewStub.inflate();

			// Hide the stub if nothing was inflated.

			if (controlsRoot == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		//
		// Setup the player controls.
		//
		if (playButton == null) {
			// The fields may already hold views; they are looked up only when null, and each is
			// registered with this activity as click listener.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
		// which avoids a full relayout on each notifyDataSetChanged.
		playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		// True when a track info lookup or the track info dialog was active at save time; it makes
		// the playlist load below pass a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastErrorPage = savedInstanceState.getString(LAST_ERROR_PAGE);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoPending = (pendingTrackInfoItem != null ? true : showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ON_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else {
			trackInfoPending = false;
		}

		pendingScrollToCurrent = false;

		// When the playlist manager is idle, an expandable list is loaded from its saved JSON. For
		// example, a fresh start passes 86400000 ms (24 hours) as the maximum age, while a
		// recreation during a track-info session passes 0. A non-expandable list is built right
		// away from the four array resources.
		if (!Audio289695_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				Audio289695.this,
				R.array.Audio289695_track_types,
				R.array.Audio289695_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long ageToExpire = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				startPlaylistLoad(ageToExpire);
			}
			else {
				// A simple, static playlist is defined in resources.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio289695/playlist_772900_703316_289695";
				expander = expander.withResources(
					this,
					R.array.Audio289695_track_files,
					R.array.Audio289695_track_titles,
					R.array.Audio289695_track_descriptions,
					R.array.Audio289695_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadPlaylistMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				bindPlaylistToList();
			}
		}
		else {
			// A load is already running, for example after a rotation during loading. The flags
			// are recomputed only without saved state, since saved state already restored them,
			// and the spinner is shown again if an expansion is in progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					Audio289695.this,
					R.array.Audio289695_track_types,
					R.array.Audio289695_track_files);
			}

			if (Audio289695_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Ensure that pressing the hardware volume controls use the music
		// player volume control stream.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attaches the ad view to the contentAdLayout container.
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		
		// -1 asks applyThemeColors to take the text color from the toolbar theme;
		// onToolbarSwatchReady repaints later with the real color.
		applyThemeColors(-1);
	}

	/**
	 * The track info view is inflated here and kept in trackInfoView, because onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll position. OK and cancel clear
	 * showingTrackInfo so the dialog is not restored later. Cancelling the progress dialog stops
	 * the lookup and removes the dialog, so the next showDialog builds and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		ProgressDialog progressDialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(Audio289695.this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(Audio289695.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The cancel has an effect only while a task exists; otherwise the dialog
						// is dismissed and the pending item is left unchanged.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			result = progressDialog;
			break;

		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Share is shown as an always-visible action or removed. Refresh stays only when
	 * needRefreshAction is set, and it is stored in refreshMenuItem for showRefreshAction and
	 * hideRefreshAction. If the spinner was requested before the menu existed, it is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer and any lookup. The service reference is dropped, while unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkController != null) {
			blinkController.stop();
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
	}

	/**
	 * Handled items set result to true. The shuffle items always return false, and the repeat
	 * items return false only when there is no playlist. In each false case
	 * super.onOptionsItemSelected is also called.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		      break;

		case R.id.refresh:
			{
				// The scroll position is saved first so that bindPlaylistToList can restore it
				// after the PLAYLIST_EXPANDED broadcast.
				saveListPosition();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.share:
			{
				String shareText = null;
				// For a loaded service track the text is "listening to" plus its now-playing
				// title; a remote item adds its uri after a space. When the title is empty or
				// equals the no_track text, only the uri remains. Without a service track the
				// local current item's label is used, and empty text finally falls back to the app
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					else {
						shareText = "";
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.uri;
					}
				}
				else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem item1 = playlist.getCurrentItem();
							shareText = buildTrackLabel(item1);
						}
					}
				}
				if (shareText == null) {
					shareText = "";
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			else {
				result = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				result = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				result = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent request = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(request);
			}
			break;

		default:
			result = false;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and track state so bindPlaylistToList can restore them, and
	 * clears the retained flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		saveListPosition();
		retainedForConfigChange = false;
	}

	/**
	 * For the track info dialog, every field with no value has its heading, divider line and text
	 * set to GONE, so only filled fields show. For the progress dialog, this is where the lookup
	 * starts. The kind of lookup depends on the item: live streams get a metadata task, assets get
	 * an AssetInfoTask and other items get a FileInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs on a later pass of the message loop,
							// after the text set above has gone through layout.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else {
			if (id == DIALOG_GETTING_TRACK_INFO) {
				final AudioItem selItem = pendingTrackInfoItem;
				if (selItem != null) {
					if (selItem.type.isLiveStream()) {
						// When the stream's path equals lastErrorPage, no request is made and the
						// dialog opens at once with empty metadata.
						if (isNewErrorPage(selItem.uri)) {
							pendingTrackInfoItem = selItem;
							MetadataTask.DownloadListener callback =
				    			new MetadataTask.DownloadListener() {
		    						@Override
		    						public void onError(String html, int code) {
		    							// Only codes -1 and -3 record the html; other failures
		    							// leave lastErrorPage unchanged.
		    							if (code == -1 || code == -3) lastErrorPage = html;
		    						}

		    						@Override
		    						public void onMetadataLoaded(TrackMetadata metadata) {
		    							// A failed lookup delivers the empty metadata.
		    							showTrackInfo(selItem, metadata, null);
		    						}
				    			};
							MetadataTask shoutcastInfoTask = new MetadataTask(callback);
							trackInfoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[] { selItem.uri });
						}
						else {
							showTrackInfo(selItem, TrackMetadata.empty(), null);
						}
					}
					else {
						pendingTrackInfoItem = selItem;
						TrackInfoCallback callback =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									showTrackInfo(selItem, TrackMetadata.empty(), info);
								}
							};
						// The asset path is the uri prefixed by the playlist folder when that
						// folder is non-empty. For example, folder "music" and uri "a.mp3" give
						// "music/a.mp3".
						if (selItem.isAsset()) {
    						AssetInfoTask audioInfoTask = new AssetInfoTask(callback);
    						trackInfoTask = audioInfoTask;
    						try {
								String assetPath = selItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !("".equals(assetFolder))) {
									assetPath = assetFolder + "/" + assetPath;
								}
								AssetManager am = getAssets();
								AssetFileDescriptor afd = am.openFd(assetPath);
    							audioInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
					    		
								if (Audio289695.this.handler != null) {
									Audio289695.this.handler.post(
										new Runnable() {
	    									@Override
	    									public void run() {
	    										removeDialog(DIALOG_GETTING_TRACK_INFO);
	    										showTrackInfo(selItem, TrackMetadata.empty(), null);
	    									}
	    								});
								}
							}
						}
						else {
    						FileInfoTask fileInfoTask = new FileInfoTask(callback);
    						trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { selItem.uri });
						}
					}
				}
				else {
					// Without a pending item there is nothing to look up, so the progress dialog
					// is removed in a posted runnable that runs after this preparation returns.
					if (Audio289695.this.handler != null) {
					    Audio289695.this.handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
					}
				}
			}
		}
	}

	/**
	 * Runs each time the menu is shown and checks the shuffle and repeat radio items that match
	 * the stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			SubMenu submenu = playlistModeItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = loadPlaylistMode();
				MenuItem submenuItem =
					submenu.findItem(
						(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is checked, and the index comes from pendingItemIndex set before
	 * the prompt. The pending values are cleared for every request code, including ones passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists the manager's stored status decides the next step. EXPANDED starts
	 * a fresh expansion, and SAVED reloads the saved JSON with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio289695_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	/**
	 * Marks that the activity is being kept for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog only while it is shown; otherwise the key
	 * is left out and onCreate reads the default 0. The pending item is written only when
	 * non-null, so onCreate gets null for it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_ERROR_PAGE, lastErrorPage);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_ON_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Work here is undone by onStop. The receivers are null after each onStop, so they are
	 * registered again on each start, and the cache service is bound on every call because onStop
	 * always unbinds it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//
		// Set the player type based on preferences.
		//

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		//
		// Bind the remote player service.
		//

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the player service if needed; audioService is set only in
			// onServiceConnected, so it can still be null after this returns.
			bindService(bindIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		//
		// Register player broadcast receiver.
		//

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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

		//
		// Register ringtone receiver.
		//

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
			filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		//
		// Register playlist receiver.
		//

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Sets up the seek bar right away; it stays disabled until the service connects and holds
		// this playlist.
		bindSeekBar();
	}

	/**
	 * An expandable playlist is saved unless a save is already running. Cached views are set to
	 * null so the next start looks them up again; bindSeekBar uses a null trackTitleView as its
	 * cue to reload the title from the service.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio289695_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 means no swatch was found and the control bar keeps its background. The text color is
	 * applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(
		int swatchRgb,
		int toolbarTextRgb
	) {
		if (swatchRgb != -1) {
			toolbarSwatchColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(toolbarTextRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's result broadcasts; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public static final String ACTION_RINGTONE_SET = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET";
		public static final String ACTION_ERROR = "com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RINGTONE_SET.equals(action)) {
			}
			else if (ACTION_ERROR.equals(action)) {
			}
		}
	}

	//
	// Service connections
	//

	private ServiceConnection playerServiceConnection =
		new ServiceConnection() {
			// The service comes from the binder's serviceRef. When the service already holds a
			// non-empty playlist matching this one, the activity adopts the service's object so
			// both share one current index and state. When the service has no playlist or an empty
			// one, it is given this one. A non-matching, non-empty service playlist is left alone.
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;

				bindSeekBar();

				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							// The given playlist is already in the service.

							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// The service has no playlist yet.

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A pending request to start at the top plays track 0 once the service is
					// available.
					if (pendingScrollToCurrent) {
						playTrackAt(0);
						pendingScrollToCurrent = false;
					}
				}

				updateShuffleIcon(loadPlaylistMode());
				updateRepeatIcon(loadRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Only the flag is cleared; audioService keeps its old reference until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * On connect, the cache service is told which cache data file belongs to this activity's list;
	 * on disconnect the bound flag and cacheHelper are cleared.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentCacheFile("Audio289695_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				cacheHelper = null;
			}
		};

	//
	// Broadcast receivers
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Handles the player broadcasts registered in onStart. Each state change ends with a list
	 * refresh so row indicators follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only accept player events while this playlist is in the service.

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for a missing or unknown name.
				PlaybackState state = PlaybackState.valueOf(playbackState);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
			  		
					if (blinkController != null && currentTimeView != null) {
			  			blinkController.stop();
			  			currentTimeView.setVisibility(View.VISIBLE);
			  		}

			  		if (seekBar != null) {
			  			seekBar.setProgress(0);
			  		}
			  		setCurrentTime("0:00");
			  		break;
			  		
				case Playing:
					// bindSeekBar reloads duration and position and, while playing, starts the
					// one-second progress updater.
					bindSeekBar();
					
					updatePlayPauseButtons(true);
					
		  			if (blinkController != null && currentTimeView != null) {
		  				blinkController.stop();
			  			currentTimeView.setVisibility(View.VISIBLE);
			  		}
		  			break;

				case Paused:
					// While paused the current time blinks; Preparing, Playing and Stopped stop
					// the blink and leave it visible.
					updatePlayPauseButtons(false);

			  		if (blinkController != null) {
			  			blinkController.start();
			  		}
			  		break;

				case Stopped:
			  		if (seekBar == null) {
			  			seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
			  		if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					
					updatePlayPauseButtons(false);
					
			  		if (blinkController != null && currentTimeView != null) {
			  			blinkController.stop();
			  			currentTimeView.setVisibility(View.VISIBLE);
			  		}
			  		// A status that is neither empty nor the no_track text, such as an earlier
			  		// error message, is cleared when playback stops.
			  		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			  			setTrackTitle(""); // clear the error message
		  			}
			  		break;
				
				default:
					break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which bindSeekBar
					// sets from getDuration.
					int progress = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. While stopped with a non-default
				// status showing, the new text is blanked instead. For example, a stop that
				// follows an error clears the title rather than showing a stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						 audioService.getPlaybackState() == PlaybackState.Stopped &&
						 statusText != null &&
						 !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a later Stopped state clears it again.
				String errorMessage = intent.getStringExtra(
						"com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Each branch reacts to one playlist manager result. The loaded and expanded paths replace the
	 * playlist, apply the stored modes and pass it to both the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent action indicates the status of the playlist loading.

			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is computed before playlist is replaced, so it compares the service's
				// list with the previous local one; a service with no playlist also counts as a
				// match.
				boolean hasMatchingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist loadedPlaylist = Audio289695_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
		
					bindPlaylistToList();
					updateShuffleIcon(loadPlaylistMode());
					updateRepeatIcon(loadRepeatMode());

					// A freshly loaded list is saved again at once; the expanded path skips this
					// because the expand request already asks the manager to save.
					savePlaylist();

					// If the previously set playlist matches this one, hand the new one to the service.

					if (hasMatchingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();

					// Blink the status if a track is paused on first load

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
				  			if (blinkController != null) {
								blinkController.start();
							}
				  		}
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list was found, so a new one is built by expansion from the
				// resources.
				expandPlaylist();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist building was complete. Retrieve it and update the adapter.

				boolean hasMatchingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist loadedPlaylist = Audio289695_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistToList();
					updateShuffleIcon(loadPlaylistMode());
					updateRepeatIcon(loadRepeatMode());

					// If the previously set playlist matches this one, hand the new one to the service.

					if (hasMatchingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Read the playlist status from the load.

				String statusId = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusId != null) {
					// valueOf needs the exact constant name. Only ERROR_EXPANDING hides the
					// spinner; other statuses leave the UI unchanged.
					PlaylistStatus status = PlaylistStatus.valueOf(statusId);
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

	// Hands a reloaded playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs from the activity's list but matches the new one, the
		// service's current track is carried over. The service index is kept if its item is still
		// the service's current item; otherwise the item is found by identity, then by uri. For
		// example, a current track that moved from index 3 to 5 is found at 5. A non-matching
		// service list returns early and is left unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when the lists were equal, so row indicators
				// stay correct.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//
	// Settings helpers.
	//

	private ShuffleMode loadPlaylistMode() {
		// valueOf either returns a constant or throws, so the fallbacks run only when settings is
		// null. A stored value must be an exact ShuffleMode name.
		ShuffleMode mode = null;
		
		// Check user preferences first.
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			mode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}

		// If the preference doesn't exist use whatever is in the playlist, if a playlist exists.
		
		if (null == mode) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Same lookup as loadPlaylistMode: the stored name must be an exact RepeatMode name, and the
	 * fallbacks run only when settings is null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		
		// Check user preferences first.
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}

		// If the preference doesn't exist use whatever is in the playlist, if a playlist exists.
		
		if (null == mode) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
	 * 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = (Settings.System.canWrite(this));
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 * The result hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean result =
			(manager == null ||
			 manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	/**
	 * True when the service's playlist matches this one, whatever the playback state; paused and
	 * stopped also count.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return result;
	}

	/**
	 * A null path gives false, so no lookup is started for it.
	 */
	private boolean isNewErrorPage(String path) {
		boolean result = (path != null && !path.equals(lastErrorPage));
		return result;
	}

	/**
	 * Needs a bound cache service and a non-empty uri; it checks for a file at the path the cache
	 * service maps the uri to.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Accepts only the ringtone, notification and alarm types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * The parameters shadow the fields and are copied into them. OK opens the system
	 * write-settings screen for this package with REQUEST_WRITE_SETTINGS. Cancel, the negative
	 * button and dismissal clear the pending values. showConfirmDialog gives both buttons the same
	 * listener, so the default branch handles Cancel.
	 */
	private void requestSettingsPermission(int pendingRequestCode, int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						request.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
						startActivityForResult(request, REQUEST_WRITE_SETTINGS);
						break;

					default:
						Audio289695.this.pendingRequestCode = -1;
						Audio289695.this.pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio289695.this.pendingRequestCode = -1;
					Audio289695.this.pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Without the storage grant, the request is made either after a rationale dialog or directly.
	 * The result arrives in onRequestPermissionsResult with the stored pending values. With the
	 * grant, the sound is set now and the pending values are cleared; an unknown code sets
	 * nothing.
	 */
	private void requestStoragePermission(int pendingRequestCode, final int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;

		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio289695.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Audio289695.this.pendingRequestCode);
								break;

							default:
								Audio289695.this.pendingRequestCode = -1;
								Audio289695.this.pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio289695.this.pendingRequestCode = -1;
							Audio289695.this.pendingItemIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					pendingRequestCode);
			}
		}
		else {
			switch (pendingRequestCode) {
			case REQUEST_RINGTONE:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * The flow has a series of checks: mounted external storage, a playlist, a valid index, not a
	 * live stream, and telephony when the type is a ringtone. Each failed check shows its own
	 * toast. Only when all pass is SetRingtoneService started with the item, the playlist folder
	 * and the sound type.
	 */
	private void setAsSound(int selectedIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selItem = (playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null);
				if (selItem != null) {
					if (selItem.type.isLiveStream()) {
						Toast.makeText(
							Audio289695.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							Audio289695.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						// Let the ringtone service set the sound.
						
						Intent writeFileIntent = new Intent(this, SetRingtoneService.class);
			   		   	writeFileIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", selItem);
			   		   	writeFileIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			   		   	writeFileIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
			   		   	startService(writeFileIntent);
					}
				}
				else {
					Toast.makeText(
						Audio289695.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
					Audio289695.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				Audio289695.this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	//
	// Track info
	//

	// Shows the track info dialog for the given item on the UI thread.
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info) {
		// The task and pending item are cleared at once, while the dialog work is posted to the
		// handler. showingTrackInfo must be set before showDialog because onPrepareDialog fills
		// the views only when it is true.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Metadata is compared by reference with TrackMetadata.empty(). With real metadata the title
	 * gets two line separators and the song title added, and the stream block lists five lines:
	 * status, current and unique listeners, peak, maximum and bitrate. Otherwise the stream block
	 * is empty and so hidden. Missing TrackInfo gives empty artist, album and year.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo info) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Brings cache entries into line with files on disk and with the player's state, returning
	 * whether anything changed so onPostExecute can redraw the list. The audio field must be set
	 * before execute, since doInBackground reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio289695 audio;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updatesMade = false;
			if (audio.playlist != null && audio.cacheService != null) {
				boolean verifyFiles = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (audio.audioService == null) {
					// Without the player service only the downloaded flags are checked.

					int total = audio.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// When caching is not allowed, verifyFiles is false, the negated test
							// is true, and every entry marked downloaded is reset; with caching
							// allowed only entries whose file is missing are reset.
							if (audio.cacheService.hasItem(uri)
									&& audio.cacheService.getItem(uri).downloaded
									&& !(verifyFiles && audio.cachedFileExists(uri))) {
								audio.cacheService.setDownloaded(uri, false);
								updatesMade = true;
							}
						}
					}
				}
				else {
					boolean sameList = audio.playlist.matches(audio.audioService.getPlaylist());
					// When the service holds another list, the placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentItem = (sameList ? audio.audioService.getCurrentItem() : AudioItem.empty());
					int total = audio.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audio.cacheService.hasItem(uri)) {
								CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.downloaded && !(verifyFiles && audio.cachedFileExists(uri))) {
									audio.cacheService.setDownloaded(uri, false);
									updatesMade = true;
								}
								CacheState itemState = cacheItem.state;
								// Queued entries start downloading only when downloads are
								// allowed. Entries still marked playing or streaming that are not
								// the service's current track are set to STOPPED.
								if (autoDownload && itemState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audio.cacheService.download(item.uri, false, false);
									}
								}
								else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
									if (!sameList || !isCurrentItem) {
										audio.cacheService.setStatus(uri, CacheState.STOPPED);
										updatesMade = true;
									}
								}
							}
							// The current track's cache status follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (sameList && isCurrentItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(uri, CacheState.STREAMING);
										updatesMade = true;
									}
									else {
										audio.cacheService.setStatus(uri, CacheState.PLAYING);
										updatesMade = true;
									}
								}
								else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(uri, CacheState.PAUSED);
									updatesMade = true;
								}
							}
						}
					}
				}
			}
			return updatesMade;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updatesMade) {
			// A cancelled task skips the refresh, and so does a run where nothing changed.
			if (!isCancelled()) {
				if (updatesMade && audio.playlistView != null) {
					RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//
	// Status text
	//

	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so it is saved and restored. The view
		// is looked up when the field is null, which onStop and playTrackAt arrange.
		statusText = text;

		if (trackTitleView == null)	{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Each tick flips the current time view between visible and invisible. It is started while
	 * paused and stopped on prepare, play, stop and in onDestroy.
	 */
	private BlinkTimer blinkController = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
		  		if (currentTimeView != null) {
		  			if (blinkVisible) {
		  				currentTimeView.setVisibility(View.VISIBLE);
		  			}
		  			else {
		  				currentTimeView.setVisibility(View.INVISIBLE);
		  			}
					blinkVisible = (!blinkVisible);
		  		}
			}
		});

	/**
	 * The visibility the next blink tick applies; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;

	//
	// Player controls
	//

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity; the track info steps post their dialog work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * The adapter is created once, with this activity as its click and context menu listener;
	 * later calls only swap in the new playlist. The scroll position comes from "listIndex", saved
	 * by saveListPosition, with 0 as the default. A pending start plays track 0 when the service
	 * is stopped, or is paused on another playlist.
	 */
	private void bindPlaylistToList() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(Audio289695.this, Audio289695.this, Audio289695.this, playlist, R.layout.audio_list_row_audio289695));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences storedEntry = getPreferences(MODE_PRIVATE);
			if (storedEntry != null) {
				int listIndex = storedEntry.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingScrollToCurrent && playlist != null && audioService != null) {
				boolean hasMatchingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !hasMatchingPlaylist)) {
					playTrackAt(0);
				}
				pendingScrollToCurrent = false;
			}
		}
	}

	/**
	 * If no row is fully visible, -1 is stored as 0. The playback state and current index are
	 * saved too, and commit writes them before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences storedEntry = getPreferences(MODE_PRIVATE);
			if (storedEntry != null) {
				SharedPreferences.Editor editor = storedEntry.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Play, pause, prev, next, the title and both times get the primary color. The shuffle and
	 * repeat indicators get the accent color, which updateShuffleIcon and updateRepeatIcon swap
	 * for primary while a mode is active.
	 */
	private void applyThemeColors(int textRgb) {
		if (textRgb == -1) {
			// No text color was given; use the toolbar theme's color.

			int colorPrimaryAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorPrimaryAttr != 0) {
				Context themeResId = ThemeUtils.getThemedContext(this, colorPrimaryAttr);
				primaryColor = ThemeUtils.getTextColor(themeResId);
			}
		}
		else {
			primaryColor = textRgb;
		}

		// The accent color is the same by default unless the toolbar theme provides one.

		accentColor = primaryColor;
		
		// The toolbar theme is resolved again here because the first lookup only runs when textRgb
		// is -1.
		int colorPrimaryAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorPrimaryAttr != 0) {
			Context themeResId = ThemeUtils.getThemedContext(this, colorPrimaryAttr);
			accentColor = ThemeUtils.getInactiveColor(themeResId, primaryColor);
		}
		
		// Apply the color by updating the UI elements.
		
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist; otherwise it is disabled
	 * and left unchanged. Its maximum is the track duration. A position or duration of -1 shows
	 * "0:00". User drags update the time label but seek only when the lists still match.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// A null title view marks a fresh start or a track change, so the title is
					// reloaded from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress == -1) {
			  			seekBar.setProgress(0);
			  			setCurrentTime("0:00");
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					int total = audioService.getDuration();
					if (total != -1) {
			  			setTotalTime(TimeFormatter.format(total));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater posts itself again every 1000 ms while playing, so this
						// post starts that loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The view is looked up once and cached.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Updates the seek bar and time label each second and posts itself again only while the
	 * service is playing. A seek bar set to null in onStop also ends the loop. A position of -1 is
	 * passed to the seek bar as is and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Like setCurrentTime, the view is found once and cached.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Playing counts only when start is true and the service holds this playlist. For example,
	 * start true with another playlist in the service still shows the play button. Exactly one of
	 * the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean start) {
		boolean isPlaying = (start && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in
	 * primary, and ALL_TRACKS the plain icon in primary.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// The later SRC_IN filter replaces the one set just before, so the all-tracks icon
				// ends up in the primary color.
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sequential mode shows the shuffle icon in the accent color. Shuffle mode changes only the
	 * tint to primary and keeps the current drawable.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}			
		}
	}

	/**
	 * The item is looked up through the adapter, so nothing is sent without an adapter or a
	 * connected service. The playlist goes to the service before the play intent so TRACK_INDEX
	 * refers to it. If the service is unbound, binding with the same intent lets
	 * onServiceConnected refresh the controls; otherwise the seek bar is rebound now.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
			
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Fire an intent to move to the specified track. The service will show the
				// current playback state and any other relevant info via broadcasts.

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", itemIndex);

				startService(playIntent);

				// Setting the view to null makes bindSeekBar reload the title for the new track.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					bindSeekBar();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager for the saved JSON list no older than maxAge milliseconds.
	 * PlaylistManagerReceiver handles the outcome, and a PLAYLIST_NOT_LOADED result leads to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent(
			"com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.LOAD",
			null,
			this,
			Audio289695_PlaylistManager.class);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289695_playlist.json");
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * A skeleton playlist with path, source, modes and class name is published through the
	 * manager's static setCurrentPlaylist before the service starts, so the service can read it.
	 * The intent carries the four array resource ids, the file name and a request to save
	 * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent(
			"com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio289695_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio289695/playlist_772900_703316_289695";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Playlist curPlaylist = expander.build();

		Audio289695_PlaylistManager.setCurrentPlaylist(curPlaylist);

		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289695_track_files);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289695_track_titles);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289695_track_descriptions);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289695_track_types);

		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289695_playlist.json");
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		showRefreshAction();
	}

	/**
	 * The local playlist is reshuffled on each switch to SHUFFLE, while SEQUENTIAL only changes
	 * the flag. The service list is reshuffled only when its order differs from the local one, so
	 * a shared list is not shuffled twice. The mode is then stored, and a toast shows only for a
	 * non-empty message.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist shufflePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (shufflePlaylist != null) {
			shufflePlaylist.shuffleMode = shuffleMode;

			// Shuffle the service list too unless it is equivalent to this playlist.

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if ((playlist != null ? !shufflePlaylist.hasSameOrder(playlist) : true)) {
					shufflePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The mode is applied to the service, the local playlist and the icon, then stored; a toast
	 * shows only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE service
	 * starts; it uses the same file name as startPlaylistLoad.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.cymelia.gsdcysdvcytccft.Audio289695.PlaylistManager.action.SAVE",
			null,
			this,
			Audio289695_PlaylistManager.class);

		saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289695_playlist.json");
		Audio289695_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * One Toast is created and reused with new text for each message, so repeated taps update the
	 * same toast instead of building new ones.
	 */
	private void showToast(String text) {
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
	 * Both buttons share one listener, which tells them apart by the which value; back or an
	 * outside tap calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
	    	.show();
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared in both cases so a later onCreateOptionsMenu does not show the spinner
	 * again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A title with details gets them in parentheses. For example, title "Song", artist "A", no
	 * album and year "1999" give "Song (A, 1999)". A remote item also gets a space and its uri.
	 * With no title the uri alone is used, or "" for no uri. The text is always wrapped in the
	 * listening_to format, and a null item formats "".
	 */
	private String buildTrackLabel(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistDefined = (artist != null && artist.length() > 0);
				boolean albumDefined = (album != null && album.length() > 0);
				boolean yearDefined = (year != null && year.length() > 0);
				if (artistDefined || albumDefined || yearDefined) {
					text += " (";
					if (artistDefined) {
						text += artist;
						if (albumDefined) {
							text += ", " + album;
						}
						if (yearDefined) {
							text += ", " + year;
						}
					}
					else if (albumDefined) {
						text += album;
						if (yearDefined) {
							text += ", " + year;
						}
					}
					else if (yearDefined) {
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
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}
}
