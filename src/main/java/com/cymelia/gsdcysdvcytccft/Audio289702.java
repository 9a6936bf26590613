/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and cached downloads through a bound AudioCacheService.
 * The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio289702_PlaylistManager, which hands the result back through a shared static slot and a
 * broadcast that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * receivers, and onStop persists the playlist, unbinds and unregisters them, so the broadcast
 * handlers only run between those two calls. Before the activity pushes its `playlist` field to
 * the service it compares the two with matches(), and repeat and shuffle modes are kept in shared
 * preferences and reapplied on every load. Context menu choices lead to ringtone setting through
 * write-settings and storage permission steps, sharing, a track-info dialog and cache commands.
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
 * The activity is its own click listener for the control buttons and its own context-menu and
 * item-click listener for the playlist adapter, so the playlist rows and the control bar both come
 * back to the handlers defined here.
 */
public class Audio289702 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean sFirstRun = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies from the playlist manager. LOADED and EXPANDED install the playlist the
	 * manager left in its static slot, NOT_LOADED falls back to a full expand, and ERROR clears
	 * the refresh action when the status says expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldPlay is worked out before `playlist` is replaced, so it compares the
				// service's playlist with the old one. It is true only when the service has no
				// playlist or already holds this one, which keeps a load from taking over a
				// different playlist the service is playing.
				boolean shouldPlay = false;
				if (audioService != null) {
					Playlist originalPlaylist = audioService.getPlaylist();
					if (originalPlaylist == null || originalPlaylist.matches(playlist)) {
						shouldPlay = true;
					}
				}
				// Repeat and shuffle modes come from the stored preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through this static slot rather than through the
				// intent, so the slot must already hold the loaded playlist when the broadcast
				// arrives.
				Playlist loadedPlaylist = Audio289702_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist runs before refreshList so that the current index taken from
					// the service is already set when the adapter redraws the rows.
					applyPlaylist(playlist);
					refreshList();
					refreshIndicators();
					// Writes the playlist back so the saved file carries the repeat and shuffle
					// modes that were just applied from preferences.
					persistPlaylist();
					if (shouldPlay) {
						// audioService cannot be null here, because shouldPlay is set to true only
						// inside the non-null check above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused track on this playlist gets its elapsed-time label blinking again,
					// as the Paused broadcast would have done had it arrived while the activity
					// was stopped.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so the playlist is rebuilt from the resource
				// arrays; that request later answers with EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, except that the playlist is not persisted here, because
				// expandPlaylist already asks the manager to save after expanding, and the seek
				// bar is not refreshed.
				boolean shouldPlay = false;
				if (audioService != null) {
					Playlist originalPlaylist = audioService.getPlaylist();
					if (originalPlaylist == null || originalPlaylist.matches(playlist)) {
						shouldPlay = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio289702_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					refreshIndicators();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh action is collapsed whether or not a playlist came back, so a
				// finished expand always ends the refresh indicator.
				hideRefreshAction();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The extra holds the name of a PlaylistStatus constant; an unknown name makes
					// valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result.
			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with what is on disk and with the player's
	 * state, then refreshes the list if anything changed. The `activity` field has to be assigned
	 * before execute(), because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio289702 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// cached says whether caching is currently allowed and syncCache whether downloads
				// may start; both are read once for the whole pass.
				boolean cached = NetworkState.isCacheAllowed();
				boolean syncCache = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service is playing a different playlist, an empty item is used for
					// the current-track comparison, so no row of this playlist is treated as the
					// playing one.
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					// isCancelled() is checked on each iteration, so cancel(true) from onStop ends
					// the pass between two tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A downloaded mark is dropped when caching is now disallowed
									// or the file at the cache path no longer exists, as tested by
									// isCachedFile.
									if (!cached || !activity.isCachedFile(url)) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only while downloads are allowed
								// and the item is downloadable and not a live stream; the
								// arguments match the download-without-autoplay menu action.
								if (syncCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !currentTrack) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry mirrors the service: STREAMING when
							// isStreaming() reports true while playing, PLAYING otherwise, PAUSED
							// when paused, and nothing is written when it is stopped.
							if (playingPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service, so there is no current track; only stale cache entries are updated.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem entry = activity.cacheService.getItem(url);
								if (entry.downloaded) {
									if (!cached || !activity.isCachedFile(url)) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because this raw AsyncTask hands its result to onPostExecute as an
			// Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the adapter is redrawn only when the pass changed an entry
			// and was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reflects playback broadcasts in the control bar. Every broadcast is ignored unless the
	 * service's playlist matches this activity's playlist, so another playlist's playback never
	 * updates this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
					// The extra carries the name of a PlaybackState constant, which is turned back
					// into the enum here.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// On stop the progress is zeroed and blinking ends; the title is blanked
						// unless it already shows the no-track text.
						case Stopped:
							resetProgress();
							updatePlayControls(false);
							stopBlink();
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// While a track prepares, the service's now-playing text becomes the title
						// and the progress restarts at 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayControls(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						case Playing:
							// updateSeekBar reads the new duration and reposts progressUpdater,
							// which keeps updating while playback continues.
							updateSeekBar();
							updatePlayControls(true);
							stopBlink();
							break;
						case Paused:
							updatePlayControls(false);
							startBlink();
							break;
						default:
							break;
					}
					// recyclerView is assigned in onCreate, before onStart registers this
					// receiver; the rows are redrawn on each state change so their playing or
					// paused marks follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the seek bar's progress and is
						// formatted for the label with TimeFormatter, for example a position of 0
						// shows as 0:00.
						int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track string; while stopped, a title that is not
					// already the no-track text is blanked, matching the Stopped case above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						    statusText != null &&
						    !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
					; // ignored
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
	 * share actions use it for their fallback text.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and applied again
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog; setTrackInfo fills them and they are saved and
	 * restored with the instance state so the dialog survives recreation.
	 */
	String trackInfoTitle,
		   trackInfoAlbum,
		   trackInfoArtist,
		   trackInfoYear,
		   trackInfoShoutcast,
		   trackInfoDescription;
	/**
	 * Track whose information is being fetched; dialog 3 reads it and a non-null value restored in
	 * onCreate marks a fetch that was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info or metadata task, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL that shouldFetchMetadata refuses to fetch metadata for; it is volatile so a write made
	 * on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list must be produced by the playlist manager rather than built from
	 * resources; it decides loading in onCreate, re-expanding in onRestart and persisting in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList starts track 0 and clears it.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh action that arrived before the menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
	 * with the no-track string and saved across recreation.
	 */
	private String statusText;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoader cacheSession;

	/**
	 * Pending ringtone request: the code 1, 2 or 3 for ringtone, notification or alarm, and the
	 * playlist index. -1 means none, and they carry the request across the write-settings screen
	 * and the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start equal and are replaced by applyColors from onCreate and from
	 * onToolbarSwatchReady.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind that has not yet connected is still
	 * released, and onStart binds only when neither is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so Runnables posted from task callbacks run
	 * where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Receives the AudioService from the binder's reference and brings the screen and both
	 * playlists into agreement as soon as it is available.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			// A paused track on this playlist resumes blinking because no Paused broadcast is
			// replayed on rebinding.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist originalPlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, takes this playlist with
				// autoplay off, so binding alone does not start playback.
				if (originalPlaylist == null || originalPlaylist.size() == 0) {
					// The service has no playlist yet, so it gets this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// The service already has a playlist; if it is the same one, use the service's
					// instance so the repeat and shuffle state is kept.
					if (playlist.matches(originalPlaylist)) {
						playlist = originalPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter switches to the service's instance as well, so the list
						// shows the index and state the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(originalPlaylist);
						}
					}
				}
				// A playlist refresh that was waiting for the service starts from the first track.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			refreshIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Tells the cache service which cache data file belongs to this activity's playlist.
			cacheService.setCurrentCacheFile("Audio289702_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which makes it blink
	 * while playback is paused; stopBlink leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the long-press menu for one row. Each item's id is the playlist index and its group
	 * says the action, Menu.FIRST through Menu.FIRST + 3 for ringtone, notification, alarm and
	 * share and Menu.FIRST + 5 for track info, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that hasTelephony() reports as having
			// a phone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index >= 0) {
			playTrack(index);
			trackPlayTrackEvent();
		}
	}

	/**
	 * Copies the service position into the seek bar and label once a second. It reposts itself
	 * only while the service reports playing, so pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 means the service has none; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is handed over through
	 * the manager's static slot, which is filled first.
	 */
	private void persistPlaylist() {
		Intent saveIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.SAVE", null,
				this, Audio289702_PlaylistManager.class);
		saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289702_playlist.json");
		Audio289702_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. The static slot is
	 * first seeded with an empty playlist that carries the asset path, the current modes and this
	 * class name, and the result arrives as an EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio289702_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289702/playlist_772900_703316_289702";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist empty = expander.build();
		Audio289702_PlaylistManager.setCurrentPlaylist(empty);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio289702_track_files);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio289702_track_titles);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio289702_track_descriptions);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio289702_track_types);
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289702_playlist.json");
		// The manager is told to save after expanding, which is why the EXPANDED handler does not
		// persist again.
		expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Shows the refresh action now, or defers it through startProgressWhenReady when the menu
		// does not exist yet.
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved playlist file, with maxAge in milliseconds; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.action.LOAD", null,
				this, Audio289702_PlaylistManager.class);
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289702_playlist.json");
		loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info strings for dialog 2. With metadata, a song title is added after two
	 * line separators, so "Station" and "Song" give "Station", a blank line, then "Song". The
	 * listener block lists online or offline followed by listener counts and bitrate.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The check against TrackMetadata.empty() is by reference, so only that exact object is
		// treated as carrying no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator +
						metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero value in metadata.online shows the online status text.
			trackInfoShoutcast = (metadata.online != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) +
					separator +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) +
					separator +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
					separator +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) +
					separator +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so the dialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Makes the given index current, pushes this playlist to the service and sends a play command
	 * with the index. The item is taken from the adapter, so nothing is played when the adapter is
	 * missing or has no item at that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing trackInfoTitle's view reference makes the next updateSeekBar copy the
			// service's now-playing text into the title.
			trackTitleView = null;

			// When the service is not bound yet, the play intent is reused for binding;
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops the reference. It is
	 * enabled only while the service plays this playlist; otherwise it is disabled and left
	 * unchanged.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					// playing or paused
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from getPosition or getDuration means unknown; the labels then show 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					// Starts the once-a-second progressUpdater chain while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only drags by the user seek; progress set from code arrives with
						// fromUser false and is ignored. The seek goes to the service only while
						// it plays this playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The text is recorded in statusText before the view lookup, so it is saved and compared even
	 * when the view is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void stopBlink() {
		// Stopping needs timeCurrentView to have been looked up already; the label is made visible
		// so a blink does not leave it hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void updatePlayControls(boolean playing) {
		// Controls show playing only when the flag is true and the service is on this playlist, so
		// another playlist's playback leaves the play button visible.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist() ? true : false);
		// show play button if not playing
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!isPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		// show pause button if playing
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the shuffle mode on this playlist and the service's playlist, updates the indicator,
	 * stores the mode under PLAYLIST_MODE and shows msg when not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist(): null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from this
				// playlist's; when both are the same instance, as after onServiceConnected, the
				// shuffle done above is not repeated.
				if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and to this playlist by field, and is
	 * stored under REPEAT_MODE so getRepeatMode returns it after a restart.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both indicators are drawn from the stored preferences, not from the playlist objects.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive colour, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour; SRC_IN tints only
	 * the icon's shape.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This SRC_IN filter replaces the one set on the line above, so ALL_TRACKS
					// ends up in the active colour.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE changes only the tint and keeps whatever drawable the button already
				// has.
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. The fallback to the playlist, then the service,
	 * then OFF is taken only when no preferences object is returned; a stored name that is not a
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode  = null;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
	 * index stored by saveListIndex in this activity's private preferences, which are separate
	 * from the named file holding the modes.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio289702));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				Playlist originalPlaylist = audioService.getPlaylist();
				boolean playing = playlist.matches(originalPlaylist);
				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// a different playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with this playlist's playback
	 * state and current index.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * A URL counts as cached only when the cache service is bound and a file exists at the path it
	 * gives for the URL.
	 */
	boolean isCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Uses matches() rather than identity, so a separate Playlist object with the same tracks
	 * still counts as the one being played.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Before Android M the write-settings permission has no runtime check, so it is treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this) : true);
		return canWriteSettings;
	}

	/**
	 * One Toast is reused, so quick repeated taps replace the shown text instead of queueing
	 * several toasts.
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

	private void trackPlayTrackEvent() {
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void trackPlayAllEvent() {
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio289702_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks the submenu items that match the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks the on item, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem shuffleModeItem;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				MenuItem repeatModeItem;
				switch (currentMode) {
					case OFF:
						repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// The shuffle cases leave consumed false, so the superclass also receives these menu
			// items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat choices are applied only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			// Stop is sent to the service through an intent; consumed is set even when no service
			// is bound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.share:
			{
				String text = "";
				// With a loaded track the text is the formatted now-playing title, unless it is
				// the no-track string, followed by the item URL when the item is remote.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
						text = title;
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}
				// With nothing else to share, the text names the app through the same listening-to
				// format.
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppNameHelper.getAppName(this, appNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				consumed = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is saved before expanding so the list can return to it when
				// the new playlist arrives.
				saveListIndex();
				expandPlaylist();
				trackPlayAllEvent();
				consumed = true;
				break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Builds share text from a track. Title "Song" with artist "A", no album and year "1999" gives
	 * "Song (A, 1999)", and a remote item then gets a space and its URI. Without a title the URI
	 * or an empty string is used, and the result is always put through the listening-to format.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				boolean hasUrl = (item.uri != null && item.uri.length() > 0);
				if (hasUrl) {
					title = item.uri;
				} else {
					title = "";
				}
			}
			listeningText = title;
		}
		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Sharing is shown as an always-visible action with an icon when enabled, and the item is
		// removed from the menu otherwise.
		if (shareActionEnabled) {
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
		// refreshMenuItem is captured here, and a showRefreshAction request made before the menu
		// existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the control bar from the ViewStub, wires the buttons to onClick, sets up the list and
	 * restores state saved by onSaveInstanceState. It then starts loading the playlist unless the
	 * manager is already loading or expanding one.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio289702_activity_title);
		ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls' own id instead of replacing it with an id from
			// the stub.
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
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
		ImageButton previous = (ImageButton)findViewById(R.id.prev);
		if (previous != null) {
			previous.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}
		// A track-info fetch in progress at recreation also makes the playlist load with a maximum
		// age of 0 below.
		boolean gettingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;

		// When the manager is idle, an expandable playlist is requested from it, and any other
		// playlist is built straight from the resource arrays and shown without a broadcast.
		if (!Audio289702_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289702_track_types,
					R.array.Audio289702_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The usual maximum age is 1000 × 60 × 60 × 24 × 1 = 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : (1000 * 60 * 60 * 24 * 1));
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio289702/playlist_772900_703316_289702";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio289702_track_files,
						R.array.Audio289702_track_titles,
						R.array.Audio289702_track_descriptions,
						R.array.Audio289702_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the playlist; on a fresh start
			// the expandable flag is worked out here because no bundle supplied it.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio289702_track_types,
						R.array.Audio289702_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio289702_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// 0xffffffff asks applyColors to take the active colour from the toolbar theme's text
		// colour.
		applyColors(0xffffffff);
	}

	/**
	 * A swatch equal to 0xffffffff leaves the controls bar background alone; the window colour is
	 * applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int windowColor) {
		if (swatchColor != 0xffffffff) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(windowColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped activity, an expandable playlist in EXPANDED state is expanded
		// again and one in SAVED state is reloaded with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio289702_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Computes the active colour from the argument or the theme and the inactive colour from the
	 * toolbar theme, then tints the play, pause, previous and next buttons and the time labels
	 * active and the shuffle and repeat indicators inactive.
	 */
	private void applyColors(int windowColor) {
		// The active color is the given color, or the toolbar theme's color when -1 is given.
		if (windowColor == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = windowColor;
		}

		// Inactive colors are derived from the toolbar theme.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTextView = (TextView)findViewById(R.id.time_total);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettings uses for the system settings screen; once
		// writing is allowed, the pending ringtone request moves on to the storage permission
		// step, and otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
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

	/**
	 * Handles the control bar. Play pushes this playlist and plays its current index, shuffle
	 * toggles, repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, and previous and next go to the
	 * service only while it plays this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
						startService(intent);
						trackPlayAllEvent();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						// When the service is on another playlist, previous only moves this
						// playlist's current index and redraws the rows, without playing anything.
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
			}
		}
	}

	@Override
	protected boolean isParentReachable() { return activityHelper.isReachable(this,  "material"); }

	private static AndromoActivity.ActivityHelper activityHelper;
	static {
		activityHelper = new AndromoActivity.ActivityHelper();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] arr = res.getStringArray(R.array.activity_000_classes);
		return arr;
	}

	@Override
	protected void onDestroy() {
		// Blinking and any info fetch are stopped and the service reference dropped, so later
		// callbacks see a null service.
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Decodes the long-press menu: the item id is the playlist index and the group id picks the
	 * action. An item id of -1 and an unknown group go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case Menu.FIRST:
					if (ringtoneMenuEnabled) {
						// The ringtone paths run through the write-settings check first and then
						// the storage permission, with 1, 2 or 3 passed as the request code for
						// ringtone, notification or alarm.
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
					}
					consumed = true;
					break;
				case Menu.FIRST + 1:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
					}
					consumed = true;
					break;
				case Menu.FIRST + 2:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
					}
					consumed = true;
					break;
				case Menu.FIRST + 3:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							// Sharing a row builds its text with getListeningText instead of the
							// now-playing text used by the options-menu share.
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String text = getListeningText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppNameHelper.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					consumed = true;
					break;
				case Menu.FIRST + 5:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The item is remembered before showDialog(3), because onPrepareDialog
							// reads trackInfoItem to start the fetch.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					consumed = true;
					break;
				case 11: // download and play
				{
					// Download with autoplay goes straight to the bound cache service, or
					// otherwise through a DOWNLOAD intent that starts the service with the URI and
					// the AUTOPLAY flag.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent audioCacheIntent = new Intent(
										"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
								audioCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
								startService(audioCacheIntent);
							}
							trackPlayTrackEvent();
						}
					}
					consumed = true;
					break;
				}
				case 12: // download without autoplay
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent audioCacheIntent = new Intent(
										"com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
								audioCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
								startService(audioCacheIntent);
							}
						}
					}
					consumed = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean modified = false;
						// Rewinding applies to the service only when this row is the current index
						// of the playlist being played; otherwise only the cached progress of the
						// row's URI is reset.
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
						if (playingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					consumed = true;
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Cancelling a download needs the bound cache service; with no binding the
						// choice does nothing.
						if (audioItem != null) { cacheService.cancelDownload(audioItem.uri); }
					}
					consumed = true;
					break;
				case 14:
				case 15:
					// Groups 14 and 15 both play the chosen row.
					playTrack(itemId);
					trackPlayTrackEvent();
					consumed = true;
					break;
				case 16: // pause the current track
					if (audioService != null && playlist != null) {
						// Pausing or stopping from a row acts only when that row is the current
						// track of the playlist being played.
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId);
						if (playingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					consumed = true;
					break;
				case 17: // stop the current track
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId);
						if (playingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					consumed = true;
					break;
				case 19: // delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Deletion uses the bound cache service when available and otherwise
							// starts it with a DELETE intent for the row's URI.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent audioCacheIntent = new Intent(
										"com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
										audioItem.uri);
								startService(audioCacheIntent);
							}
						}
					}
					consumed = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding it.
		if (playlistExpandable && !Audio289702_PlaylistManager.isSavingOrExpanding(this)) {
			persistPlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding before the receivers are unregistered stops service callbacks first; the flags
		// are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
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
		// Cached view references are dropped so the next updateSeekBar and setTrackTitle look them
		// up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent with player type 0 binds and may create the service; BIND_AUTO_CREATE
		// keeps it alive while bound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Registering after the bind requests means the receivers can only be called once the
			// activity is started, and onStop removes each one, so none outlives the visible
			// period.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289702.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Fills the seek bar at once if the service is already bound; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The keys written here must match those read in onCreate, including the spelling of
		// LastBad7Html.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while it is showing; otherwise the last
		// stored value is kept.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills the track-info view from the trackInfo fields and hides any section whose
	 * text is empty. Dialog 3 starts the fetch whose callback later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleTextView.setText(trackInfoTitle);
							} else {
								titleTextView.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// The saved scroll is applied in a posted Runnable so it runs
								// after the new description has been laid out.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3: // Getting track info
				if (trackInfoItem != null) {
					if (trackInfoItem.type.isLiveStream()) {
						// Metadata is fetched for live streams except the URL held in lastBadHtml;
						// that one opens the dialog with empty metadata.
						if (shouldFetchMetadata(trackInfoItem.uri)) {
							final AudioItem item = trackInfoItem;
							MetadataTask.DownloadListener callback = new TrackMetadataLoadCallback(this, item);
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(trackInfoItem, TrackMetadata.empty());
						}
					} else {
						final AudioItem item = trackInfoItem;
						TrackInfoCallback callback = new Audio289702TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String streamName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are prefixed with the playlist folder, so folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									streamName = folder + "/" + streamName;
								}
								AssetFileDescriptor fd = getAssets().openFd(streamName);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoDialogRunnable(this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Reaching dialog 3 with no item posts an error toast instead of starting a
					// fetch.
					if (handler != null) {
						handler.post(new Audio289702InfoErrorToast(this));
					}
				}
				break;
		}
	}

	/**
	 * Called when a fetch finishes. It clears the task and item right away, then on the main
	 * thread swaps progress dialog 3 for info dialog 2 with the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // getting track info
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 inflates trackInfoView and keeps it in a field for onPrepareDialog and
	 * onSaveInstanceState; its OK button and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton) {
										showingTrackInfo = false;
									}
								}
						).
						setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).
						create();
				break;
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and removes the dialog, so
				// the next showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Synchronises a newly loaded playlist with the service. When the service plays a different
	 * playlist the method returns without pushing, so that playback is left alone; otherwise the
	 * current index and playback state come from the service before the playlist is handed over.
	 */
	private void applyPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.reset();
				// The receiver has already stored the new playlist in the field, so this compares
				// the service's playlist with the one being applied.
				if (!audioPlaylist.equals(this.playlist)) {
					if (audioPlaylist.matches(playlist)) {
						int index = audioPlaylist.getCurrentIndex();
						// When the service's own index does not point at its current item, the
						// index is found in the new playlist by the item itself and then by its
						// URI; for example an item missing from the first lookup but with the same
						// URI at position 4 gives 4.
						if (index == -1 || !AudioItem.areSame(
								audioPlaylist.getItem(index),
								audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								index = playlist.indexOf(item);
								if (index == -1) {
									index = playlist.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Records the pending request, then asks for external storage write permission, with a
	 * rationale dialog when the platform suggests one. The request code is whichButton, 1 to 3,
	 * which onRequestPermissionsResult maps back; when already granted, the ringtone is set at
	 * once.
	 */
	private void requestStoragePermission(int whichButton, int index) {
		pendingRequestCode = whichButton;
		pendingRingtoneType = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code comes from the field, so a request
										// dropped meanwhile by a cancel sends -1, which
										// onRequestPermissionsResult hands to the superclass.
										ActivityCompat.requestPermissions(Audio289702.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									case DialogInterface.BUTTON_NEUTRAL:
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
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						whichButton);
			}
		} else {
			switch (whichButton) {
				case 1: // Ringtone
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification sound
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm sound
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Maps request codes 1, 2 and 3 to ringtone, notification and alarm types and sets the pending
	 * index when permission was granted; the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: // ringtone
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Here index is a playlist index and whichButton a RingtoneManager type. External storage must
	 * be mounted, live streams are refused and a ringtone is refused on devices without telephony;
	 * otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int whichButton) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(whichButton)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && whichButton == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", whichButton);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(whichButton)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setRingtone is called with and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getTypeName(int whichButton) {
		String name = null;
		switch (whichButton) {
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
				throw new IllegalArgumentException("Invalid type: " + whichButton);
		}
		return name;
	}

	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is kept
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared even when no menu item exists yet, so a later menu
		// creation does not show it again.
		startProgressWhenReady = false;
	}

	private boolean shouldFetchMetadata(String url) {
		// A null URL, or the one stored in lastBadHtml, is not fetched.
		boolean doFetch = (url != null && !url.equals(lastBadHtml));
		return doFetch;
	}

	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the `which` argument.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(msg).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult continues the ringtone request from the pending fields when the user
	 * returns.
	 */
	private void requestWriteSettings(int whichButton, final int index) {
		pendingRequestCode = whichButton;
		pendingRingtoneType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse(
										"package:com.cymelia.gsdcysdvcytccft"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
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
