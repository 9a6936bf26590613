/*
 * Drives an audio playlist screen. In onStart it binds to the player and cache services and
 * registers three broadcast receivers, and in onStop it undoes all of that. The receivers keep the
 * seek bar, time labels, title and play/pause buttons in step with the player's state, position
 * and text. The playlist is built straight from resource arrays or, when expandable, loaded and
 * expanded through Audio289697_PlaylistManager, which hands results back through its static
 * loaded-playlist slot and a broadcast. Shuffle and repeat modes persist in a shared preferences
 * file and are pushed into both the local playlist and the service's playlist.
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

import com.cymelia.gsdcysdvcytccft.CacheItem.CacheState;
import com.cymelia.gsdcysdvcytccft.Playlist.AdvanceReason;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistExpander;
import com.cymelia.gsdcysdvcytccft.Playlist.PlaylistSource;
import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio289697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Taken from the toolbar swatch's title color in onToolbarSwatchReady and applied as the music
	 * controls' background.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppNameHelper, and the share actions use
	 * it for their fallback text when no track text is available.
	 */
	int appNameResId = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and the receiver compares it with the no_track string to decide whether a
	 * stop should blank the title.
	 */
	private String statusText;
	
	/**
	 * Reacts to the player's broadcasts, but only while the playlist shown here matches the
	 * service's playlist, so playback started from another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive())
				return;
			if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on an unknown name and on a missing (null) extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A new track is loading, so the title comes from the service, the pause button
				// shows, blinking stops and the position resets to zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPause(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// seekBar is nulled in onStop, so it is looked up again here before being
					// reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPause(false);
					stopBlink();
					// Clears a stale track name on stop but leaves the no_track message in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					// updatePlayback reloads duration and position and restarts the one-second
					// progress polling; the time label is forced visible because a paused blink
					// may have left it hidden.
					updatePlayback();
					updatePlayPause(true);
					if (blinkTimer != null)
						blinkTimer.stop();
					if (currentTimeView != null)
						currentTimeView.setVisibility(View.VISIBLE);
					break;
				case Paused:
					// While paused the blink timer flashes the current-time label until a Playing
					// or Preparing state stops it.
					updatePlayPause(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each one's per-track play state
				// matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar's maximum, which
					// updatePlayback takes from getDuration; a missing extra reads as 0.
					int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. When the player is stopped, any other text
				// is blanked unless the title already reads no_track, which matches the Stopped
				// branch above.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title; a broadcast without a message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart only when null and unregistered and nulled in onStop, so each
	 * start/stop pair registers it exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Follows the same onStart/onStop register-and-null lifecycle as audioReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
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
	 * Follows the same onStart/onStop lifecycle; it receives the playlist manager's load, expand,
	 * save and error results.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matches;
				// Computed against the old playlist before it is replaced. It is true when the
				// service has no playlist or its playlist matches the local one, meaning the
				// service was following this screen, and false when there is no service.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					matches = false;
				else
					matches = true;
				// The stored preference modes override whatever modes were saved inside the loaded
				// playlist.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// The manager passes the playlist back through its static slot rather than inside
				// the broadcast intent; null leaves the current playlist untouched.
				Playlist loadedPlaylist = Audio289697_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saves again right away so the file on disk carries the preference modes just
					// applied.
					savePlaylist();
					// Only a service that was following this screen is switched to the new
					// playlist, restarting from startIndex 0.
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayback();
					// If playback is paused on this playlist, blinking resumes, because replacing
					// the playlist does not re-send the Paused state.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be used, it is rebuilt from the track resources;
				// expandPlaylist also starts the refresh indicator.
				expandPlaylist();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding; the refresh
				// indicator stops even when no playlist came back.
				boolean matches;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					matches = false;
				else
					matches = true;
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio289697_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefresh();
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// matters here: it stops the refresh indicator that expandPlaylist started.
				String playlistStatus = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is on screen. It is saved across recreation, and
	 * while it is set onCreate loads the playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState, reapplied after layout in
	 * onPrepareDialog, and reset to 0 whenever a new info dialog opens.
	 */
	int trackInfoScrollY;
	/**
	 * The track info fields are filled by showTrackInfo, saved and restored with the instance
	 * state, and read by onPrepareDialog; a null or empty field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Remember a sound request that is waiting on a permission: the request code (1 ringtone, 2
	 * notification, 3 alarm) and, in pendingType, the playlist index of the chosen track. -1 means
	 * nothing is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingType = -1;
	
	/**
	 * One Toast is reused so that fast repeated mode taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Overwritten by applyColors; activeColor tints enabled controls and inactiveColor tints the
	 * shuffle and repeat indicators when off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called so onStart cannot bind twice. Only onStop clears it, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBindPending = false;
	private boolean cacheBound;
	
	/**
	 * Feature switches that gate both the context-menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Shared by every instance; it answers isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
	 * Parcelable so a recreated activity keeps it, and a non-null value after restore makes
	 * onCreate load the playlist with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen by isNewHtml. A live stream whose uri equals
	 * this value skips the metadata fetch and shows empty metadata.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources need expansion through the playlist manager. It controls
	 * whether onStop saves, whether onRestart reloads, and whether onCreate loads instead of
	 * building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as both the playlist and the service are ready,
	 * in updateList or onServiceConnected, and then cleared.
	 */
	private boolean refreshPending;
	/**
	 * Set while a configuration-change retain is in progress and cleared in onPause.
	 */
	private boolean retainingInstance;
	private static boolean firstRun = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh action item doubles as the progress indicator. startProgressWhenReady records a
	 * startRefresh call made before the menu existed, and needRefreshAction decides whether the
	 * item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	private Playlist playlist;
	
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps the service. Refreshing the controls first lets a paused state start
			// the blinking right away.
			audioService = (AudioService) ((ServiceBinder) (binder)).serviceRef.get();
			serviceBound = true;
			updatePlayback();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			// An empty service takes this playlist without autoplay. A matching service playlist
			// replaces the local one, so the screen and the service share one object and one
			// current index. A service playing some other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}
				// A refresh that finished before the service connected starts the first track now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators always reflect the stored preferences, not the service's own modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) (binder)).serviceRef.get();
			cacheBound = true;
			// Tells the cache service which cache file this screen's entries belong to.
			cacheService.setCurrentCacheFile("Audio289697_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	
	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the player's state. It returns whether any record changed so that onPostExecute can redraw
	 * the list. The activity field must be assigned before execute, because doInBackground
	 * dereferences it.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio289697 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean playlistChanged = false;
			
			// Nothing is checked until both a playlist and a bound cache service exist.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = NetworkState.isCacheAllowed();
				boolean queueEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When another playlist is playing, AudioItem.empty() becomes the comparison
					// target, so no row counts as the current item.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (samePlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so onStop's cancel(true) ends the
					// pass early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String url = item.uri;
						boolean sameItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(url)) {
							CacheItem cachedItem = activity.cacheService.getItem(url);
							
							// validate item states
							
							if (cachedItem.downloaded) {
								// The downloaded flag is cleared when caching is not allowed or
								// the file is gone; with caching disallowed, every downloaded
								// record is reset even if its file still exists.
								boolean cachedFileExists = cacheEnabled && isCachedFile(activity, url);
								if (!cachedFileExists) {
									activity.cacheService.setDownloaded(url, false);
									playlistChanged = true;
								}
							}
							
							CacheState cacheState = cachedItem.state;
							// Queued items resume downloading when downloads are allowed, except
							// live streams and items that report they are not downloadable.
							if (queueEnabled && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri, false, false);
							} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on a track that is not the
								// service's current item in this playlist is reset to STOPPED.
								if (!samePlaylist || !sameItem) {
									activity.cacheService.setStatus(url, CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}
						
						// update player state
						
						if (samePlaylist && sameItem) {
							// The current item's record is rewritten from the live player state on
							// every pass, so while playing or paused the pass always reports a
							// change and the list redraws.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheState.STREAMING);
									playlistChanged = true;
								} else {
									activity.cacheService.setStatus(url, CacheState.PLAYING);
									playlistChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				} else {
					// With no player bound, only the downloaded flags are validated; play states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String url = item.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem cachedItem = activity.cacheService.getItem(url);
							
							// validate item states
							
							if (cachedItem.downloaded) {
								boolean cachedFileExists = cacheEnabled && isCachedFile(activity, url);
								if (!cachedFileExists) {
									activity.cacheService.setDownloaded(url, false);
									playlistChanged = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService playlistCacheService = activity.cacheService;
				}
			}
			// Boxed because the raw AsyncTask passes its result as an Object to onPostExecute.
			return new Boolean(playlistChanged);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean anyChanged = (Boolean) result;
			// A cancelled task never touches the list, even if it finished with changes.
			if (!isCancelled() && anyChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheStateTask cacheStateTask;
	
	private AudioCacheLoader cacheLoader;
	
	/**
	 * Views are looked up lazily and cached; onStop and playTrack null trackTitleView and seekBar
	 * so the next update finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Flipped on every blink tick, so the label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time label's visibility; stopBlink halts the timer and leaves
	 * the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is available.
	 */
	private int rotation = -1;
	
	/**
	 * Builds share text as the title plus any artist, album and year in parentheses, then the uri
	 * for remote items. Title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and
	 * a remote item adds a space and its uri. A track without a title falls back to its uri or "".
	 * The result is always wrapped in the listening_to format string.
	 */
	private String buildTitle(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the present fields are joined with ", "; with only a year it reads
				// "(year)".
				if (hasArtist || hasAlbum || hasYear) {
					String meta = " (";
					if (hasArtist) {
						meta += artist;
						if (hasAlbum)
							meta += ", " + album;
						if (hasYear)
							meta += ", " + year;
					} else if (hasAlbum) {
						meta += album;
						if (hasYear)
							meta += ", " + year;
					} else if (hasYear) {
						meta += year;
					}
					meta += ")";
					title += meta;
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					title = item.uri;
				else
					title = "";
			}
		}
		return getString(R.string.listening_to, title);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop go to the service as intents, which do nothing until the service is
	 * bound. Prev and next drive the service only when this playlist is active; otherwise they
	 * just move the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Pressing play always hands this playlist to the service, taking over from
					// whatever it was playing, and starts at the local current index or 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null)
						index = playlist.getCurrentIndex();
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With no active playlist, prev only moves the highlighted row and redraws;
				// nothing plays.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the stored preference rather than the playlist's field, so the
				// two cannot disagree about the next state.
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				// Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// new mode with a toast.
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
	 * Central test used across the class: true only when a service is bound, a local playlist
	 * exists, and it matches the service's playlist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Writing system settings needs no runtime grant before API 23 (M); from M on, the user must
	 * grant it on a settings screen.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.System.canWrite(this);
	}
	
	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
	 * without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * True only for a non-empty url whose cache path, from the bound cache service, exists on
	 * disk.
	 */
	private static boolean isCachedFile(Audio289697 activity, String url) {
		return activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Records the request and asks the user for consent. On OK it opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult uses to resume the
	 * request.
	 */
	private void requestWriteSettings(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		DialogInterface.OnClickListener yesOnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				pendingRequestCode = -1;
				pendingType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), yesOnClick, cancelListener);
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name = "";
		switch (type) {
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
	 * requestCode doubles as the runtime permission request code, and cases 1 to 3 map to
	 * ringtone, notification and alarm. type is the playlist index. If storage permission is
	 * already granted, the sound is set at once and the pending state is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the runtime request happens only after the user
			// confirms; cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener yesOnClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio289697.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestCode = -1;
						pendingType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), yesOnClick, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult with this same code, where
				// pendingType provides the track index.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingType = -1;
		}
	}
	
	/**
	 * index is the playlist position of the track. It refuses without mounted external storage,
	 * for live streams, and for ringtones on a device without telephony. Otherwise it starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(index))
				selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen re-checks the grant and retries the stored
		// request, which may now go on to ask for storage permission; without the grant the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingType != -1)
					setSoundWithPermission(pendingRequestCode, pendingType);
			} else {
				pendingRequestCode = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The menu item id carries the playlist index and the group id selects the action: 1 to 3 set
	 * sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels a download, 14 and 15
	 * play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			handled = true;
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Without write-settings access the request is first routed through the
					// settings screen and later resumed from onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemIndex);
					} else {
						requestWriteSettings(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemIndex);
					} else {
						requestWriteSettings(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemIndex);
					} else {
						requestWriteSettings(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = null;
						selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							String text = buildTitle(selectedItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = null;
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						// The item is stored before showDialog(3), because onPrepareDialog for the
						// progress dialog reads pendingItem to start the info lookup.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = null;
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the same request goes out as a DOWNLOAD intent with the
							// uri and AUTOPLAY true.
							cacheService.download(selectedItem.uri, false, true);
						} else {
							Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						analyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = null;
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						} else {
							Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = null;
					selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
				playTrack(itemIndex);
				analyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemIndex);
				analyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause applies only when this playlist is active and the chosen row is the
				// current track; pausing another row does nothing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					// For the current track the player seeks to 0 and the saved progress is
					// cleared; for any other track only the cache service's saved progress is
					// reset to 0.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						updateList = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							// Without a bound cache service the deletion is sent as a DELETE
							// intent instead.
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
			}
		} else
			handled = super.onContextItemSelected(menuItem);
		
		return handled;
	}
	
	/**
	 * Inflates and wires the controls, sets up the list, restores saved state, and then either
	 * starts a playlist load or builds the playlist directly. Order matters: state must be
	 * restored before the playlist setup reads showingTrackInfo and the track-info request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// inflate views
		
		boolean isTrackInfoRequested = false;
		
		setToolbarTitle(R.string.Audio289697_activity_title);
		
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			musicControlStub.setInflatedId(-1);
			View musicControlStubView = musicControlStub.inflate();
			if (musicControlStubView == null)
				musicControlStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);
		
		// restore prior state
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				isTrackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once instead of waiting for the next broadcast.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// setup playlists
		
		refreshPending = false;
		
		// If the manager is not already loading, an expandable playlist is requested from its
		// saved file, and any other playlist is built directly from the resource arrays.
		if (!Audio289697_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289697_track_types, R.array.Audio289697_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean oneDayMaxAge = true;
				if (showingTrackInfo ||
					isTrackInfoRequested)
					oneDayMaxAge = false;
				// One day is 86400 × 1000 = 86,400,000 ms. A max age of 0 is used while track info
				// is shown or requested.
				long maxAge = oneDayMaxAge ? (86400L * 1000L) : 0;
				loadPlaylist(maxAge);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio289697/playlist_772900_703316_289697";
				PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio289697_track_files, R.array.Audio289697_track_titles, R.array.Audio289697_track_descriptions, R.array.Audio289697_track_types);
				trackExpander.source = PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = loadShuffleMode();
				trackExpander.repeatMode = loadRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				updateList();
			}
		} else {
			// While the manager is already loading, a fresh start only recomputes the flags, and
			// the receiver delivers the playlist later; an expansion in progress also shows the
			// refresh indicator.
			if (savedInstanceState == null) {
				boolean hasTracks = Playlist.isExpandable(this, R.array.Audio289697_track_types, R.array.Audio289697_track_files);
				playlistExpandable = hasTracks;
				needRefreshAction = hasTracks;
			}
			if (Audio289697_PlaylistManager.isExpanding(this))
				startRefresh();
		}
		
		// others
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, contentAdLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// -1 means no swatch colors yet, so the colors come from the toolbar theme.
		applyColors(-1);
	}
	
	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads;
	 * onPrepareDialog fills the first and starts the lookup for the second.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3: // track info is loading
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog so
					// the next showDialog(3) builds it fresh; with no running task it is left in
					// place.
					if (trackInfoTask != null) {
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
	
	/**
	 * Share is always shown as an action. The refresh item is kept only when needRefreshAction is
	 * set, and a startRefresh that ran before the menu existed takes effect now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefresh();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Stops blinking, cancels any track info lookup and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This entry always just reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before the refresh so updateList can restore it when
			// the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			isHandled = true;
			break;
		case R.id.share:
			String message = "";
			// Prefers the service's now-playing text plus the uri of a remote current item, then
			// the local current item via buildTitle, and finally the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				message = buildTitle(currentItem);
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			isHandled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries leave isHandled false, so the base class also sees them after
			// the mode is set.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			isHandled = true;
			break;
		}
		if (!isHandled)
			isHandled = super.onOptionsItemSelected(item);
		return isHandled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and playback position on every pause so updateList can
		// restore them.
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * False for null and for the value last recorded in lastBadHtml, so a live stream whose
	 * metadata lookup failed is not fetched again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // track info
			// Each optional field shows its heading, divider line and text only when non-empty; an
			// empty title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final View scrollViewFinal = scrollView;
							// Posted so the stored scroll offset is applied after the dialog has
							// laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollViewFinal.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) { // track info is loading
			// Starts the lookup for pendingItem. Live streams fetch metadata from their uri unless
			// it is the known bad one, in which case the dialog shows empty metadata at once.
			// Assets are read from the APK, and other items are read from their uri as a file.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						AudioItem keepPendingItem = pendingItem;
						pendingItem = keepPendingItem;
						MetadataTask.DownloadListener callback = new Audio289697MetadataListener(this, pendingItem);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {pendingItem.uri});
					} else {
						showTrackInfoDialog(pendingItem, TrackMetadata.empty());
					}
				} else {
					AudioItem keepPendingItem = pendingItem;
					pendingItem = keepPendingItem;
					TrackInfoCallback listener = new Audio289697TrackInfoListener(this, pendingItem);
					boolean isAsset = pendingItem.isAsset();
					if (isAsset) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String trackFile = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder joined to the file name:
							// folder "music" and file "a.mp3" give "music/a.mp3"; with no folder
							// the file name is used alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and a
							// runnable posted to the handler shows the item's basic info instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio289697BasicInfoRunnable(this, keepPendingItem));
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {pendingItem.uri});
					}
				}
			} else {
				// Reaching the progress dialog without a pending item posts an error toast instead
				// of starting a lookup.
				if (handler != null)
					handler.post(new Audio289697InfoErrorToast(this));
			}
		}
	}
	
	/**
	 * Checks the shuffle and repeat submenu items that match the stored preferences; an unmatched
	 * repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = loadShuffleMode();
				MenuItem item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = loadRepeatMode();
				int resId = -1;
				switch (mode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For codes 1 to 3, a grant sets the sound using pendingType as the track index and a denial
	 * does nothing. In every case, including codes handled by the base class, the pending request
	 * is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status expands again, and a
		// SAVED status reloads the file if it is at most one day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio289697_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400L * 1000L);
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
		// Marks that a configuration change is retaining state; onPause clears it.
		retainingInstance = true;
		Object data = super.onRetainCustomNonConfigurationInstance();
		return data;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is showing; otherwise it is not
		// saved, and onCreate reads it back as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with the START action and a player type extra; bindPending prevents a second bind
		// while the first is still connecting.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, which matches the
		// unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, receiverFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, receiverFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Runs before the service connects to set the seek bar state from whatever is known;
		// onServiceConnected refreshes it again.
		updatePlayback();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio289697_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheStateTask != null) {
			// Cancels the cache reconciliation pass so it cannot run against unbound services.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding happens when connected or while a bind is still pending.
		// onServiceDisconnected clears serviceBound as well.
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next update looks them up again, which makes
		// updatePlayback re-read the title.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh indicator; a result that arrives later is not received, because
		// the receivers are now unregistered.
		stopRefresh();
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
		// A title color of -1 means no swatch color, which leaves the controls' background as it
		// was; the body color goes to applyColors, where -1 falls back to the theme.
		if (titleTextColor != -1) {
			toolbarColor = titleTextColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyColors(bodyTextColor);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio289697_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Answered by the shared ActivityHelper for the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// audio_main must contain the recycler, seek bar, time labels and control stub that this
		// class looks up by id.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Asks the playlist manager to load Audio289697_playlist.json with maxAge in milliseconds;
	 * PlaylistManagerReceiver handles the reply.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.LOAD", null, this, Audio289697_PlaylistManager.class);
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289697_playlist.json");
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	
	/**
	 * Builds a base playlist with the resource path and the current modes, sends the resource
	 * array ids, and asks the manager to expand them and save the result; the refresh indicator
	 * runs until the expanded or error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289697_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio289697/playlist_772900_703316_289697";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		// The base playlist goes into the manager's static slot before the service starts, so it
		// is in place when the EXPAND action runs.
		Audio289697_PlaylistManager.setLoadedPlaylist(expander.build());
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289697_track_files);
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289697_track_titles);
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289697_track_descriptions);
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289697_track_types);
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289697_playlist.json");
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefresh();
	}
	
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289697.PlaylistManager.action.SAVE", null, this, Audio289697_PlaylistManager.class);
		serviceIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289697_playlist.json");
		// The playlist to save travels through the manager's static slot; only the file name goes
		// in the intent.
		Audio289697_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}
	
	// Hands the newly loaded playlist to the service, keeping the current track selected when possible
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.reset();
				// When the service holds a different playlist that still matches the new one, the
				// new playlist's current index is re-pointed at the service's current item. If
				// that track moved from position 2 to 5 after a refresh, indexOf or indexOfUri
				// finds 5. A non-matching service playlist returns early, leaving the service
				// untouched.
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.matches(newPlaylist))
						return;
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The new playlist inherits the service's playback state so rows show the right
				// play or pause mark.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Stores the first fully visible row, with -1 (no such row, e.g. an empty list) saved as 0,
	 * together with the playback state name and current index, in this activity's private
	 * preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Creates the adapter the first time and otherwise swaps in the new playlist, then scrolls to
	 * the saved row. A pending refresh plays the first track only if the service is stopped, or
	 * paused on another playlist.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289697);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					int index = 0;
					playTrack(index);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Marks the index as current, then plays only if the adapter has an item there and a service
	 * is bound. Clearing trackTitleView makes updatePlayback re-read the title. If the connection
	 * is not yet bound, the play intent is also used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayback();
				}
			}
		}
	}
	
	/**
	 * The refresh item's action view doubles as the progress indicator; without the item, the
	 * request is remembered until onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}
	
	private void stopRefresh() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * The seek bar is enabled only while this playlist is active. Its maximum is the track
	 * duration, a position of -1 shows as 0:00, and while playing, progressRunnable polls every
	 * 1000 ms.
	 */
	private void updatePlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set here only after trackTitleView was dropped, in onStop or
					// playTrack, so broadcasts keep control of it the rest of the time.
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1)
						setTotalTime(TimeFormatter.format(trackDuration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the progress updates made by the code pass
						// fromUser false and do not feed back into the player.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Reschedules itself every 1000 ms while the service reports playing and stops once it does
	 * not; the next Playing broadcast restarts it through updatePlayback.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Stops the blinking and leaves the label visible.
	 */
	private void stopBlink() {
		// Does nothing until the time label has been looked up once by setCurrentTime.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view is missing, so the text survives into the
		// saved state.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Turning shuffle on shuffles the local playlist; the service's playlist is reshuffled only
	 * when hasSameOrder reports its order differs from the local one. The mode is stored under
	 * PLAYLIST_MODE and announced when a message is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shuffleRequired = true;
				if (playlist != null && audioPlaylist.hasSameOrder(playlist))
					shuffleRequired = false;
				if (shuffleRequired) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws if a stored name is not a
	 * ShuffleMode. The fallback chain to the playlist, the service, and then SEQUENTIAL runs only
	 * if no preferences object is returned.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * SHUFFLE gets the active tint; SEQUENTIAL and any other mode reset the icon and use the
	 * inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF, with the same throw on an unknown name and the same
	 * fallback chain as loadShuffleMode.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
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
	 * Pushes the mode to the service and the local playlist, updates the indicator, persists it
	 * under REPEAT_MODE, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and ends
	 * with the active tint from the last setColorFilter call.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Both buttons go to the same listener, whose non-positive branch clears the pending request;
	 * back or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesOnClick, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, yesOnClick)
		.setNegativeButton(android.R.string.cancel, yesOnClick)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Pause shows only when playback is running on this playlist; otherwise play shows, for
	 * example when another playlist is playing.
	 */
	private void updatePlayPause(boolean isPlaying) {
		boolean playlistActive = false;
		if (isPlaying && isPlaylistActive())
			playlistActive = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playlistActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playlistActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Adds entries only for a valid index, using the playlist index as the item id and the action
	 * as the group id that onContextItemSelected switches on. The ringtone entry also requires
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Can be called off the main thread; the UI work is posted to the handler created with the
	 * activity. The runnable closes the progress dialog, fills the fields, resets the scroll and
	 * shows dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
	}
	
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Empty metadata is detected by identity with TrackMetadata.empty(). A song title is
		// appended after a blank line, so station "Radio" with song "Tune" reads "Radio", an empty
		// line, then "Tune".
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = "";
			// A non-zero online value counts as online; each listener and bitrate figure goes on
			// its own line.
			trackInfoShoutcast += metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// Artist, album and year are always cleared, so their rows stay hidden in the info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 takes the toolbar theme's text color when the theme attribute resolves and otherwise
	 * keeps the previous activeColor. inactiveColor is derived from it through the toolbar theme.
	 * Play, pause, prev, next and the text get the active tint, and the shuffle and repeat
	 * indicators the inactive one.
	 */
	private void applyColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int toolbarThemeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeIndex != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex));
		} else
			activeColor = bodyTextColor;
		inactiveColor = activeColor;
		int index = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (index != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, index);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String analyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
}
