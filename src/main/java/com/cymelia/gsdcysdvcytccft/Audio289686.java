/*
 * Runs the audio player screen: it shows a track list with transport, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when those arrays
 * mark it as expandable, it is loaded, expanded and saved by the Audio289686_PlaylistManager
 * service. That service passes the list back through its static current-playlist slot and a
 * broadcast. onStart binds both services and registers three broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so all service work is guarded by null checks while
 * a binding is pending. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the local and the service playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.cymelia.gsdcysdvcytccft.Playlist.RepeatMode;
import com.cymelia.gsdcysdvcytccft.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as both the row-click and context-menu
 * listener of the PlaylistAdapter, which setupAdapter hands this activity to.
 */
public class Audio289686 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean autoLoad = true;

	/**
	 * Static, so every instance of this activity shares it; isParentReachable uses it to ask
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not resolved yet; onCreate resolves it once through AppNameHelper, and the share
	 * actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Starting text and tint colours, used until applyToolbarColors replaces them at the end of
	 * onCreate and again when the toolbar swatch arrives.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it survives
	 * rotation under the "StatusText" key and is compared with the no_track string by the
	 * broadcast receiver.
	 */
	private String statusText;

	// Toolbar:
	private int toolbarColor;

	/**
	 * Set only when the binding connects and cleared in onDestroy; because binding is
	 * asynchronous, every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so it is never registered twice in one start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Audio cache service:
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Receives the ringtone service's result broadcasts.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track Info:
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; captured in onSaveInstanceState and reapplied after
	 * the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings feed the rows of dialog 2 and survive rotation; an empty or null
	 * value hides that row's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is restored from
	 * instance state, and a non-null value makes onPrepareDialog start the fetch.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task; it is cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Source recorded after a stream returned no metadata or one of two error codes; isNewHtml
	 * compares later stream uris with it. Written from the metadata task callbacks and read on the
	 * UI thread, hence volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand;
	 * only then is the playlist loaded, expanded and saved through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * While true, the first track starts once both the service and the playlist are ready;
	 * onServiceConnected or setupAdapter, whichever sees it first, clears it.
	 */
	private boolean refreshPending;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu exists or when the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu expands it later; it survives rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is meant to be showing; its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's copy of the list. onServiceConnected may replace it with the service's
	 * matching instance, and the playlist manager broadcasts may replace it with the manager's
	 * list.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheRequest;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means nothing pending. The code holds the context-menu group (1 ringtone, 2 notification,
	 * 3 alarm) and the extra holds the row position, carried across the storage permission prompt
	 * and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a quick series of mode changes replaces the message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Set only by the connection callbacks.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is pending, and onStop unbinds even if the connection never completed.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Toggled on each blink tick: a tick that finds it true shows the time, and a tick that finds
	 * it false hides it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread; task callbacks post dialog changes through it so
	 * that they run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance, which is read directly
			// instead of being used through IPC.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Now that the service exists, the seek bar can be enabled and filled in.
			updateSeekBar();

			// A paused player keeps the current time on screen, so any blinking started earlier is
			// stopped.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service list that matches ours is adopted, so both sides share one
				// instance and its current index. A non-empty list that does not match belongs to
				// another playlist and is left alone. A null or empty list is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {

						// The service already has this playlist, so use its copy:
						playlist = servicePlaylist;
						// Every hand-off in this class resets the service's start index to 0 and
						// turns autoplay off next to the playlist change.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Tell the playlist adapter to use the new playlist and refresh its list:
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					// The service has no playlist yet, so give it ours:
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (refreshPending) {

					// If we are refreshing, start playing the first song:
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators follow the stored preferences and not the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Selects the cache file that holds this screen's download records.
			cacheService.setCurrentCacheFile("Audio289686_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Blinks the current time while the player is preparing or stopped:
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
	});

	/**
	 * Re-posts itself every 1000 ms only while the service is playing, so the loop ends by itself
	 * when playback stops and updateSeekBar starts it again. A position of -1 is written to the
	 * bar as is and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * themePrimaryColor -1 means no colour was supplied, so the text colour comes from the toolbar
	 * theme attribute; if that attribute is missing (0), textColor keeps its previous value.
	 * tintColor is the theme's inactive shade of textColor and only the shuffle and repeat
	 * indicators use it, for their off state.
	 */
	private void applyToolbarColors(int themePrimaryColor) {

		// -1 means no color was given, so use the toolbar theme's text color:
		if (themePrimaryColor == -1) {
			final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {

				// Set to the text color of the selected toolbar theme:
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			textColor = themePrimaryColor;
		}

		tintColor = textColor;

		final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (theme != 0) {

			// Tint the text color with the selected toolbar theme:
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio289686_activity_title);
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
		// Asks the shared helper whether the parent can be reached under the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the track the service
	 * is on. If the service has a different list that does not match, nothing is handed over. If
	 * the service has no list, the new one is given as is. For example, when the service plays
	 * item X, stored at index 3 of its old list, and the new list holds X at index 5, the new
	 * list's current index becomes 5.
	 */
	private void mergePlaylist(Playlist playlist) {

		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.reset();

				// When the service already holds this activity's own list, the index
				// reconciliation is skipped and only the playback state is copied.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {

						// Refusing to merge two different playlists
						return;
					}

					// Keep the service's current track if the new playlist contains it:
					int oldIndex = servicePlaylist.getCurrentIndex();

					// The service list's current index is trusted only if it still points at the
					// item the service is playing; otherwise the item is searched for in the new
					// list, first as the same item and then by its uri.
					if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							oldIndex = playlist.indexOf(currentItem);

							// Look for the same file:
							if (oldIndex == -1) {
								oldIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (playlist.isValidIndex(oldIndex)) {
						playlist.setCurrentIndex(oldIndex);
					}
				}

				// Update the playback state:
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Re-finds the seek bar on each call because onStop drops the cached view. The bar is enabled
	 * and filled only when the service plays this playlist; otherwise it is disabled, and the play
	 * and pause buttons are left as they are.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The maximum and the progress use the same units as getPosition and
					// getDuration, which TimeFormatter turns into text.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop; progressUpdater keeps it going while
					// playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags are acted on. A drag seeks the service only while it still plays
				// this playlist, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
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
			} else {

				// Disable seek if we are playing another activity's playlist
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the service starts,
	 * because the SAVE action takes the list from that slot and writes it to the JSON file named
	 * in the extra.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.SAVE", null, this, Audio289686_PlaylistManager.class);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289686_playlist.json");

		Audio289686_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The time and title setters find their views lazily and cache them; onStop and playTrack
	 * clear the caches so that the views are found again.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded before the view lookup, so the text survives rotation even when no title view
		// exists.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds "audio_event" from the activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called by the playlist adapter when a track is clicked.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called by the playlist adapter to build a track's context menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			// Use the track title as the menu title:
			final AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones can only be set on devices with a phone:
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the local current index and redraw the rows, so the next Play
				// starts from there.
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes based on the stored preference and not on the
				// playlist's own field.
				final ShuffleMode mode = loadShuffleMode();

				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (loadRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			boolean handled = true;

			switch (item.getGroupId()) {
				case 1:

					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, item.getItemId());
						} else {
							requestWriteSettingsPermission(1, item.getItemId());
						}
					}

					break;
				case 2:

					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, item.getItemId());
						} else {
							requestWriteSettingsPermission(2, item.getItemId());
						}
					}

					break;
				case 3:

					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, item.getItemId());
						} else {
							requestWriteSettingsPermission(3, item.getItemId());
						}
					}

					break;
				case 4:

					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							// The item id is the row position that onCreateItemContextMenu stored.
							final AudioItem selectedItem = playlist.getItem(item.getItemId());

							if (selectedItem != null) {
								String nowPlayingText = getNowPlayingText(selectedItem);

								// An empty text falls back to the listening_to string built from
								// the app name.
								if (nowPlayingText.length() == 0) {

									// Fall back to the app name:
									nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				case 6:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(item.getItemId());

						if (selectedItem != null) {

							// Stored before the dialog is shown, because onPrepareDialog for id 3
							// reads it to start the fetch.
							gettingTrackInfo = selectedItem;

							showDialog(3);
						}
					}

					break;
				case 11:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(item.getItemId());

						// Live streams and items that cannot be downloaded are skipped. A bound
						// cache service downloads directly; otherwise a DOWNLOAD intent starts the
						// service, with AUTOPLAY matching the direct call's last argument.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {

								// Download and play:
								cacheService.download(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				case 12:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(item.getItemId());

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {

								// Download only:
								cacheService.download(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}

					break;
				case 13:
					// Cancelling needs the bound service; there is no intent fallback here.
					if (playlist != null && cacheService != null) {
						final AudioItem selectedItem = playlist.getItem(item.getItemId());

						if (selectedItem != null) {

							// Cancel the download if running or in the queue:
							cacheService.cancelDownload(selectedItem.uri);
						}
					}

					break;
				case 14:
					playTrack(item.getItemId());

					getEventName();
					getActivityTitleForAnalytics();

					break;
				case 15:
					playTrack(item.getItemId());

					getEventName();
					getActivityTitleForAnalytics();

					break;
				case 16:
					// Pause (16) and stop (17) act only when the row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}

					break;
				case 17:
					if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}

					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean refreshAdapter = false;

						// Rewind seeks to 0 when the row is playing now. In both branches the
						// cached progress for the row's uri is reset to 0 when the cache service
						// is bound, and the rows are redrawn only if something changed.
						if (isPlaylistPlaying() && playlist.isCurrentIndex(item.getItemId())) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							// Update the cache progress for this file:
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(item.getItemId()), 0);
							}

							refreshAdapter = true;
						} else if (cacheService != null) {

							// Update the cache progress for this file:
							cacheService.setProgress(playlist.getUri(item.getItemId()), 0);

							refreshAdapter = true;
						}

						if (refreshAdapter) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				case 19:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(item.getItemId());

						if (selectedItem != null) {
							// Deletes the row's cached file directly, or through a DELETE intent
							// when the cache service is not bound.
							if (cacheService != null) {
								cacheService.deleteItem(selectedItem.uri);
							} else {
								final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", selectedItem.uri);

								startService(intent);
							}
						}
					}

					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}

			return handled;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289686_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			final View inflated = stub.inflate();

			// A stub that inflates nothing is hidden so that it takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		boolean reloadList = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch or a dialog that was in progress means the list should be reloaded with no
			// age limit, so the track the dialog refers to is still there.
			reloadList = (gettingTrackInfo != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text from orientation change:
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the manager is not already busy, an expandable list is loaded from its saved file
		// and a plain one is built from the resource arrays and shown at once.
		if (!Audio289686_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio289686_track_types, R.array.Audio289686_track_files);

			if (playlistExpandable) {

				// Load the saved playlist, capping its age to 1 day unless track info is being shown:
				long maxAge = (!showingTrackInfo && !reloadList) ? (24 * 60 * 60 * 1000) : 0;

				// An expandable list always keeps the refresh item in the menu.
				needRefresh = true;

				loadPlaylist(maxAge);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Audio289686/playlist_772900_703316_289686";

				final Playlist.PlaylistExpander resourceBuilder = builder.withResources(
						this,
						R.array.Audio289686_track_files,
						R.array.Audio289686_track_titles,
						R.array.Audio289686_track_descriptions,
						R.array.Audio289686_track_types
				);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();

				// The path, stored modes and class name go into the built list, so it can be
				// matched with the service's copy later.
				playlist = resourceBuilder.build();

				setupAdapter();
			}
		} else {

			// The playlist manager is already loading or expanding the playlist:
			if (savedInstanceState == null) {
				// After a fresh start the flags are computed from the resources; after rotation
				// they keep the saved values.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio289686_track_types, R.array.Audio289686_track_files);
			}

			// Shows the refresh progress at once; showRefreshAction defers it until the menu
			// exists.
			if (Audio289686_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.attach(this, layout);

		// Remember the display rotation:
		final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Remembered once per creation; nothing else in this class reads it.
		final Display display = manager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
						});

				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the running fetch and forgets the item,
						// so a late result does not reopen anything.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;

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

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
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
		if (blinkHelper != null) {
			blinkHelper.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:

				// Save scroll position to return to after refresh:
				savePlaybackState();

				// Expand the playlist in the playlist manager service:
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.stop:

				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}

				break;
			case R.id.share:
				String nowPlayingText = "";

				// With a track in the service, the text is listening_to around the now-playing
				// title, unless that title is empty or the no_track placeholder; a remote item
				// adds a space and its uri. Without a track, the playlist's current item is
				// formatted instead.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}

							nowPlayingText += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlayingText.length() == 0) {

					// Fall back to the app name:
					nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);

				handled = false;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remember the scroll position and playback state:
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View heading = trackInfoView.findViewById(R.id.artist_heading);
				final View line = trackInfoView.findViewById(R.id.artist_line);
				final TextView dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (dataView != null) {
						dataView.setText(trackInfoArtist);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}

				final View heading2 = trackInfoView.findViewById(R.id.album_heading);
				final View line2 = trackInfoView.findViewById(R.id.album_line);
				final TextView dataView2 = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}

					if (line2 != null) {
						line2.setVisibility(View.VISIBLE);
					}

					if (dataView2 != null) {
						dataView2.setText(trackInfoAlbum);
						dataView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}

					if (line2 != null) {
						line2.setVisibility(View.GONE);
					}

					if (dataView2 != null) {
						dataView2.setVisibility(View.GONE);
					}
				}

				final View heading3 = trackInfoView.findViewById(R.id.year_heading);
				final View line3 = trackInfoView.findViewById(R.id.year_line);
				final TextView dataView3 = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading3 != null) {
						heading3.setVisibility(View.VISIBLE);
					}

					if (line3 != null) {
						line3.setVisibility(View.VISIBLE);
					}

					if (dataView3 != null) {
						dataView3.setText(trackInfoYear);
						dataView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading3 != null) {
						heading3.setVisibility(View.GONE);
					}

					if (line3 != null) {
						line3.setVisibility(View.GONE);
					}

					if (dataView3 != null) {
						dataView3.setVisibility(View.GONE);
					}
				}

				final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView dataView4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading4 != null) {
						heading4.setVisibility(View.VISIBLE);
					}

					if (line4 != null) {
						line4.setVisibility(View.VISIBLE);
					}

					if (dataView4 != null) {
						dataView4.setText(trackInfoShoutcast);
						dataView4.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading4 != null) {
						heading4.setVisibility(View.GONE);
					}

					if (line4 != null) {
						line4.setVisibility(View.GONE);
					}

					if (dataView4 != null) {
						dataView4.setVisibility(View.GONE);
					}
				}

				final View heading5 = trackInfoView.findViewById(R.id.description_heading);
				final View line5 = trackInfoView.findViewById(R.id.description_line);
				final TextView dataView5 = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading5 != null) {
						heading5.setVisibility(View.VISIBLE);
					}

					if (line5 != null) {
						line5.setVisibility(View.VISIBLE);
					}

					if (dataView5 != null) {
						dataView5.setText(trackInfoDescription);
						dataView5.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The saved scroll is applied after layout, since scrolling before the
							// text is measured would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading5 != null) {
						heading5.setVisibility(View.GONE);
					}

					if (line5 != null) {
						line5.setVisibility(View.GONE);
					}

					if (dataView5 != null) {
						dataView5.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfo;

			if (item != null) {
				if (item.type.isLiveStream()) {

					// Don't query streams that already returned no metadata:
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;

						final MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener() {
							@Override
							public void onError(String html, int code) {
								// Only error codes -1 and -3 record their html argument as the
								// last bad source.
								if (code == -1 || code == -3) {
									lastBadHtml = html;
								}
							}

							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								// Null or empty metadata marks this stream's uri as bad, so the
								// next request for it skips the query.
								if (metadata == null || metadata == TrackMetadata.empty()) {
									lastBadHtml = item.uri;
								}

								showTrackInfo(item, metadata);
							}
						});

						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackInfo = item;

					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result means no tags: the rows stay empty and the title falls back.
							final String title = info == null ? null : info.title, album = info == null ? null : info.album,
									artist = info == null ? null : info.artist, year = info == null ? null : info.year;
							trackInfoTask = null;
							gettingTrackInfo = null;

							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);

									// An empty tag title falls back to the playlist title; the
									// stream-only row is blanked.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
					};

					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;

						try {
							final String uri = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set:
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(listener);

						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				menuItem = submenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			final SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				int id;

				switch (loadRepeatMode()) {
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

				menuItem = submenu.findItem(id);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Audio289686_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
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
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text for orientation change:
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// Bind to the audio service, creating it if needed:
			final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");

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

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Usually runs before the binding connects, which leaves the bar disabled until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio289686_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind is also released, because bindRequested is set before the connection
		// completes.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);

			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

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

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbar, int statusBar) {
		if (toolbar != -1) {
			toolbarColor = toolbar;

			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(statusBar);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Callers pass only RingtoneManager types; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;

		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * The local current index is set first. The item is taken from the adapter, so without an
	 * adapter nothing reaches the service. If the service is not bound yet, the play intent is
	 * also used to bind it, and onServiceConnected fills the seek bar later.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);

			startService(intent);

			// Look up the title view again on the next update:
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and ringtones need a phone. Each failure shows its own toast;
	 * otherwise SetRingtoneService receives the item, folder and type and does the work.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pending fields are set first, because both the permission result and the rationale
	 * dialog read them. If the permission is already granted, the sound is set at once and the
	 * pending state is cleared.
	 */
	private void ensureStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Requests with pendingRequestCode so that
								// onRequestPermissionsResult receives the same group code.
								ActivityCompat.requestPermissions(Audio289686.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void requestWriteSettingsPermission(int permissionType, int position) {
		pendingRequestCode = permissionType;
		pendingRequestExtra = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));

						// Request code 50 sends the result to onActivityResult, which continues
						// with the storage step.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRequestExtra);
				}
			} else {

				// We can't write settings so don't try again:
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The local list is shuffled first. The service list is shuffled on its own only if its order
	 * differs from the local list; when the service adopted this same instance in
	 * onServiceConnected, it was already shuffled once. The mode is stored under PLAYLIST_MODE as
	 * the enum name.
	 */
	private void setPlaylistMode(final ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// If the activity and service playlists have the same tracks no need to shuffle the service playlist:
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				// NOTE: not checking result:
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on shows the icon in the full text colour, and off shows it in the dimmer tint
	 * colour.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and the REPEAT_MODE
	 * preference, then shows the message if one is given.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				// NOTE: not checking result:
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF uses the plain icon in the tint colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The stored name wins, with SEQUENTIAL as the default when nothing is stored; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * default fallbacks apply only when no preferences object is returned.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;

		final SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup as loadShuffleMode, using REPEAT_MODE with OFF as the default.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;

		final SharedPreferences settings = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Saved in this activity's own preferences: "listIndex" is the first fully visible row, or 0
	 * when none is fully visible; the playback state and current index are added only when a
	 * playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			// Remember the scroll position to return to it when the list is shown again:
			int firstCompletelyVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstCompletelyVisibleListItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleListItem = 0;
			}

			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleListItem);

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
	 * Creates the adapter or swaps in the new list, then scrolls back to the saved row. With a
	 * refresh pending, the first track plays only if the service is stopped, or is paused on a
	 * different playlist.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289686));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved scroll position:
			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				final int oldCurrentList = settings.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(oldCurrentList);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {

					// If we are refreshing, start playing the first song:
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Hands the manager a list built with only the path, modes and class name, plus the resource
	 * ids to expand it from. SAVE_AFTER_EXPANDING makes the manager write the file itself. The
	 * progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289686_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Audio289686/playlist_772900_703316_289686";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();

		// Provide the playlist manager with the playlist to expand:
		Audio289686_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289686_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289686_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289686_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289686_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289686_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * The result arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {

		// Load the saved playlist in the playlist manager service:
		final Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.action.LOAD", null, this, Audio289686_PlaylistManager.class);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289686_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * If the menu item is not built yet, the request is remembered in progressWhenReady and
	 * applied by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * True only when the service's list matches this screen's list; it gates seeking, the previous
	 * and next routing and all service broadcasts.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Builds the title plus whatever artist, album and year exist, then the uri for remote items,
	 * and wraps the result in listening_to. For example, title "Song", artist "A", year "1999" and
	 * no album give "Song (A, 1999)". A missing title falls back to the uri alone.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			final String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				nowPlayingText = itemTitle;

				// If we have artist, album, or year, show title and as much extra info as we have:
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";

					if (hasArtist) {
						nowPlayingText += artist;

						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							nowPlayingText += album;

							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						} else if (hasYear) {
							nowPlayingText += year;
						}
					}

					nowPlayingText += ")";
				}

				// Append the url if the item shows it:
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				final String itemUri = item.uri;

				if (itemUri != null && itemUri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Used for live streams. With metadata, the title gets two line separators and the stream's
	 * current song. The stream row gets five lines: online status, current and unique listeners,
	 * peak, maximum and bitrate. The tag rows are always blanked.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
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
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The task fields are cleared at once, since this may run from a task callback; the dialog
	 * swap is posted to the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					setTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}

	/**
	 * Needs the time view to have been found already; it starts visible so the first tick hides
	 * it.
	 */
	private void startBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.start();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Needs a bound cache service and a non-empty uri; the file is then checked at the path the
	 * service reports for it.
	 */
	private boolean isFileCached(String fileUri) {
		return cacheService != null && fileUri != null && fileUri.length() > 0 && new File(cacheService.getFilePath(fileUri)).exists();
	}

	/**
	 * A null uri is never new, so no metadata query starts for it.
	 */
	private boolean isNewHtml(String htmlUri) {
		boolean newHtml = htmlUri != null;

		if (newHtml) {
			newHtml = !htmlUri.equals(lastBadHtml);
		}

		return newHtml;
	}

	/**
	 * Pause shows only while playing this screen's playlist; exactly one of the two buttons is
	 * visible at a time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean show = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Drops every broadcast while the service plays another playlist. A state change updates the
	 * title, buttons and blinking and redraws the rows; a position change moves the bar; a text
	 * change sets the title; an error replaces the title with its message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore all broadcasts if we are not playing this playlist:
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");


				// The STATE extra must hold the name of a PlaybackState constant, or valueOf
				// throws.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					case Stopped:
						// A stop clears the title unless it already shows the no_track text, so
						// the placeholder is never blanked.
						resetSeekBar();

						updatePlayPauseButtons(false);
						startBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);
						stopBlink();

						break;
					case Paused:
						updatePlayPauseButtons(false);
						stopBlink();

						break;
					default:
						break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {

				// Sync up with the seekBar state:
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0) {

					// Reset to default:
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped with a real title shown, incoming text blanks the title
					// instead of showing the new text.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");

				if (errorMessage != null) {

					// Update the title to show any errors:
					setTrackTitle(errorMessage);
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
	 * Finds the seek bar if onStop dropped it, and puts both the bar and the time back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * For LOADED and EXPANDED, whether the service holds no list or a matching one is decided
	 * before this screen's list is replaced. Then the manager's list is adopted with the stored
	 * modes, merged into the service and shown. LOADED also saves the list; EXPANDED hides the
	 * progress, since the manager saved it already.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSamePlaylist;
			String action = intent.getAction();

			if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist listFromManager = Audio289686_PlaylistManager.getCurrentPlaylist();

				if (listFromManager != null) {
					playlist = listFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();

					// A service that had no list or a matching one receives the newly adopted
					// list.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							stopBlink();
						}
					}
				}
			} else {
				if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

						final RepeatMode repeatMode = loadRepeatMode();
						final ShuffleMode shuffleMode = loadShuffleMode();
						final Playlist listFromManager = Audio289686_PlaylistManager.getCurrentPlaylist();

						if (listFromManager != null) {
							playlist = listFromManager;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							mergePlaylist(playlist);

							setupAdapter();

							updateShuffleIndicator(loadShuffleMode());
							updateRepeatIndicator(loadRepeatMode());

							if (isSamePlaylist) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}

						hideRefreshAction();
					} else if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

						// No action
						return;
					} else if ("com.cymelia.gsdcysdvcytccft.Audio289686.PlaylistManager.broadcast.ERROR".equals(action)) {
						final String statusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

						if (statusString != null) {
							// valueOf throws if STATUS does not name a PlaylistStatus; only
							// ERROR_EXPANDING changes anything, by hiding the refresh progress.
							final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
		}
	}

	/**
	 * Reconciles each track's cache record with the network rules and the service's playback in
	 * the background, then redraws the rows only if a record changed. It reads the activity's
	 * fields directly, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio289686 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateAdapter = false;

			if (activity.playlist != null && activity.cacheService != null) {
				final boolean canCache = NetworkState.isCacheAllowed();
				final boolean canQueue = NetworkState.isDownloadAllowed();
				AudioItem audioServiceCurrentItem = null;

				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// When the service plays another playlist, an empty item is used as its
					// current item, so no row counts as the playing track.
					audioServiceCurrentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.size();

					for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++) {
						final AudioItem item = activity.playlist.getItem(itemIndex);

						if (item != null) {
							final String fileUri = item.uri;
							final boolean isSameTrack = item.isSameAs(audioServiceCurrentItem);

							// Ensure currently downloaded isn't outdated (network state may have changed):
							if (activity.cacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);
								// The downloaded flag is kept only if caching is allowed and the
								// file exists: a downloaded record with caching disallowed is
								// reset to not downloaded.
								boolean isDownloaded = cacheItem.downloaded && (canCache && activity.isFileCached(fileUri));

								// Remove stale downloaded state:
								if (cacheItem.downloaded && !isDownloaded) {
									activity.cacheService.setDownloaded(fileUri, false);
									updateAdapter = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// If we are able to queue, download queued items:
								if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {

										activity.cacheService.download(item.uri, false, false);
									}
								} else {
									boolean wasPlaying = cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING;

									if (wasPlaying && (!isSamePlaylist || !isSameTrack)) {
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
										updateAdapter = true;
									}
								}
							}

							// Update the status of the track the service is playing:
							if (isSamePlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {

										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
										updateAdapter = true;
									} else {
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
										updateAdapter = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
										updateAdapter = true;
									}
								}
							}
						}
					}
				} else {

					// Audio service isn't bound, just update downloads:
					final int trackCount = activity.playlist.size();

					for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++) {
						final AudioItem item = activity.playlist.getItem(itemIndex);

						if (item != null) {
							final String fileUri = item.uri;

							if (activity.cacheService.hasItem(fileUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(fileUri);

								// Ensure currently downloaded isn't outdated (network state may have changed):
								final boolean isDownloaded = cacheItem.downloaded && (canCache && activity.isFileCached(fileUri));
								if (cacheItem.downloaded && !isDownloaded) {
									activity.cacheService.setDownloaded(fileUri, false);
									updateAdapter = true;
								}
							}
						}
					}
				}
			}

			return updateAdapter;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateAdapter = (Boolean) result;

			// A cancelled task's result is ignored, so no rows are redrawn after onStop.
			if (!isCancelled() && updateAdapter) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
