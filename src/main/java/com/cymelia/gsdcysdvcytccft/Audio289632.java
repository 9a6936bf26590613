/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService and tracks cached downloads through a bound AudioCacheService.
 * onStart binds both services and registers receivers, and onStop saves, unbinds and unregisters,
 * so everything that touches audioService, cacheService or the receivers assumes that window. The
 * playlist is loaded or expanded by a separate playlist manager service. Its result comes back as
 * a broadcast, and the receiver then copies the new list into audioPlaylist and, through
 * syncPlaylist, into the service. Status broadcasts from the audio service update the seek bar,
 * time labels, title and play/pause buttons, but only while isPlaylistActive says the service
 * holds this screen's tracks. Repeat and shuffle modes live in shared preferences, and
 * context-menu actions (set as sound, share, track info, download, cache control) run through
 * permission prompts, dialogs and service intents.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener; refreshList passes it three times into the PlaylistAdapter it creates.
 */
public class Audio289632 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance because it is static; in this class it is only consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Holds the last swatch received by onToolbarSwatchReady, which also paints it behind the
	 * music controls.
	 */
	private int swatchColor;
	private static boolean firstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1, meaning not yet resolved; onCreate resolves it once, and the share actions use
	 * it to name the app when there is no track text.
	 */
	int appNameResId = -1;
	/**
	 * pendingType and pendingIndex carry a set-as-sound request through permission prompts: type
	 * 1, 2 or 3 means ringtone, notification or alarm, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * The refresh action of the options menu; it is null until onCreateOptionsMenu finds it, and
	 * stays null when needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is asked for before the menu exists, so onCreateOptionsMenu can
	 * start it later; it is saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it for playlists that
	 * can be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * This screen's playlist. It may be its own object or the very instance the audio service
	 * holds, because the service-connection callback and syncPlaylist can swap one for the other.
	 */
	private Playlist audioPlaylist;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears it.
	 */
	private boolean pendingScroll;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheLoader cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * iconColor tints the active controls and dimColor the inactive shuffle and repeat indicators;
	 * applyTheme replaces both starting values.
	 */
	private int iconColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * True when the track resources describe a playlist that the manager must expand; it decides
	 * between loading and building in onCreate, and whether onRestart and onStop touch the
	 * manager.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBound is true only between onServiceConnected and unbinding; serviceStartRequested
	 * marks a bind already in flight, so onStart does not bind twice and onStop unbinds whenever
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean cacheBound;
	private CacheStatusTask cacheStatusTask;
	/**
	 * The layout inside track-info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View infoView;
	/**
	 * True while the track-info dialog is meant to be open; both of that dialog's close paths
	 * clear it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	/**
	 * Stores a stream URI whose metadata fetch failed with code -1 or -3, so isNewHtml can skip
	 * fetching it again. Being volatile, a write made on one thread is seen by others.
	 */
	volatile String lastBadHtml;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text (online state, listeners, bitrate) built by showTrackInfo;
	 * when empty, its dialog row is hidden.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information progress dialog 3 should fetch. It is set before showDialog(3),
	 * cleared when the result is shown or cancelled, and parcelled into the saved state.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy use it to cancel
	 * the fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the info dialog's ScrollView, saved across recreation and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These flags gate the context-menu entries and their handlers. All start true and nothing in
	 * this class clears them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Which visibility the next blink tick applies to the elapsed-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the activity; showTrackInfo and onPrepareDialog route dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	/**
	 * Screen rotation captured in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Mirrors the last text given to setTrackTitle. The Stopped and now-playing branches compare
	 * it with the no_track string, and it survives recreation through the saved state.
	 */
	private String statusText;

	/**
	 * Obtained from the binder in onServiceConnected. It is null before the first connection and
	 * again after onDestroy; onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives the audio service once bindService succeeds and reconciles the service's playlist
	 * with this screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object, so the activity calls it
			// directly instead of through intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs right after audioService is set so the seek bar, times and buttons reflect what
			// the service is doing now.
			syncPlayer();

			// A paused service that holds this screen's tracks starts the blinking of the elapsed
			// time, the same cue the Paused broadcast gives.
			if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (audioPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist yet, so give it this one.
					audioService.setPlaylist(audioPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the two lists hold the same tracks, the activity adopts the service's
					// instance so its current index and playback state match what is actually
					// playing; the adapter is repointed to that instance.
					if (audioPlaylist.matches(servicePlaylist)) {
						audioPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// Only runs when a playlist exists, because playTrack needs it.
				if (pendingScroll) {
					playTrack(0);
					pendingScroll = false;
				}
			}

			// Icons come from the persisted preferences, not from either playlist object.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	/**
	 * Receives the cache service; the cache file name tells it which store holds this screen's
	 * download records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCacheFile("Audio289632_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops the cache session so nothing reuses it after the service is gone.
			cacheSession = null;
		}
	};

	/**
	 * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
	 * the elapsed time, the next shows it, and so on until stop() is called.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run()
		{
			if (currentTimeView != null) {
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
	 * Class that receives status messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is dropped unless the service's playlist matches this screen's, so another
		 * screen's playback never moves these controls.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistActive() == true) {
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// missing or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE"));
					int playerType = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					switch (state) {
					case Stopped:
						// seekBar may be null after onStop cleared it, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayControls(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stop blanks the title unless it currently shows the no_track message,
						// which is kept.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the coming track's title and the pause button, and resets
					// progress before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// syncPlayer reloads the duration as the seek bar maximum and restarts the
					// one-second progress updater.
					case Playing:
						syncPlayer();
						updatePlayControls(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Pause leaves the seek position alone and starts blinking the elapsed time.
					case Paused:
						updatePlayControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					// Redraws every row so each row's play, pause or stop mark follows the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the seek bar maximum set from
						// getDuration, and TimeFormatter turns it into the label text.
						int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track. Any other text is shown unless the service is
					// stopped and the title is not already no_track, in which case the title is
					// blanked, as in the Stopped branch.
					String title = null;
					String extra = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
					if (extra == null || extra.length() == 0) title = getString(R.string.no_track);
					else {
						title = extra;
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
									title = "";
								}
							}
						}
					}
					setTrackTitle(title);

				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
					// The service's error text replaces the title; a missing extra leaves the
					// title unchanged.
					String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			} // else Ignore messages from audio service when this playlist is not active.
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check must run before audioPlaylist is replaced, because it compares the
				// service's list with the list the screen had before the load.
				boolean updateAudioPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(audioPlaylist)) {
						updateAudioPlaylist = true;
					}
				}
				// Modes come from preferences before the swap and are written onto the loaded
				// list, so a load never overrides the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the loaded list through its static accessor rather than
				// through the intent.
				Playlist list = Audio289632_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					audioPlaylist = list;
					audioPlaylist.repeatMode = repeatMode;
					audioPlaylist.shuffleMode = shuffleMode;

					// Make sure audio service has audioPlaylist with correct current item.
					syncPlaylist(audioPlaylist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the list back through the manager so the stored copy carries the
					// current modes.
					savePlaylistState();

					// updateAudioPlaylist is only set inside the audioService null check above, so
					// audioService is non-null here.
					if (updateAudioPlaylist) {
						audioService.setPlaylist(audioPlaylist);
						audioService.startIndex = 0;
					}

					syncPlayer();
					// Same blink rule as on connection: a paused service holding this list starts
					// the blink.
					if (audioService != null) {
						if (isPlaylistActive()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the playlist is expanded from its resources
				// instead.
				expandPlaylist();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that nothing is saved here (expandPlaylist asks the
				// manager to save) and the refresh animation stops whether or not a list came
				// back.
				boolean updateAudioPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(audioPlaylist)) {
						updateAudioPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio289632_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					audioPlaylist = list;
					audioPlaylist.repeatMode = repeatMode;
					audioPlaylist.shuffleMode = shuffleMode;

					syncPlaylist(audioPlaylist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateAudioPlaylist) {
						audioService.setPlaylist(audioPlaylist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();

			} else if ("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by
				// stopping the refresh animation.
				String statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the cache state of the playlist items in the background.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio289632 activity;

		/**
		 * Checks the cache status of each item in the playlist.
		 * @param params
		 * @return true if the list needs redrawing
		 */
		protected final Object doInBackground(Object[] params)
		{
			boolean updateNeeded = false;
			if (activity.audioPlaylist != null && activity.cacheService != null) {
				// With caching disallowed, fileExists stays false, so every item marked downloaded
				// is marked not downloaded.
				boolean useCachedFile = NetworkState.isCacheAllowed();
				// Allows queued downloads to be restarted below.
				boolean queueCleanupOK = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// There is an audio service
					boolean sameAudioPlaylist = activity.audioPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (sameAudioPlaylist) currentTrack = activity.audioService.getCurrentItem();
					else currentTrack = AudioItem.empty();
					int count = activity.audioPlaylist.size();
					// The loop checks isCancelled on each pass so onStop's cancel ends it early.
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.audioPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri)) {
								// In the cache data structure
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record that says downloaded but has no file on disk is
								// corrected, and the list will be redrawn.
								if (cacheItem.downloaded == true) {
									boolean fileExists = false;
									if (useCachedFile) {
										fileExists = activity.cachedFileExists(uri);
									}
									if (fileExists == false) {
										// Mark the item as no longer cached.
										activity.cacheService.setDownloaded(uri, false);
										updateNeeded = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are sent to download again when downloads are
								// allowed, except live streams and items that cannot be
								// downloaded.
								if (queueCleanupOK && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (sameAudioPlaylist == false) {
										// A different playlist is probably playing
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updateNeeded = true;
									} else {
										if (isCurrentTrack == false) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											updateNeeded = true;
										}
									}
								}
							}
							// The current track then gets its live mark: STREAMING or PLAYING
							// while playing, PAUSED while paused. Nothing is written for it when
							// the service is stopped.
							if (sameAudioPlaylist == true) {
								if (isCurrentTrack == true) {
									// Playing this track. Mark it as streaming, playing or paused.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											updateNeeded = true;
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											updateNeeded = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										updateNeeded = true;
									}
								}
							}
						}
					}
				} else {
					// No audio service, so only check the cached files.
					int count = activity.audioPlaylist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.audioPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								// In the data structure
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded == true) {
									// Claims to be cached but may be corrupted
									boolean fileExists = false;
									if (useCachedFile) {
										fileExists = activity.cachedFileExists(uri);
									}
									if (fileExists == false) {
										activity.cacheService.setDownloaded(uri, false);
										updateNeeded = true;
									}
								}
								// May be queued, playing, etc. Don't care.
							}
						}
					}
				}
			} // else No cached data

			// The raw AsyncTask type forces the Boolean to be returned as an Object; onPostExecute
			// casts it back.
			return new Boolean(updateNeeded);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task skips the redraw even when records changed.
			Boolean updateNeeded = (Boolean)result;
			if (isCancelled() == false) {
				if (updateNeeded.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} // else Nothing to update
			}
		}
	}

	/**
	 * Builds the share text for an item. For example, title "Song" with only artist "Band" becomes
	 * "Song (Band)", followed by a space and the URI for a remote item. An item without a title
	 * uses its URI. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Only the details that are present are listed, in the order album, artist, year,
				// separated by commas.
				if (haveAlbum || haveArtist || haveYear) {
					text = text + " (";
					if (haveAlbum) {
						text = text + album;
						if (haveArtist) text = text + ", " + artist;
						if (haveYear) text = text + ", " + year;
					} else if (haveArtist) {
						text = text + artist;
						if (haveYear) text = text + ", " + year;
					} else if (haveYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.isRemote() == true) {
					if (text.length() > 0) text = text + " ";
					text = text + item.uri;
				}
			} else {
				text = item.uri;
				if (text == null || text.length() <= 0) text = "";
			}
		} else text = "";
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then sets the sound straight away when storage write permission is
	 * held; otherwise it asks for permission, and onRequestPermissionsResult finishes the job
	 * using pendingIndex.
	 */
	private void requestSetAs(int ringtoneType, int index)
	{
		pendingType = ringtoneType;
		pendingIndex = index;
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted. Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener() {
										 public final void onClick(DialogInterface dialog, int which)
										 {
											 switch (which) {
											 case DialogInterface.BUTTON_POSITIVE:
												 // The ringtone type doubles as the permission
												 // request code, so onRequestPermissionsResult knows
												 // which sound type to set.
												 ActivityCompat.requestPermissions(Audio289632.this,
																				   new String[] {
																					   android.Manifest.permission.WRITE_EXTERNAL_STORAGE
																				   },
																				   pendingType);
												 break;

											 default:
												 pendingType = -1;
												 pendingIndex = -1;
												 break;
											 }
										 }
									 }, new DialogInterface.OnCancelListener() {
										 public final void onCancel(DialogInterface dialog)
										 {
											 pendingType = -1;
											 pendingIndex = -1;
										 }
									 });
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, ringtoneType);
			}
		} else {
			// Permission is granted.
			switch (ringtoneType) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio289632_PlaylistManager.class);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289632_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called with a fetch result. It clears the task fields and posts to the handler, so the
	 * progress dialog 3 is removed and dialog 2 opened there, with fresh text fields that
	 * onPrepareDialog reads.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run()
				{
					removeDialog(3);
					// Stream metadata adds the current song title below the item title, separated
					// by a blank line, and fills the stream status text.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
							(metadata.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) +
							crlf +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
							getString(R.string.metadata_bitrate, metadata.bitrate);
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
					// A newly opened info dialog starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint, keeping the drawable already set; the other modes reset the
	 * drawable and dim it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, updates the icon, persists
	 * the mode and shows the optional toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) audioPlaylist.shuffle();
		}

		Playlist playlist2;
		if (audioService != null) playlist2 = audioService.getPlaylist();
		else playlist2 = null;
		if (playlist2 != null) {
			playlist2.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the local list after
			// the local shuffle above; with no local list it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle;
				if (audioPlaylist != null) {
					shuffle = playlist2.hasSameOrder(audioPlaylist) == false;
				} else shuffle = true;
				if (shuffle) playlist2.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Saved under PLAYLIST_MODE, the key getShuffleMode reads first; commit writes
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) showToast(text);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable and tints it active; OFF and unknown modes dim
	 * the plain repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * The service gets the mode through its setter and the local list through its field, and the
	 * choice is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (audioPlaylist != null) {
			audioPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) showToast(text);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * or outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(String description,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(description).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The pause button shows only when the service is playing and its list is this one. For
	 * example, a playing service with another screen's list shows play here.
	 */
	private void updatePlayControls(boolean playing)
	{
		boolean playThis = playing;
		playThis = playThis && isPlaylistActive();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playThis == true) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playThis == true) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when there is no cache service or the URI is null or empty; otherwise checks the file
	 * at the path the cache service gives.
	 */
	private boolean cachedFileExists(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True only for a non-null value different from the last failed one; null gives false. For
	 * example, after a fetch of URI X fails, X gives false and any other URI gives true.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml = false;
		if (html != null) {
			if (html.equals(lastBadHtml) == false) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Sends the user to the system screen that grants this package permission to write settings;
	 * onActivityResult with request code 50 then retries the pending request.
	 */
	private void requestWriteSettings(int ringtoneType, int index)
	{
		pendingType = ringtoneType;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {
								 public final void onClick(DialogInterface dialog, int which)
								 {
									 switch (which) {
									 case DialogInterface.BUTTON_POSITIVE:
										 Intent intent =
											 new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										 intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
										 startActivityForResult(intent, 50);
										 break;

									 default:
										 pendingType = -1;
										 pendingIndex = -1;
										 break;
									 }
								 }
							 }, new DialogInterface.OnCancelListener() {
								 public final void onCancel(DialogInterface dialog)
								 {
									 pendingType = -1;
									 pendingIndex = -1;
								 }
							 });
	}

	/**
	 * Gives the service this playlist, keeping the service's current track selected when the lists
	 * hold the same tracks. If the service holds a different list, nothing changes.
	 */
	private void syncPlaylist(Playlist source)
	{
		if (audioService != null && source != null) {
			Playlist target = audioService.getPlaylist();
			if (target != null) {
				Playlist.reset();
				// When the service already holds this very instance, the index work is skipped and
				// only the playback state is copied.
				if (target.equals(audioPlaylist) == false) {
					if (target.matches(source)) {
						int selectedIndex = target.getCurrentIndex();
						boolean indicesMatch = true;
						// The service's index is kept only if it is set and points at the item the
						// service reports as current; otherwise the current item is looked up in
						// the source, first as an object and then by URI.
						if (selectedIndex == -1) indicesMatch = false;
						else {
							AudioItem selectedItem = target.getItem(selectedIndex);
							if (AudioItem.areSame(selectedItem, audioService.getCurrentItem()) == false) indicesMatch = false;
						}

						if (indicesMatch == false) {
							AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								selectedIndex = source.indexOf(current);
								if (selectedIndex == -1) {
									selectedIndex = source.indexOfUri(current.uri);
								}
							} else selectedIndex = -1;
						}

						// An index that is still -1 or out of range leaves the source's current
						// index as it was.
						if (source.isValidIndex(selectedIndex)) source.setCurrentIndex(selectedIndex);
					} else {
						return;
					}
				}
				// The service's state is copied onto the list that is about to replace its own.
				source.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service had no list, or a matching or identical one.
			audioService.setPlaylist(source);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace its text instead of queueing separate toasts;
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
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
	 * A color of -1 means take the text color of the toolbar theme; any other value is used as is.
	 * dimColor is then derived from iconColor, or equals it when no toolbar theme resolves.
	 */
	private void applyTheme(int color)
	{
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else iconColor = color;

		dimColor = iconColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}

		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(iconColor);

		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start dimmed here; updateShuffleIcon and updateRepeatIcon brighten them
		// for active modes.
		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(iconColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has telephony. Each
	 * failure shows its own long toast; success hands the item and the playlist folder to
	 * SetRingtoneService.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (audioPlaylist != null) {
				AudioItem item = null;
				if (audioPlaylist.isValidIndex(index)) item = audioPlaylist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream() == true) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds go ahead on devices without telephony;
						// only the ringtone type needs it.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(s);
	}

	/**
	 * Selects the track, hands the playlist to the service and sends a play intent with the index.
	 * Nothing happens without a playlist adapter item or a connected service.
	 */
	private void playTrack(int index)
	{
		if (audioPlaylist != null) audioPlaylist.setCurrentIndex(index);
		PlaylistAdapter adapter =
			(PlaylistAdapter)(recyclerView.getAdapter());
		AudioItem currentItem = null;
		if (adapter != null) currentItem = (AudioItem)adapter.getItem(index);
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(audioPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
										   this, audioService.getClass());
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the cached view makes the next syncPlayer rewrite the title, because
				// syncPlayer only sets it when trackTitleView is null.
				trackTitleView = null;
				// If the connection is not up yet, the service is bound too, and
				// onServiceConnected runs syncPlayer.
				if (serviceBound == false) {
					serviceStartRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlayer();
				}

			}
		}
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(s);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type)
	{
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated even when the view cannot be found, so later comparisons still see
		// the latest text.
		statusText = s;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(s);
	}

	/**
	 * Stores a placeholder list built from the playlist path as the manager's current list, then
	 * asks the manager to expand the track resources and save the result. PLAYLIST_EXPANDED or an
	 * ERROR broadcast ends the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio289632_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289632/playlist_772900_703316_289632";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist list = expander.build();

		Audio289632_PlaylistManager.setCurrentPlaylist(list);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289632_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289632_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289632_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289632_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289632_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only repoints it to audioPlaylist, then
	 * scrolls to the row that savePosition stored.
	 */
	private void refreshList()
	{
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
															this,
															this,
															audioPlaylist,
															R.layout.audio_list_row_audio289632));
			} else {
				PlaylistAdapter adapter =
					(PlaylistAdapter)(recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(audioPlaylist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// pendingScroll starts track 0 only if the service is stopped, or paused on another
			// list; it stays set when the playlist or service is missing.
			if (pendingScroll) {
				if (audioPlaylist != null && audioService != null) {
					boolean sameList = audioPlaylist.matches(audioService.getPlaylist());
					if (audioService.isStopped() == true) {
						playTrack(0);
					} else {
						if (audioService.isPaused() == true && sameList == false) {
							playTrack(0);
						}
					}
					pendingScroll = false;
				}
			}

		}
	}

	/**
	 * Preferences win, with OFF as the default, so the fallbacks below run only when no
	 * preferences object is returned. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (preferences != null) mode = Playlist.RepeatMode.valueOf(
			preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (audioPlaylist != null) {
				mode = audioPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
		if (preferences != null) mode = Playlist.ShuffleMode.valueOf(
			preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (audioPlaylist != null) {
				mode = audioPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the playlist's playback
	 * state and current index, in this activity's own preferences.
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (audioPlaylist != null) {
						editor.putString("playerState", audioPlaylist.playbackState.name());
						editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the local list exist and the service's list matches the
	 * local one.
	 */
	private boolean isPlaylistActive()
	{
		boolean active = false;
		if (audioService != null && audioPlaylist != null) {
			active = audioPlaylist.matches(audioService.getPlaylist());
		}
		return active;
	}

	/**
	 * Before API 23 the permission comes with the install, so true is returned without asking.
	 */
	private boolean canWriteSettings()
	{
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= 23) {
			permissionGranted = Settings.System.canWrite(this);
		}
		return permissionGranted;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// counts as without it.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item shows its progress view; without the item yet, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Always looks the seek bar up again, then enables it only for the active list. It loads
	 * duration and position, schedules the progress updater when playing, attaches the seek
	 * listener and sets the buttons.
	 */
	private void syncPlayer()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (this.trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					// A position or duration of -1 shows as "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) setTotalTime(TimeFormatter.format(duration));
					else setTotalTime("0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar sb, int progress,
														boolean fromUser)
					{
						// Only user drags move playback, and only when this list is in the
						// service; the label follows the drag in any case.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar sb)
					{
					}

					public final void onStopTrackingTouch(SeekBar sb)
					{
					}
				});

				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the list through its static setter, so it must be set before the SAVE
	 * intent starts the service.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio289632_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289632_playlist.json");
		Audio289632_PlaylistManager.setCurrentPlaylist(audioPlaylist);
		startService(intent);
	}

	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again after 1000 ms for as long
	 * as the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			final String ANALYTICS_EVENT = getEventName();
			final String ANALYTICS_NAME = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The set-as entries appear only when allowed, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (audioPlaylist != null && audioPlaylist.isValidIndex(position) == true) {
			AudioItem item = audioPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio289632_activity_title);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		// Shares the static helper with every instance of this activity.
		return activityHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If
		// permission was granted the pending request goes on to the storage check; otherwise it is
		// dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestSetAs(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			// Play sends the local list's current index, or 0 without a list, and plays through
			// the service even when it held another list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(audioPlaylist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
											   this, audioService.getClass());
					int trackIndex = 0;
					if (audioPlaylist != null) {
						trackIndex = audioPlaylist.getCurrentIndex();
					}
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);

					final String ANALYTICS_EVENT = getEventName();
					final String ANALYTICS_NAME = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
											   this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
											   this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (audioPlaylist != null) {
						audioPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (audioPlaylist != null) {
						audioPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		// The item id is the row position; a position of NO_POSITION goes straight to the
		// superclass.
		if (index != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Write-settings permission is checked first; requestSetAs then checks storage
					// permission.
					if (canWriteSettings()) {
						requestSetAs(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				handled = true;
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAs(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				handled = true;
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAs(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				handled = true;
				break;

			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (audioPlaylist != null) {
						AudioItem audioItem = audioPlaylist.getItem(index);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// Falls back to naming the app when the track text is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
								 				 AppNameHelper.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) startActivity(intent);
				}
				handled = true;
				break;

			// showDialog(3) opens the progress dialog, and its onPrepareDialog starts the fetch
			// for trackInfoItem.
			case 6:
				if (audioPlaylist != null) {
					AudioItem item2 = audioPlaylist.getItem(index);
					if (item2 != null) {
						trackInfoItem = item2;
						showDialog(3);
					}
				}
				handled = true;
				break;

			case 14:
				playTrack(index);
				final String ANALYTICS_EVENT = getEventName();
				final String ANALYTICS_NAME = getActivityTitleForAnalytics();
				handled = true;
				break;

			case 15:
				playTrack(index);
				final String ANALYTICS_EVENT2 = getEventName();
				final String ANALYTICS_NAME2 = getActivityTitleForAnalytics();
				handled = true;
				break;

			// Group 11 downloads and plays when done and group 12 only downloads. Both go directly
			// to the bound cache service, or through a DOWNLOAD intent when it is not bound, and
			// skip live streams and items that cannot be downloaded.
			case 11:
				if (audioPlaylist != null) {
					AudioItem audioItem = audioPlaylist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() == true) {
							if (audioItem.type.isLiveStream() == false) { // Do not try to download live stream.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);
									intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
									startService(intent);
								}
								final String ANALYTICS_EVENT3 = getEventName();
								final String ANALYTICS_NAME3 = getActivityTitleForAnalytics();
							}
						}
					}
				}
				handled = true;
				break;

			case 12:
				if (audioPlaylist != null) {
					AudioItem audioItem = audioPlaylist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() == true) {
							if (audioItem.type.isLiveStream() == false) { // Do not try to download live stream.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);
									intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;

			// Cancelling needs the bound cache service; with no service nothing happens.
			case 13:
				if (audioPlaylist != null && cacheService != null) {
					AudioItem audioItem = audioPlaylist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;

			// Pause and stop act only on the service's current track when the service holds this
			// list; the index must be the current one.
			case 16:
				if (audioService != null && audioPlaylist != null
					&& audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
											   this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case 17:
				if (audioService != null && audioPlaylist != null
					&& audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
											   this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case 18:
				if (audioService != null && audioPlaylist != null) {
					boolean changed;
					if (audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(index)) {
						// The track is the current one: rewind it before resetting its cached position.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(audioPlaylist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(audioPlaylist.getUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Deletes the cached copy directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (audioPlaylist != null) {
					AudioItem audioItem = audioPlaylist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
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

	public void onCreate(Bundle savedState)
	{
		// Runs before any view lookup; the base class presumably sets the layout, so
		// setContentView below supplies audio_main.
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio289632_activity_title);

		// The controls are inflated from the stub, and the stub is hidden if inflation yields
		// nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view must exist in the layout; it is used without a null check.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) appNameResId = AppNameHelper.getAppNameResId(this);

		// A parcelled info item means a fetch was in progress before recreation.
		boolean resetState = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) resetState = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		pendingScroll = false;
		// If the manager is not already busy, an expandable list is loaded from its saved copy and
		// otherwise built directly from the resource arrays. If it is busy, its broadcast will
		// deliver the list later.
		if (Audio289632_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
										R.array.Audio289632_track_types,
										R.array.Audio289632_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The value is a maximum age in milliseconds: 86,400,000 ms is one day. A pending
				// or visible info dialog forces 0 so the list is loaded fresh.
				long cacheHours = 86400000L;
				if (showingTrackInfo == true || resetState == true) {
					cacheHours = 0;
				}
				loadPlaylist(cacheHours);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.path = "Audio289632/playlist_772900_703316_289632";
				expander = expander.withResources(this, R.array.Audio289632_track_files,
									  R.array.Audio289632_track_titles,
									  R.array.Audio289632_track_descriptions,
									  R.array.Audio289632_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				audioPlaylist = expander.build();
				// Set up single items immediately without wait for onStart().
				refreshList();
			}
		} else {
			// A fresh start while the manager is loading still works out whether the refresh
			// action is needed; a restore keeps the saved flags.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
											R.array.Audio289632_track_types,
											R.array.Audio289632_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio289632_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		applyTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
	 * fetched; other ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder b;
		switch (id) {
		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			b = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

			dialog = b.create();

			break;

		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog cancels the fetch and forgets its item, so no
					// info dialog follows.
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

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

		// The refresh item stays only when needed; a refresh animation requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink, cancels any info fetch and drops the service reference, so callbacks that
	 * arrive later find no audioService.
	 */
	protected void onDestroy()
	{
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

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean changed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			changed = true;
			break;

		// Refreshing stores the list position first and then re-expands the playlist from its
		// resources.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			final String ANALYTICS_EVENT2 = getEventName();
			final String ANALYTICS_NAME2 = getActivityTitleForAnalytics();
			changed = true;
			break;

		case R.id.repeat_mode_all:
			if (audioPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				changed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (audioPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				changed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (audioPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				changed = true;
			}
			break;

		// Shares "listening to" the service's now-playing text plus the URI of a remote item, or
		// the local current track's description; when both are empty, it names the app.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(
					getString(R.string.no_track)) == false) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote() == true) {
					if (text.length() > 0) text = text + " ";
					text = text + currentItem.uri;
				}
			} else {
				if (audioPlaylist != null && audioPlaylist.getCurrentIndex() != -1) {
					text = describeTrack(audioPlaylist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
								 AppNameHelper.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			changed = true;
			break;

		case R.id.shuffle_mode_off:
			// Menu shuffle changes pass no toast text, so they change the mode silently.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
											   this, audioService.getClass());
				startService(stopIntent);
			}
			changed = true;
			break;
		}

		// Items this method did not handle are passed to the superclass.
		return changed || super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are saved each time the screen leaves the
		// foreground.
		savePosition();

		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each optional row (artist, album, year, stream status, description) shows its
			// heading, divider and text only when the text is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && infoView != null) {
				TextView textView = (TextView)infoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				textView = (TextView)infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = (TextView)infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = (TextView)infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView)infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the view is laid out.
						final ScrollView scrollView =
							(ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// ScrollView has its content height.
							scrollView.post(new Runnable() {
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Chooses a fetcher by item kind: stream metadata for live streams, tags read from a
			// file descriptor for assets, and a file task for other items. Each result goes
			// through showTrackInfo.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				if (item.type.isLiveStream() == true) {
					// A stream whose last fetch failed shows the dialog at once with empty
					// metadata instead of fetching again.
					if (isNewHtml(item.uri)) {
						MetadataTask metadataTask = new MetadataTask(
							new MetadataTask.DownloadListener() {
								public final void onError(String html, int code)
								{
									// Only error codes -1 and -3 mark the URI as failed; other
									// errors let the next attempt fetch again.
									if (code == -1 || code == -3) lastBadHtml = html;
								}

								public final void onMetadataLoaded(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata, null);
								}
							});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty(), null);
					}
				} else {
					TrackInfoCallback listener =
						new TrackInfoCallback() {
							public final void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, TrackMetadata.empty(), info);
							}
						};

					if (item.isAsset() == true) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							String path = audioPlaylist != null ? audioPlaylist.folder : null;
							// Asset names are relative to the playlist folder: folder "music" and
							// URI "a.mp3" open "music/a.mp3".
							if (path != null && !"".equals(path)) assetName = path + "/" + assetName;
							AssetFileDescriptor fd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run()
									{
										showTrackInfo(item, TrackMetadata.empty(), null);
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else { // Not getting track info
				// Without an item there is nothing to fetch, so the progress dialog is removed on
				// the next handler turn.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
		// repeat mode checks "off".
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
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

				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode) {
		// Request codes 1, 2 and 3 come from requestSetAs, and an empty result array means the
		// request was cancelled.
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
											 grantResults);
			break;
		}

		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	protected void onRestart()
	{
		super.onRestart();
		// After the app returns, an expanded list is expanded again and a saved list reloaded if
		// no older than one day; other statuses do nothing.
		if (playlistExpandable) { // Reload or re-expand the playlist depending on its saved status.
			AdHelper.refresh();

			PlaylistStatus status = Audio289632_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// Every info-dialog field is written, even when the dialog is closed, so onCreate can
		// restore them.
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	/**
	 * Establish connection with the audio service.
	 */
	protected void onStart()
	{
		super.onStart();

		// The preferred play mode is read again each time the screen starts.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when no connection is up or in flight; onServiceConnected finishes the setup.
		if (serviceBound == false && serviceStartRequested == false) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
									   null, // Uri
									   this, // Context
									   AudioService.class);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field so the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289632.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever service is already connected.
		syncPlayer();
	}

	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving.
		if (playlistExpandable && (Audio289632_PlaylistManager.isSaving(this) == false)) {
			savePlaylistState();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds when connected or when a bind is still pending, then clears both flags so
		// onStart binds again.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		// Cached views are dropped so that the next setTrackTitle and syncPlayer look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		// The refresh animation stops with the screen, and startProgressWhenReady is cleared with
		// it.
		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int swatch, int color)
	{
		// A swatch of -1 keeps the current controls background, but the icon colors are still
		// reapplied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout fragment = (LinearLayout)findViewById(R.id.music_controls);
			if (fragment != null) {
				fragment.setBackgroundColor(swatchColor);
			}
		}
		applyTheme(color);
	}

	protected void onUserLeaveHint()
	{
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
}
