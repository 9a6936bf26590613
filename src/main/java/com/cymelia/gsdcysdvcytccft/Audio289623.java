/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and shows each
 * track's download state from a bound AudioCacheService. The playlist itself is loaded, saved or
 * expanded by the Audio289623_PlaylistManager service, which replies by broadcast. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so the pairing must
 * stay balanced. Shuffle and repeat modes are kept in shared preferences and pushed to both the
 * activity's playlist and the service. Context menu groups map to playback, download, share, track
 * info and ringtone actions; the ringtone actions pass through two permission steps, and
 * pendingRequestCode and pendingTrackIndex carry the request across those callbacks.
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

public class Audio289623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background pass that brings cache-service entries in line with file existence and live
	 * playback state for every playlist item. doInBackground returns a Boolean that tells
	 * onPostExecute whether the list adapter must be redrawn. The activity field must be set
	 * before execute, because doInBackground dereferences it without a check. onStop cancels the
	 * task.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, services and list view the task reads and updates; it is
		 * assigned from outside the task.
		 */
		Audio289623 activity;

		@Override
		// Returns true if notifyDataSetChanged should be called; otherwise,
		// false.
		protected final Object doInBackground(Object[] parms)
		{
			boolean notify;
			// With no playlist or no bound cache service there is nothing to reconcile, so the
			// else branch returns false and the list is not redrawn.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both storage flags are read once per run, so a storage change part way through
				// the loop only shows up on the next run.
				boolean storageReadable = NetworkState.isCacheAllowed();
				boolean storageWritable = NetworkState.isDownloadAllowed();
				if (activity.playbackService != null)
				{
					// When the service is playing some other playlist, each item is compared with
					// AudioItem.empty() rather than with the service's current item.
					boolean playingThisPlaylist = activity.playlist.matches(activity.playbackService.getPlaylist());
					AudioItem playingItem = playingThisPlaylist ? activity.playbackService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					notify = false;
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// scan early; the flag gathered up to that point is still returned.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached item whose file is gone is no longer cached.
								if (cacheItem.downloaded && !(storageReadable && activity.isCachedFileExisting(uri)))
								{
									// Example: an entry marked downloaded while storage is not
									// readable is marked not downloaded even if its file is still
									// on disk, because storageReadable is false.
									activity.cacheService.setDownloaded(uri, false);
									notify = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when storage is writable;
								// live streams and items that are not downloadable stay queued.
								if (storageWritable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || !isPlayingItem))
								{
									// An item still shown as playing or streaming that is not the
									// service's current item of this playlist is reset to STOPPED.
									// The block below then restores the right state for the item
									// that really is current.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}
							// Runs after the reset above for the same uri, so the current item
							// ends with PLAYING, STREAMING or PAUSED from the live service. notify
							// becomes true here on every run while this playlist is playing or
							// paused, even when the state did not change.
							if (playingThisPlaylist && isPlayingItem)
							{
								if (activity.playbackService.isPlaying())
								{
									if (activity.playbackService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										notify = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										notify = true;
									}
								}
								else if (activity.playbackService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the missing-file check runs; play states are
					// left as they are.
					int count = activity.playlist.size();
					notify = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded &&
									!(storageReadable && activity.isCachedFileExisting(uri)))
							{
								activity.cacheService.setDownloaded(uri, false);
								notify = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				notify = false;
			}
			return notify;
		}

		@Override
		protected final void onPostExecute(Object arg)
		{
			// doInBackground returns a Boolean in every branch, so this cast always matches.
			boolean notify = (Boolean) arg;
			// A cancelled task skips the redraw; the adapter is only touched when the list view
			// and its adapter exist.
			if (!isCancelled() && notify && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private static boolean enabled = true;

	/**
	 * Shared helper used by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears it.
	 * onCreate sets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * Refresh menu item whose action view is expanded as a progress sign. It is null until the
	 * options menu is built, and also when no refresh action is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to start the refresh animation that came before the menu existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the cache connection arrives and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	/**
	 * serviceBound is set only when the playback connection arrives, while serviceBindRequested is
	 * set as soon as binding starts. onStop unbinds if either is true, so a bind still in flight
	 * is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private boolean blinkVisible = false;

	/**
	 * Rotation captured in onCreate; -1 until a display is found.
	 */
	private int displayRotation = -1;
	private int toolbarColor;

	int appNameResId = -1;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// Pending ringtone request awaiting permission.
	private int pendingRequestCode = -1;
	/**
	 * Track index for the pending ringtone request; -1, together with pendingRequestCode of -1,
	 * means nothing is pending. Every permission path resets both.
	 */
	private int pendingTrackIndex = -1;

	private AudioService playbackService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours for the controls; applyThemeColors replaces both once a theme or accent
	 * colour is known.
	 */
	private int selectedColor = -536870913;
	private int defaultColor = -536870913;

	/**
	 * Last text given to the title view. It is kept even when the view is missing, is saved in
	 * instance state, and is compared with the no_track string before the title is cleared.
	 */
	private String statusText;

	/**
	 * Stores the text first, so it survives until a view exists. titleView is looked up lazily,
	 * and playTrack and onStop null it so the next call finds the current view again.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Example: title "T", artist "A", album "B", no year gives "T (A, B)", and a remote item then
	 * adds a space and its uri. An item with an empty title falls back to its bare uri, and a null
	 * item gives empty text. The result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;
					text += ")";
				}
				// Only a titled item reaches this point, so an untitled remote item shows its uri
				// once, from the else branch.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				String s = item.uri;
				text = s != null && s.length() > 0 ? item.uri : "";
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * false, which hides the ringtone option and blocks ringtone type 1.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Uses Playlist.matches, not identity. This is the gate that most UI updates from the service
	 * go through.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return playbackService != null && playlist != null &&
				playlist.matches(playbackService.getPlaylist());
	}

	// Returns true if the cached file for the given URI exists.
	private boolean isCachedFileExisting(String uri)
	{
		// An unbound cache service or a null or empty uri returns false before any File is built.
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	// UI elements.
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Posts updates to the UI thread.
	private final Handler uiHandler = new Handler();

	// The playback service connection.
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder is cast to ServiceBinder and the service is read from its serviceRef, so
			// the playback service must return that binder type.
			playbackService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// Update the UI.
			updateSeekBar();

			// Restores the blinking time display when the service is paused on this very playlist,
			// for example after the screen is recreated.
			if (isPlayingCurrentPlaylist() && playbackService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Review the playlist.
			if (playlist != null && playbackService != null)
			{
				// An empty or missing service playlist is filled with this activity's playlist. If
				// the service already holds a matching playlist, the activity adopts the service's
				// object, and from then on both sides share one Playlist instance, so index and
				// shuffle changes affect both. In either case autoplay is turned off.
				Playlist servicePlaylist = playbackService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Playlist service is empty.  Restore it.
					playbackService.setPlaylist(playlist);
					playbackService.startIndex = 0;
					playbackService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Playlist is already in service.  Update the list.
					playlist = servicePlaylist;
					playbackService.startIndex = 0;
					playbackService.setAutoPlay(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A refresh asked for before the service connected starts the first track now that
				// a service exists.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Update shuffle and repeat.
			updateShuffleIndicator(getShuffleMode());
			// Indicators are drawn from the stored preferences, not from the service's own modes.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// The cache service connection.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Connect to the cache service.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			// Points the cache service at this activity's own history file, keeping its cache
			// states apart from other audio screens.
			cacheBound = true;

			// Load history.
			cacheService.setCurrentCacheFile("Audio289623_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	private CacheLoader cacheSession;

	private Playlist playlist;           // Current playlist

	/**
	 * Each tick of this timer flips the current-time view between visible and hidden. It is
	 * started whenever playback of this playlist pauses, and stopBlinking stops it and leaves the
	 * view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Blink the current time.
			if (currentTimeView != null)
			{
				// blinkVisible is inverted after each tick, so with the view visible the first
				// tick shows it and the next one hides it.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// The seek bar progress updater.
	private Runnable progressUpdater = new Runnable()
	{
		// Copies the service position to the seek bar and time label, and posts itself again after
		// 1000 ms only while the service is playing, so the loop ends on its own at pause or stop.
		// A position of -1 is shown as "0:00".
		@Override
		public final void run()
		{
			// Update the seek bar progress position if the player is
			// still playing.
			if (playbackService != null && seekBar != null)
			{
				int currentPosition = playbackService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				// Set the timer to run again.
				if (playbackService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Does nothing when the time view has not been found yet, since there is no view to make
	 * visible again.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops; finds the seek bar lazily and resets the time label even when no
	 * seek bar exists.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Hands the given playlist to the playback service, keeping the
	// service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different playlist that does not match the new one, the method
		// returns and the service keeps its own. Otherwise the service's current item is located
		// in the new playlist: its old index is kept when it still points at the same item, then
		// the item is searched for, then its uri. Example: the service is at index 3, which now
		// holds another track, and the playing track is found at 5, so the new playlist's current
		// index becomes 5.
		if (playbackService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playbackService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// equals here is separate from matches below. When the service's playlist equals
				// the activity's, only the playback state is copied across.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playbackService.getCurrentItem()))
					{
						AudioItem item = playbackService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the live playback state onto the new playlist so the list rows show the
				// right play state before the handover.
				newPlaylist.playbackState = playbackService.getPlaybackState();
			}
			playbackService.setPlaylist(newPlaylist);
			playbackService.startIndex = 0;
		}
	}

	/**
	 * Handles the PlaylistManager's replies for load, expand, save and error on the actions
	 * registered in onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist file has successfully been loaded.

				// See if the service is playing this playlist.
				boolean startPlayback = true;
				// Parses as "no service, or (service has a playlist and it differs)". A service
				// with no playlist still gets this one. The test uses the playlist from before
				// replacement, and when it passes, playbackService is known to be non-null at the
				// setPlaylist call below.
				if (playbackService == null || playbackService.getPlaylist() != null &&
						!playbackService.getPlaylist().matches(playlist))
					startPlayback = false;

				// Use the playlist in store.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio289623_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Set the user interface to match the playlist.
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save immediately.
					savePlaylistFile();

					// Put this playlist in the service.
					if (startPlayback)
					{
						// Hands the playlist over again after syncServicePlaylist, which may have
						// returned early without doing so.
						playbackService.setPlaylist(playlist);
						playbackService.startIndex = 0;
					}

					// Update the display.
					updateSeekBar();

					// Blink!
					if (playbackService != null && isPlayingCurrentPlaylist() &&
							playbackService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist could not be loaded, so expand it.
				expandPlaylist();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist has successfully been expanded from resources.
				boolean startPlayback = true;
				// Same precedence as in the loaded case: only a missing service, or one holding a
				// different playlist, blocks the handover.
				if (playbackService == null || playbackService.getPlaylist() != null &&
						!playbackService.getPlaylist().matches(playlist))
					startPlayback = false;

				// Keep the current repeat and shuffle settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the playlist we loaded.
				Playlist newPlaylist = Audio289623_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (startPlayback)
					{
						playbackService.setPlaylist(playlist);
						playbackService.startIndex = 0;
					}
				}
				// Stopped even when the manager returned no playlist, so the progress sign cannot
				// keep spinning after an expansion ends.
				stopRefreshAnimation();
			}
			else if (!"com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action gets here, since PLAYLIST_SAVED is excluded first. valueOf
				// throws on a status name that is not a PlaylistStatus constant, and only
				// ERROR_EXPANDING has an effect.
				String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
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
	 * maxAge is in milliseconds; onCreate passes one day (24 × 60 × 60 × 1000 = 86400000) or 0,
	 * and onRestart passes the same one-day value. The reply comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.LOAD", null, Audio289623.this, Audio289623_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289623_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's shared slot before the service starts, so the SAVE
	 * action finds the list it is to write.
	 */
	private void savePlaylistFile()
	{
		// Save this playlist for later.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.SAVE", null, Audio289623.this, Audio289623_PlaylistManager.class);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289623_playlist.json");
		Audio289623_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist carrying the path, source, modes and class name, and installs it as
	 * the manager's current playlist. The service then fills it from the four resource arrays and
	 * saves it, and replies with PLAYLIST_EXPANDED or ERROR. Both the reply handler and the error
	 * path stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		// Expand the fresh playlist.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289623_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289623/playlist_772900_703316_289623";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist emptyPlaylist = expander.build();
		Audio289623_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289623_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289623_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289623_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289623_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289623_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * If the menu is not built yet, the request is kept in progressPending for onCreateOptionsMenu
	 * to replay.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Clears progressPending in both cases, so a deferred start cannot fire after the work has
	 * ended.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Every service broadcast is ignored unless the service is playing this activity's playlist,
	 * so playback from another screen leaves this one untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
			{
				// The service state has changed.
				String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for any other value.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (playbackService != null)
						setTrackTitle(playbackService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}
				// The rows are redrawn after each state broadcast so that the highlighted row
				// follows the play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
			{
				// The play position has changed.
				if (seekBar != null)
				{
					// A missing position extra counts as 0, which also resets the time label to
					// "0:00".
					int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Playing track text has changed.
				String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
				// Example: the text "Song" arrives while the service is stopped and the title is
				// not no_track, so the title is cleared instead. A null or empty text shows
				// no_track.
				if (text != null && text.length() != 0)
				{
					if (playbackService != null && playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			}
			else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action) &&
					"com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is excluded here, so only ERROR shows its message, and it does so
				// in the title line.
				String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio289623_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Do common setup.
		setToolbarTitle(R.string.Audio289623_activity_title);

		// Use the music control view stub.
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		// The music controls live in a ViewStub. Inflating with NO_ID keeps the inflated layout's
		// own id, and the stub is hidden if inflation yields nothing.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Hook up the player buttons.
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		// play and pause are kept in fields because updatePlayPauseButtons switches between them
		// often; prev, next and the indicators only need their listeners.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton pb = (ImageButton) this.findViewById(R.id.prev);
		if (pb != null)
			pb.setOnClickListener(this);
		ImageButton nb = (ImageButton) this.findViewById(R.id.next);
		if (nb != null)
			nb.setOnClickListener(this);

		// Hook up the shuffle and repeat indicators.
		ImageButton scb = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (scb != null)
			scb.setOnClickListener(this);
		ImageButton rcb = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (rcb != null)
			rcb.setOnClickListener(this);

		// Sets the layout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; the result is used without a null check here and
		// in several later handlers.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; it is used for the share fallback text.
		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);

		// True when the saved state shows a track-info dialog or one being prepared; that choice
		// changes the maximum age passed to loadPlaylistFile below.
		boolean haveTrack = false;

		// Check for a saved instance.
		if (savedInstanceState != null)
		{
			// Restoring these fields lets onPrepareDialog refill or restart a managed dialog that
			// the system recreates.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrack = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restore the refresh state.
			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every create, so a refresh never carries over from an earlier instance.
		pendingRefresh = false;

		// When the manager is not busy, the source is chosen: an expandable playlist is loaded
		// from its saved file, while any other playlist is built straight from the resource arrays
		// with no service round trip.
		if (!Audio289623_PlaylistManager.isLoadingOrExpanding(Audio289623.this))
		{
			// See if a playlist already exists and should be loaded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289623_track_types, R.array.Audio289623_track_files);

			// Expandable playlists need the refresh menu item, which re-expands them through
			// expandPlaylist.
			if (playlistExpandable)
			{
				// Refresh list is needed to expand the playlist.
				needRefreshAction = true;

				// Load the saved playlist file; accept any age while restoring track info.
				if (!showingTrackInfo && !haveTrack)
					loadPlaylistFile(24 * 60 * 60 * 1000L);
				else
					loadPlaylistFile(0);
			}
			else
			{
				// Playlist is automatic, so use the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path as expandPlaylist, but withResources fills the playlist right away, so
				// refreshList can show it at once.
				expander.path = "Audio289623/playlist_772900_703316_289623";
				expander = expander.withResources(this, R.array.Audio289623_track_files,
						R.array.Audio289623_track_titles,
						R.array.Audio289623_track_descriptions,
						R.array.Audio289623_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, a fresh start still works out whether the playlist is
			// expandable, and a restored instance keeps its saved flags. The animation resumes
			// only if an expansion is running.
			if (savedInstanceState == null)
			{
				// See if a playlist already exists and should be loaded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio289623_track_types, R.array.Audio289623_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The playlist manager is already expanding a playlist.
			if (Audio289623_PlaylistManager.isExpanding(Audio289623.this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Retrieve the initial display rotation.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Set initial button color.
		applyThemeColors(-1);
	}

	/**
	 * A colour of -1 means the toolbar theme's text colour, and a theme attribute of 0 keeps the
	 * previous selectedColor. defaultColor begins equal to selectedColor and becomes the theme's
	 * inactive variant when the theme resolves. Transport buttons and text use selectedColor; both
	 * indicators get defaultColor, whatever their mode.
	 */
	private void applyThemeColors(int color)
	{
		// Use the toolbar theme's color when no color is given.
		if (color == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			selectedColor = color;
		defaultColor = selectedColor;

		// Set default colors for shuffle and repeat indicators based on the
		// toolbar theme.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			defaultColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), selectedColor);

		// Set play and pause button colors.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		// Set text colors.
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(selectedColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(selectedColor);

		// Set back and forward button colors.
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		// Set shuffle button color.
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		// Set repeat button color.
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		// Set duration color.
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(selectedColor);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		// A toolbar colour of -1 leaves the control bar's background alone, while the accent
		// colour is still passed on, with -1 there falling back to the theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout ml = (LinearLayout) this.findViewById(R.id.music_controls);
			if (ml != null)
				ml.setBackgroundColor(this.toolbarColor);
		}

		this.applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Refreshes the playlist shown in the list.
	private void refreshList()
	{
		// The first call creates the adapter, with this activity as item click, context menu and
		// owning listener; later calls only swap in the current playlist. The scroll position
		// comes from "listIndex", written by saveScrollState. A pending refresh starts track 0
		// only if the service is stopped, or paused on another playlist.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio289623));
			}
			else
			{
				// Reset the playlist.
				PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
				if (pla != null)
					pla.setPlaylist(playlist);
			}

			// Restore the saved scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A service already playing this playlist is not restarted; the pending flag is
			// cleared either way.
			if (pendingRefresh && playlist != null && playbackService != null)
			{
				boolean playingCurrentPlaylist =
						playlist.matches(playbackService.getPlaylist());
				if (playbackService.isStopped() ||
						(playbackService.isPaused() && !playingCurrentPlaylist))
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (playbackService != null)
				{
					// Play always hands over this playlist first, so pressing play while another
					// screen's list is playing switches the service to this one.
					playbackService.setPlaylist(playlist);
					playbackService.startIndex = 0;
					Intent intent = new Intent(playbackService.getPlayAction(), null, Audio289623.this, playbackService.getClass());
					// Starts at the playlist's current index, or 0 with no playlist; player type 0
					// is fixed here rather than taken from playerType.
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (playbackService != null)
					startService(new Intent(playbackService.getPauseAction(), null, Audio289623.this, playbackService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (playbackService != null)
					startService(new Intent(playbackService.getStopAction(), null, Audio289623.this, playbackService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise they only move the highlighted row of the local playlist, with no
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(playbackService.getPreviousAction(), null, Audio289623.this, playbackService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(playbackService.getNextAction(), null, Audio289623.this, playbackService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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

	@Override
	public final void onItemClick(int index)
	{
		// Cue and play the selected track.
		if (index >= 0)
		{
			// Negative indices are ignored by the check above; the analytics getters are called
			// here for their side effects only.
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The playlist index is set before anything else, so the row is highlighted even when no item
	 * or service exists and nothing starts. The item is taken from the adapter, not the playlist,
	 * and startIndex is reset with autoplay off before the play intent names the track.
	 */
	private void playTrack(int index)
	{
		// Highlight this item.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = pla != null ? (AudioItem) pla.getItem(index) : null;
		if (item != null && playbackService != null)
		{
			playbackService.setPlaylist(playlist);
			playbackService.startIndex = 0;
			playbackService.setAutoPlay(false);
			Intent intent = new Intent(playbackService.getPlayAction(), null, Audio289623.this, playbackService.getClass());
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateSeekBar, or the connection callback, set the title
			// again from the service's now-playing text.
			titleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected then refreshes the seek bar; otherwise the refresh happens at
			// once.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/**
	 * One of play and pause is always visible: pause only when playing is reported and the service
	 * holds this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		int visibility = View.GONE;
		if (isPlaying && isPlayingCurrentPlaylist())
			visibility = View.VISIBLE;

		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(visibility);
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call, since onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is enabled only while the service holds this playlist; for other
			// playlists it is disabled, so the user cannot seek someone else's track.
			if (playbackService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Max and total time come from getDuration, and a duration of -1 is shown as
				// "0:00". The title is refreshed only when titleView has been cleared, for example
				// by playTrack.
				if (playbackService.hasTrack())
				{
					// Set up the seek bar.
					seekBar.setMax(playbackService.getDuration());
					if (titleView == null)
						setTrackTitle(playbackService.getNowPlayingText());
					int currentPosition = playbackService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = playbackService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					// Start the progress updater.
					if (playbackService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					// Initialize to zero.
					seekBar.setProgress(0);
				}

				// Connect a listener to allow the user to reposition the current track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar arg0, int progress, boolean changeSource)
					{
						// changeSource is the framework's fromUser flag, so programmatic
						// setProgress calls never cause a seek. The time label follows the thumb
						// even when no seek is sent.
						if (changeSource && playbackService != null)
						{
							// Set the new position.
							if (isPlayingCurrentPlaylist())
								playbackService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Set the play/pause buttons properly.
				updatePlayPauseButtons(playbackService.isPlaying());
			}
			else
			{
				// Disable the seek bar.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Lazy lookup; onStop leaves this field set, because only titleView and seekBar are cleared
	 * there.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * The stored name, default OFF, is turned into an enum by valueOf, which throws for a name
	 * that is not a RepeatMode. The fallback chain below runs only when getSharedPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode value = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			value = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (value == null)
		{
			if (playlist != null)
				value = playlist.repeatMode;
			else if (playbackService != null)
				value = playbackService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}
		return value;
	}

	/**
	 * Applies the mode to the service and the activity playlist, redraws the indicator, and writes
	 * it with commit, which blocks until stored. The toast is skipped for null or empty messages,
	 * as from the options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage)
	{
		if (playbackService != null)
			playbackService.setRepeatMode(value);
		if (playlist != null)
			playlist.repeatMode = value;
		updateRepeatIndicator(value);
		// Save value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		// Announce.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode value)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// ONE_TRACK is the only mode with the repeat-one icon; ONE_TRACK and ALL_TRACKS both
			// end with selectedColor, while OFF and any other value use defaultColor.
			switch (value)
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode value = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			// Same storage as the repeat mode but under "PLAYLIST_MODE", with a SEQUENTIAL
			// default; an unknown stored name makes valueOf throw.
			value = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (value == null)
		{
			if (playlist != null)
				value = playlist.shuffleMode;
			else if (playbackService != null)
				value = playbackService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return value;
	}

	/**
	 * Choosing SHUFFLE reshuffles the activity playlist each time. The service playlist is
	 * shuffled separately only when there is no activity playlist or the two orders differ.
	 * Choosing SEQUENTIAL only sets the mode fields here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = playbackService != null ? playbackService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(value);
		// Save value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		// Announce.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode value)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			// SHUFFLE only recolours and keeps whatever icon is showing; SEQUENTIAL and any other
			// value reset the icon and use defaultColor.
			switch (value)
			{
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				ib.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast instance is created lazily and reused, so each new message replaces the text of
	 * the same toast.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Uri of the last live stream whose metadata fetch failed with code -1 or -3. hasChangedHtml
	 * compares against it, so that stream is not fetched again and empty metadata is shown
	 * instead. It is saved in instance state.
	 */
	volatile String lastBadHtml;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set shuffle mode.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entry that matches the stored mode, so the radio items follow
				// changes made with the indicator buttons.
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null)
					checked.setChecked(true);
			}
		}

		// Set repeat mode.
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				switch (getRepeatMode())
				{
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null)
					checked.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Details dialog.
	private final static int DIALOG_ID_TRACK_INFO = 2;

	// Progress while we get track info.
	private final static int DIALOG_ID_GETTING_TRACK_INFO = 3;

	private View trackInfoView;
	/**
	 * Scroll offset of the description; saved only while the dialog shows and re-applied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog; showTrackInfo fills them, and they are saved and
	 * restored so that a recreated dialog shows the same content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the info dialog is meant to be open; OK and cancel clear it, and onPrepareDialog
	 * fills the view only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is to be fetched; context group 6 sets it before showing the progress
	 * dialog, and onPrepareDialog starts the fetch from it.
	 */
	AudioItem pendingTrack;

	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Managed dialogs created once per id. Removing the progress dialog makes the next
		// showDialog create and prepare it again, and that preparation is what starts a fetch.
		switch (id)
		{
		case DIALOG_ID_TRACK_INFO:
			// Create a details view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_ID_GETTING_TRACK_INFO:
			// Create progress.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// a later request starts a fresh one.
					if (trackInfoTask != null)
					{
						// Also cancel the asynchronous task.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
	 * A null uri gives false. Example: after a failed fetch of stream "u", hasChangedHtml("u") is
	 * false and hasChangedHtml("v") is true.
	 */
	private boolean hasChangedHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called from each fetch's completion callback. The task fields are cleared at once. View work
	 * is posted to uiHandler, which was created with the activity. Artist, album and year are
	 * the file's tags in info; without them those sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Update the ui on the handler.
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					// Set the track info.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						// Example: item title "T" and stream song title "S" give "T", two line
						// separators, then "S". metadata is compared by reference with
						// TrackMetadata.empty(), which file and asset results pass in.
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The status block lists online or offline, then current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are null-safe here; a null info gives empty strings,
					// which hide those sections.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_ID_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Only the info dialog with showingTrackInfo set is filled. Each of the five sections is
		// shown only when its text is non-empty, and the title falls back to track_has_no_title.
		if (id == DIALOG_ID_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				// Set text values.
				if (trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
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
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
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
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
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
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Position scrolling.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted rather than applied at once, so it runs after
							// the view has been laid out with the new text.
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_ID_GETTING_TRACK_INFO)
		{
			// A pending item starts one of three fetches: stream metadata for a live stream, an
			// asset reader for a packaged file, or a file reader for any other uri. Each
			// completion goes through showTrackInfo, which clears the task and swaps the progress
			// dialog for the info dialog.
			if (pendingTrack != null)
			{
				// Initiate the tasks for gathering an item.
				final AudioItem item = pendingTrack;
				if (item.type.isLiveStream())
				{
					// A stream whose last fetch failed goes straight to the info dialog with empty
					// metadata.
					if (hasChangedHtml(item.uri))
					{
						pendingTrack = item;
						MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener()
						{
							@Override
							public void onError(String html, int code)
							{
								// Only codes -1 and -3 record the failed uri; other errors leave
								// it unrecorded, so the stream can be fetched again.
								if (code == -1 || code == -3)
									lastBadHtml = html;
							}

							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata, null);
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, TrackMetadata.empty(), null);
				}
				else
				{
					pendingTrack = item;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(item, TrackMetadata.empty(), info);
						}
					};
					// Packaged assets are opened here as a file descriptor for the task; any other
					// item is read by uri in FileInfoTask.
					if (item.isAsset())
					{
						// Start an asset file info task.
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String uri = item.uri;
							// Adjust for subdirectory.
							String subpath = playlist != null ? playlist.folder : null;
							// A playlist folder prefixes the asset path: folder music and uri
							// a.mp3 give music/a.mp3. With no playlist yet, no prefix is added.
							if (subpath != null && !"".equals(subpath))
								uri = subpath + "/" + uri;
							// Example: playlist folder "music" and uri "a.mp3" open "music/a.mp3".
							// openFd throws IOException when the asset cannot be opened.
							task.execute(getAssets().openFd(uri));
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared, and the dialog is removed and
							// the error toast shown on the handler.
							e.printStackTrace();

							// Cancel out.
							trackInfoTask = null;
							pendingTrack = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Update the ui on the handler.
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

										Toast.makeText(Audio289623.this, getResources().getString(R.string.error_could_not_get_metadata), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Start a file info task.
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, for example after a restore without one, the progress
				// dialog is removed instead of waiting for a fetch.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Get this dialog out of the way.
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id carries the playlist index, set by onCreateItemContextMenu, and -1 goes
		// to the superclass. The group id picks the action. Handled groups return true even when
		// nothing was done.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// Segregate by group.
		int group = item.getGroupId();

		// Groups 1 to 3 are ringtone, notification and alarm, and the group number doubles as the
		// permission request code. Group 4 is share, 6 track info, 11 and 12 download, 13 cancel
		// download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached copy.
		switch (group)
		{
		case 1:
			// Ringtone.
			if (showRingtoneOption)
			{
				// Without WRITE_SETTINGS the system settings screen is shown first;
				// onActivityResult then resumes through setRingtoneWithPermission.
				if (canWriteSettings())
					setRingtoneWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
			}
			break;

		case 2:
			// Notification sound.
			if (showNotificationOption)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
			}
			break;

		case 3:
			// Alarm sound.
			if (showAlarmOption)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			break;

		case 4:
			// Share
			if (showShareOption)
			{
				Intent intent = null;
				if (playlist != null)
				{
					// getItem's result is checked for null below, and a missing item gets a toast
					// instead of a share.
					AudioItem ai = playlist.getItem(index);
					if (ai != null)
					{
						String message = buildNowPlayingText(ai);
						// An empty text gets the app-name text instead, so the share sheet never
						// receives an empty message.
						if (message.length() == 0)
						{
							// Share something that isn't empty, like the app title.
							message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;

		case 6:
			// Show playlist item info.
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null)
				{
					pendingTrack = ai;
					showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}
			break;

		case 11:
			// Download and play.
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
				{
					// When the cache service is not bound, the same download is requested by
					// intent; AUTOPLAY true matches download(uri, false, true).
					if (cacheService != null)
						cacheService.download(ai.uri, false, true);
					else
					{
						Intent i =
								new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", ai.uri);
						i.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
						startService(i);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case 12:
			// Download without playing.
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
				{
					if (cacheService != null)
						cacheService.download(ai.uri, false, false);
					else
					{
						Intent i =
								new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
						i.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", ai.uri);
						i.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			break;

		case 13:
			// Cancel the download of this item.
			if (playlist != null && cacheService != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null)
					cacheService.cancelDownload(ai.uri);
			}
			break;

		case 14:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current item, so other rows cannot pause the playing track.
			if (playbackService != null && playlist != null &&
					playlist.matches(playbackService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				playbackService.startIndex = 0;
				playbackService.setAutoPlay(false);
				startService(new Intent(playbackService.getPauseAction(), null, Audio289623.this, playbackService.getClass()));
			}
			break;

		case 17:
			if (playbackService != null && playlist != null &&
					playlist.matches(playbackService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				playbackService.startIndex = 0;
				playbackService.setAutoPlay(false);
				startService(new Intent(playbackService.getStopAction(), null, Audio289623.this, playbackService.getClass()));
			}
			break;

		case 18:
			if (playbackService != null && playlist != null)
			{
				// The playing row is rewound in the service and its stored progress reset. Any
				// other row only has its stored progress reset, which needs the cache service. The
				// list is redrawn only if something changed.
				boolean altered = false;
				if (playlist.matches(playbackService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					// This is the playing track.  Rewind it.
					playbackService.startIndex = 0;
					playbackService.setAutoPlay(false);
					playbackService.seekTo(0);

					// Also reset the stored progress.
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(index), 0);

					altered = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
					altered = true;
				}

				if (altered)
				{
					// Refresh.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			// Delete the cached copy of this track.
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null)
				{
					if (cacheService != null)
						cacheService.deleteItem(ai.uri);
					else
					{
						Intent i =
								new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", ai.uri);
						startService(i);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every listed group ends here as handled, whether or not its action ran.
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Only valid indices get a menu, and each entry's item id is the index. This menu adds
		// groups 1 to 4 and 6; ringtone needs phone service.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a non-null item, and the header falls back to a
				// generic title otherwise.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (showRingtoneOption && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Requires mounted external storage. Live streams cannot be used, and ringtone type 1 is
	 * refused without phone service. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneFromItem(int index, int type)
	{
		// Set the ringtone from the playlist item.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index gives a null item and the could-not-get-item toast rather
				// than an exception.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == 1)
					{
						// Can't set ringtone on WiFi-only.
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Let the service do the work.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The folder goes along so the service can find the file of an item whose
						// uri is relative to the playlist folder.
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts 1, 2 and 4, the RingtoneManager values for ringtone, notification and alarm, which
	 * is why callers map group 3 to TYPE_ALARM. Any other value throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String typeName;
		switch (type)
		{
		case 1:
			typeName = getString(R.string.ringtone);
			break;

		case 2:
			typeName = getString(R.string.notification_sound);
			break;

		case 4:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private static String getEventName()
	{
		String className = "Audio";
		return className.toLowerCase() + "_event";
	}

	/**
	 * Saves the request as pending, then checks storage permission. Granted: it acts at once and
	 * clears the pending state. Refused once before: it explains and asks again with the pending
	 * code. Otherwise it asks directly. The answer arrives in onRequestPermissionsResult under
	 * codes 1 to 3.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted.  Request permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
						// The request uses pendingRequestCode as it stands when the button is
						// pressed, which is the code saved at the start of this call.
						case DialogInterface.BUTTON_POSITIVE:
							// Ask the user for permission.
							ActivityCompat.requestPermissions(Audio289623.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				showPermissionDialog(message, listener, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed here.
				ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission is already granted.
			switch (requestCode)
			{
			// Group 3 is translated to RingtoneManager.TYPE_ALARM here, since getTypeName and
			// SetRingtoneService take the RingtoneManager values.
			case 1:
				setRingtoneFromItem(trackIndex, 1);
				break;

			case 2:
				setRingtoneFromItem(trackIndex, 2);
				break;

			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// We've made use of our permission.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Saves the pending request, then explains before sending the user to the system screen for
	 * WRITE_SETTINGS. Request code 50 ties the return to onActivityResult, and negative or cancel
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// We need permission to write settings.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// This kicks off a new activity.
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Ask the user for permission.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri opens the settings page for this app itself rather than the
					// full list.
					Uri uri = Uri.parse("package:com.cymelia.gsdcysdvcytccft");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 act on the saved track index only when the first result is granted; other
		// codes go to the superclass. Pending state is cleared in every case.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingTrackIndex, 1);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingTrackIndex, 2);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// We've made use of our permission.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handle the result of the WRITE_SETTINGS request.
		if (requestCode == 50)
		{
			// Returning from the settings screen does not say whether access was granted, so
			// canWriteSettings is checked again. On success the saved request goes on to the
			// storage permission step.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// User refused permission.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is always shown in the toolbar with its icon; with showShareMenu off it
		// is removed.
		if (showShareMenu)
		{
			// Set up a share menu.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Only expandable playlists keep the refresh item, and a start request deferred in
		// progressPending is replayed now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				this.startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument overload of the superclass finishes menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink timer and cancels a running info fetch, so no callback updates this
		// instance after it is destroyed.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		playbackService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				saveScrollState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}

			case R.id.share:
			{
				// Create the share message.
				String message = "";
				// The service's now-playing text is preferred unless it is the no_track string,
				// and a remote current item adds its uri. Without a service track, the playlist's
				// current item is described instead.
				if (playbackService != null && playbackService.hasTrack())
				{
					String title = playbackService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem current = playbackService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					// Share something that isn't empty, like the app title.
					message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Both shuffle items report unhandled, so the superclass also sees them after the
				// mode has been set.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (playbackService != null)
					startService(new Intent(playbackService.getStopAction(), null, Audio289623.this, playbackService.getClass()));
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}
		// Any unhandled item, including a repeat choice with no playlist, goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Saves the list position and player state on each pause, so refreshList can scroll back
		// after recreation.
		super.onPause();

		// Saves the scroll state (position).
		this.saveScrollState();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Put expandable playlist info.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		// These flags let a recreated activity restore the refresh item and its pending progress
		// without asking the manager again.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Put our current status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are checked. An EXPANDED status from the manager expands
		// again, and SAVED loads the file with a one-day limit (86400000 ms).
		if (playlistExpandable)
		{
			// Check on our playlist.
			AdHelper.refresh();
			PlaylistStatus status = Audio289623_PlaylistManager.readStatus(Audio289623.this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	@Override
	protected void onStop()
	{
		// The playlist is saved only when the manager is not already saving or expanding, so a
		// save does not start on top of that work.
		super.onStop();

		// Save the playlist unless it is being saved or expanded.
		if (playlistExpandable && !Audio289623_PlaylistManager.isSavingOrExpanding(Audio289623.this))
			savePlaylistFile();

		// Cancelling here ends the cache scan at its next isCancelled check.
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Covers a bind that has not connected yet, so the connection is not left bound when the
		// activity stops.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache connection is unbound without a check, which matches the unconditional
		// bindService in onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		// Unregister receivers.
		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are cleared so the next lookups find the views of the current layout.
		titleView = null;
		seekBar = null;

		// Clears any deferred animation start as well, so none survives into the next start.
		stopRefreshAnimation();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the saved play mode on each start, so changes made elsewhere take effect on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when no bind is active or pending; the START intent carries player type 0.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, Audio289623.this, AudioService.class);
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding the cache service triggers setCurrentCacheFile in cacheConnection once it
		// connects.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register a receiver for the AudioService to collect status updates.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
			// Each receiver is created only when its field is null; onStop nulls the fields after
			// unregistering, so every start registers fresh receivers.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, filter);
		}

		// Register a receiver for the SetRingtoneService to collect status
		// updates.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Register a receiver for the PlaylistManager to collect status
		// updates.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289623.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The filter includes PLAYLIST_SAVED, but the receiver takes no action for it.
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Update the playback controls.
		updateSeekBar();
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, under "listIndex" in this
	 * activity's own preferences file, and refreshList scrolls back to it. The playlist's play
	 * state name and current index are written alongside.
	 */
	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is used, so a partly scrolled row at the top is not
			// restored as the first row.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			// Store scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save scroll position.
					editor.putInt("listIndex", firstVisible);

					// Save player state.
					if (playlist != null)
					{
						// playbackState must be set on the playlist, since name() is called on it
						// directly.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
