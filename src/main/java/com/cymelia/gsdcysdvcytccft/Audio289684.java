/*
 * Shows one screen's playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. The track list comes from Audio289684_PlaylistManager: the activity sends
 * LOAD, EXPAND or SAVE intents, passes the playlist object itself through the manager's static
 * current-playlist slot, and gets results back as broadcasts handled by PlaylistManagerReceiver.
 * Shuffle and repeat modes live in SharedPreferences and are copied into both the activity's
 * playlist and the service's playlist. onCreate builds or requests the playlist, onStart binds
 * both services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters. Per-row context menus can show track details in a dialog, share a track, or set it
 * as a ringtone, notification or alarm sound after the write-settings and storage permission
 * steps.
 */
package com.cymelia.gsdcysdvcytccft;

import android.Manifest;
import android.app.Activity;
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
 * Receives clicks from the playback control buttons, row taps and per-row context menu requests
 * from PlaylistAdapter; the adapter gets this activity as both listeners in setupAdapter.
 */
public class Audio289684 extends AndromoActivity
                    implements View.OnClickListener,
                               PlaylistAdapter.ItemClickListener,
                               PlaylistAdapter.ContextMenuListener
{
	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy; it stays null until the
	 * service connects, so playback paths check it before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set when the player service connects; serviceStarted is set as soon as a
	 * bind request is made, so onStart and playTrackAt do not bind again before the connection
	 * callback arrives. onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;
	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so at most one instance of each is registered per start/stop cycle.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next service connection or setupAdapter call with a service present starts
	 * track 0 and clears the flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * True when the track list is loaded or expanded by the playlist manager rather than built
	 * directly from resources; it controls the save in onStop and the reload in onRestart, and
	 * survives configuration changes through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's copy of the track list; onServiceConnected may replace it with the service's
	 * own instance when the two match, after which both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Keeps the refresh action in the options menu; it is set only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
	 * can start the spinner once the item is available.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * One helper shared by every instance; isParentReachable uses it to decide whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio289684_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * -1 marks the app name resource as not yet looked up; onCreate resolves it once through
	 * AppNameHelper, and the share paths use it for the fallback text.
	 */
	int appNameResId = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	// Optional lifecycle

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
    protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
	                                    int titleTextColor)
	{
        // -1 means no swatch color was found, in which case the music controls keep their own
        // background and only the title color is applied.
        if (toolbarColor != -1)
        {
        	this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

        // Passing the title color on means a -1 here makes applyToolbarColors fall back to the
        // toolbar theme's text color.
        applyToolbarColors(titleTextColor);
    }

	// Event notification

	private static String getEventName()
	{
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Activity results

	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingPosition carry the chosen sound type and list row across the
	 * write-settings screen and the storage permission dialog; -1 in either means nothing is
	 * pending.
	 */
	private int pendingPosition = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The write-settings screen opened by requestWriteSettings returns here; its resultCode is
		// not used, the permission is checked again instead, and only a granted permission with a
		// pending row moves on to the storage permission step.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
					requestStorageAndSave(pendingRequestCode, pendingPosition);
			}
			else
			{
				// Permission roadblock
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the storage permission requests made by requestStorageAndSave,
		// and each maps to one RingtoneManager type; a denied or empty result skips setAsSound.
		switch (requestCode)
		{
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSION_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, including unrelated request codes, so a
		// later result cannot reuse a stale row.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	// Ringtone file & meta data

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's outcome broadcasts: LOADED swaps in the saved track list,
	 * NOT_LOADED falls back to expanding from assets and resources, EXPANDED swaps in the expanded
	 * list, and ERROR hides the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards matches would
				// compare against the new list; it is also true when the service has no playlist
				// at all.
				boolean isPlayingOldPlaylist = (audioService != null &&
											    (audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().matches(playlist)));

                // Save playlist modes before replacing
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// The modes come from preferences and overwrite whatever the loaded list carried,
				// so the user's latest shuffle and repeat choice always wins.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Replace playlist with loaded track list
				Playlist loadedPlaylist = Audio289684_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, nothing on screen or in the service
				// changes.
				if (loadedPlaylist != null)
				{
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is updated before the adapter is rebuilt, so the current index
					// carried over from the service is already set when rows are drawn.
					updateServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saving right after a load writes the list back with the preference modes
					// applied, and also re-registers it as the manager's current playlist.
					savePlaylist();

					// Only when the service was playing the old version of this list, or had none,
					// is it pointed at the new instance with startIndex reset.
					if (isPlayingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindSeekBar();

					// If this list is paused in the service, the current time starts blinking
					// again.
					if (audioService != null &&
						isPlayingPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Retrieve expanded playlist from assets and resources
				expandPlaylist();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same capture as for LOADED; no save follows here because expandPlaylist asked
				// the manager to save after expanding.
				boolean isPlayingOldPlaylist = (audioService != null &&
											    (audioService.getPlaylist() == null ||
												 audioService.getPlaylist().matches(playlist)));

                // Save playlist modes before replacing
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Replace playlist with expanded track list
				Playlist expandedPlaylist = Audio289684_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
                    playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (isPlayingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

                // Runs even when the manager returned no playlist, so the spinner never stays up
                // after an expansion finishes.
                hideRefreshSpinner();
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be the name of a PlaylistStatus constant, since valueOf
				// rejects any other string with IllegalArgumentException; a missing extra is
				// ignored.
				String statusCode = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status)
					{
					// Only expansion errors change the UI; other error statuses are ignored here.
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Update index in the new playlist in case it has changed, and hand it to the service
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist; otherwise the new list always
		// ends up in the service with startIndex reset.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			// With no previous service playlist there is no position to carry over, so the new
			// list goes to the service unchanged.
			if (oldPlaylist != null)
			{
				Playlist.reset();

				// Callers in this file pass the playlist field itself, so this compares the
				// service's list with the new one; when they are equal no index needs
				// transferring.
				if (!oldPlaylist.equals(playlist))
				{
					// If the service is playing some other playlist, it is left alone and the new
					// list is not handed over.
					if (!oldPlaylist.matches(newPlaylist))
						return;

					// If playing the new playlist, use that index
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is reused only if the item at that index is still the one the
					// service reports as current; otherwise the current item is looked up in the
					// new list, first as an item and then by uri. Example: the service plays the
					// track at index 3 and the new list has one extra track inserted before it, so
					// indexOf finds it at 4.
					if (currentIndex == -1 ||
						!AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                                              audioService.getCurrentItem()))
					{
						// Current index cannot be used, try to match based on current item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            	currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
						else
							currentIndex = -1;
					}

					// An index of -1 from a failed lookup fails this check, and the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The service's playback state is copied so the rows can show whether the current
				// track is playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	protected void savePlaylist()
	{
        // The playlist itself does not travel in the intent; it is placed in the manager's static
        // current-playlist slot before startService, and the file name extra picks the JSON file
        // it is written to.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio289684_PlaylistManager.class);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289684_playlist.json");
        Audio289684_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The maximum age is handed to the manager as an extra; callers pass 86400000 ms (24
		// hours) or 0, and the outcome returns as a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio289684_PlaylistManager.class);

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289684_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	protected void expandPlaylist()
	{
		// Builds a starting playlist from the asset path and the stored modes, puts it in the
		// manager's current-playlist slot, then asks the manager to expand it using the four track
		// resource arrays and save the result; the outcome arrives as an EXPANDED or ERROR
		// broadcast.
		Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio289684_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio289684/playlist_772900_703316_289684";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		// Pass through the current playlist
		Audio289684_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289684_track_files);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289684_track_titles);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289684_track_descriptions);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289684_track_types);
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289684_playlist.json");
		intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the refresh in-progress spinner
		showRefreshSpinner();
	}

    // Service binding & playback

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only when playback is running and the service is playing this
		// screen's list. Example: the service is playing another screen's playlist, so playing is
		// true but the play button still shows here.
		boolean playButtons = (playing && isPlayingPlaylist());

		// Both buttons are looked up lazily and cached, since this can run before onCreate has
		// cached them.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playButtons)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playButtons)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound, a playlist exists here, and the service's playlist
		// matches it.
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * On connection the seek bar is bound first, then the two playlists are reconciled: an empty
	 * service gets this list without autoplay, a service holding a matching list gives its
	 * instance to the activity and adapter, and a service playing some other list is left as it
	 * is.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
			@Override
			public void onServiceConnected(ComponentName name,
										   IBinder service)
			{
				// The binder is expected to be a ServiceBinder whose serviceRef yields the
				// AudioService instance.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;

				bindSeekBar();

				// Restarts the blinking current time when this list was left paused.
				if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}

		        if (playlist != null && audioService != null)
				{
					Playlist oldPlaylist = audioService.getPlaylist();
					// Copying happens only when the service has no playlist or an empty one, so a
					// list already playing elsewhere is not replaced.
					if (oldPlaylist == null || oldPlaylist.size() == 0)
					{
						// Copy from this activity to service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
		       	 	    // Adopting the service's instance makes later index and state changes made
		       	 	    // by the service visible in this activity's rows.
		       	 	    if (playlist.matches(oldPlaylist))
	    	    	    {
							// Copy from service to this activity
							playlist = oldPlaylist;
	    	    	        audioService.startIndex = 0;
	        	        	audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(oldPlaylist);
		    	        }
					}

	        	    // A refresh requested before the service was available starts the first track
	        	    // now.
	        	    if (pendingRefresh)
	        	    {
	        	        playTrackAt(0);
						pendingRefresh = false;
	        	    }
	    	    }

        	    // Update indicators in case playlist was modified
		        updateShuffleIndicator(loadShuffleMode());
		        updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The cache service is told which cache data file belongs to this screen as soon
				// as it connects.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;

				cacheService.setCurrentCacheFile("Audio289684_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// The cacheService reference itself is kept; only the bound flag and cacheHolder
				// are cleared.
				cacheBound = false;
				cacheHolder = null;
			}
	};

    // Menu

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the toolbar or removed depending on shareMenuVisible; the
		// refresh item is kept and remembered only when refreshNeeded is set, so the spinner
		// methods can find it.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Replays a spinner request that was made before the menu existed.
			if (progressWhenReady)
                showRefreshSpinner();
		}
		else
		{
			// With no refresh item, the spinner methods only update progressWhenReady.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave handled false, such as the shuffle entries, also pass the item on to
        // the superclass.
        boolean handled = false;

        switch (item.getItemId())
        {
		// This entry only ever shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

        case R.id.stop:
			// Stopping goes through an intent carrying the service's own stop action, addressed to
			// the service's class.
			if (audioService != null)
			{
                Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

        		// Send stop intent to service
        		startService(intent);
			}
			handled = true;
			break;

        // Shuffle modes

        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

        // Repeat modes

        case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

        case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

        case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Share

        case R.id.share:
        {
			// The text is built in order of preference: the service's now-playing title, unless it
			// is the no-track placeholder, plus the uri of a remote item; otherwise a description
			// of the playlist's current item; and finally a listening-to line with the app name.
			String description = "";
        	if (audioService != null &&
        		audioService.hasTrack())
        	{
                String title = audioService.getNowPlayingText();
        		if (title != null &&
                    title.length() > 0 &&
                    !title.equals(getString(R.string.no_track)))
        		{
        	       	description = getString(R.string.listening_to, title);
        		}

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
	            {
    	            // A space separates the title part from the appended uri only when a title
    	            // part exists.
    	            if (description.length() > 0)
                        description += " ";
                    description += currentItem.uri;
                }
        	}
        	else if (playlist != null &&
                	 playlist.getCurrentIndex() != -1)
        	{
                description = describeItem(playlist.getCurrentItem());
            }

            if (description.length() == 0)
            {
	        	description = getString(R.string.listening_to,
									    AppNameHelper.getAppName(this, appNameResId));
	        }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            this.startActivity(intent);
			handled = true;
			break;
        }

        // The visible scroll position is saved first, so the rebuilt list in setupAdapter can
        // scroll back to it after expansion.
        case R.id.refresh:
			savePlaybackPosition();
    		expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
        	break;

        default:
        	break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and
		// onSaveInstanceState; dismissing it with OK or cancelling it clears showingTrackInfo so
		// it is not restored later.
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		// An indeterminate progress dialog; cancelling it stops the running lookup and removes the
		// dialog, so the next showDialog builds a fresh one.
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id,
								   Dialog dialog)
	{
	    // Preparing DIALOG_TRACK_INFO fills it from the trackInfo fields; preparing
	    // DIALOG_GETTING_TRACK_INFO starts the lookup for gettingItem, and every lookup path ends
	    // in showTrackInfo, which swaps the progress dialog for the info dialog.
	    super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
	    	// Fields are filled only while the info dialog is meant to be showing and its view
	    	// exists.
	    	if (showingTrackInfo && trackInfoView != null)
        	{
            	TextView albumText;
            	TextView artistText;
            	TextView yearText;
            	TextView shoutcastText;
            	TextView descriptionText;
            	TextView titleText;
            	View albumHeading;
            	View artistHeading;
            	View yearHeading;
            	View shoutcastHeading;
            	View descriptionHeading;
				View albumLine;
            	View artistLine;
            	View yearLine;
            	View shoutcastLine;
            	View descriptionLine;

            	titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title falls back to the no-title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
            	}

            	artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	artistLine = trackInfoView.findViewById(R.id.artist_line);
            	artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            	// Each optional section is a heading, a divider line and a text view, all shown
            	// only when the matching field is non-empty and all hidden otherwise; artist,
            	// album, year, stream status and description follow the same pattern.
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

            	albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
            	albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

            	yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
            	yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

            	shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

            	descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
            	    	// The saved scroll offset is applied in a posted runnable so it runs after
            	    	// the text has been laid out; a scroll set earlier would be clamped
            	    	// against the old height.
            	    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            	    	if (scrollView != null)
            	    	{
            	    	    scrollView.post(new Runnable()
            	    	    {
            	    		    @Override
            	    		    public void run()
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
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// gettingItem is set by the track info context entry or restored from saved state;
			// when it is null there is nothing to look up and the progress dialog is dismissed.
			final AudioItem item = gettingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream uri that failed before is not fetched again and is shown
					// without stream metadata.
					if (isNewHtml(item.uri))
					{
						gettingItem = item;
						final MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener() {
								@Override
								public void onMetadataLoaded(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata, null);
								}

								@Override
								public void onError(String html, int code)
								{
									// Error codes -1 and -3 record the uri in lastBadHtml, so the
									// next request for the same stream skips the fetch.
									if (code == -1 || code == -3)
										lastBadHtml = html;
								}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty(), null);
					}
				}
				else
				{
					gettingItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, TrackMetadata.empty(), info);
							}
					};

					// Bundled assets are read through an AssetFileDescriptor; other items are
					// passed to FileInfoTask by uri.
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

						trackInfoTask = assetInfoTask;
						try
						{
							String filename = item.uri;
							// The playlist folder, when set, prefixes the asset name. Example:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the lookup state is cleared and the
							// dialog is still shown, without artist, album or year.
							e.printStackTrace();

							trackInfoTask = null;
							gettingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										showTrackInfo(item, TrackMetadata.empty(), null);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(callback);

						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Removal is posted because this runs while showDialog is still preparing the
				// dialog.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens, so the
		// checks follow changes made through the indicator buttons.
		MenuItem item;
		SubMenu subMenu;

		// Update check state for shuffle modes
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(shuffleId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		// Update check state for repeat modes
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int repeatId;
				switch (repeatMode)
				{
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItem = subMenu.findItem(repeatId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Collapsing the action view ends the spinner; the deferred request is cleared even when no
     * refresh item exists.
     */
    private void hideRefreshSpinner()
	{
		if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
    }

	private void showRefreshSpinner()
	{
		// The spinner is the refresh item's expanded action view; without the item the request is
		// only recorded.
		if (refreshItem != null)
		{
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	// Context menu

	public static final int ITEM_CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id of a context entry names its action, and the item id carries the list position;
	 * onCreateItemContextMenu adds only track info, ringtone, notification, alarm and share
	 * entries.
	 */
	public static final int ITEM_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	public static final int ITEM_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	public static final int ITEM_CONTEXT_MENU_GROUP_SHARE = 4;
	public static final int ITEM_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	public static final int ITEM_CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 11;
	public static final int ITEM_CONTEXT_MENU_GROUP_CACHE_TRACK = 12;
	public static final int ITEM_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
	public static final int ITEM_CONTEXT_MENU_GROUP_PLAY_ITEM = 14;
	public static final int ITEM_CONTEXT_MENU_GROUP_UPDATE_TRACK_INFO = 15;
	public static final int ITEM_CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	public static final int ITEM_CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	public static final int ITEM_CONTEXT_MENU_GROUP_RESET_TRACK = 18;
	public static final int ITEM_CONTEXT_MENU_GROUP_DELETE_TRACK_DATA = 19;

    @Override
	public void onCreateItemContextMenu(ContextMenu menu,
									int position)
	{
    	// Entries are added only for a valid position; track info also needs a non-null item, and
    	// the ringtone entry also needs a device with phone service.
    	if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
            if (item != null)
            {
				menu.setHeaderTitle(item.title);
                menu.add(ITEM_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
			else
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasPhoneService())
            	menu.add(ITEM_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
            	menu.add(ITEM_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
            	menu.add(ITEM_CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
            	menu.add(ITEM_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position; -1 marks an entry not made by this menu and goes to
		// the superclass.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		case ITEM_CONTEXT_MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled)
			{
				// Setting a sound takes up to three steps: the system write-settings permission,
				// then the storage permission, then setAsSound; the request code and position are
				// kept in the pending fields between the steps.
				if (canWriteSettings())
					requestStorageAndSave(PERMISSION_REQUEST_SET_RINGTONE, position);
				else
					requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					requestStorageAndSave(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
				else
					requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_ALARM_SOUND:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
					requestStorageAndSave(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
				else
					requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_SHARE:
			if (shareMenuEnabled)
			{
                Intent intent = null;

                // Shares the selected row's description, falling back to a listening-to line with
                // the app name; a missing playlist or item shows an error toast instead.
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
    	                String description = describeItem(audioItem);
    	                if (description.length() == 0)
    	                	description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));

				        intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, description);
         		    }
         		    else
         		    {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
                    this.startActivity(intent);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
	            {

					// Showing the progress dialog triggers onPrepareDialog, which reads
					// gettingItem and starts the lookup.
					gettingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
                }
	        }
			break;

		case ITEM_CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				// Only downloadable items that are not live streams are fetched; the bound service
				// is called directly, otherwise a DOWNLOAD intent with autoplay on starts the
				// cache service. The next case is the same with autoplay off.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true);
					}
					else
					{
						Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);

						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_CACHE_TRACK:
			// Download track without playing it
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri, false, false);
					}
					else
					{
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
			break;

		case ITEM_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
			// Cancelling needs a bound cache service; there is no intent fallback here.
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_PLAY_ITEM:
			// Start playing selected item
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case ITEM_CONTEXT_MENU_GROUP_UPDATE_TRACK_INFO:
			// Start playing selected item
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case ITEM_CONTEXT_MENU_GROUP_PAUSE_TRACK:
			// Pause selected item if it is playing
			if (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());

				// Send pause intent to service
				startService(intent);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_STOP_TRACK:
			// Stop selected item if it is playing
			if (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				// Send stop intent to service
				startService(intent);
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_RESET_TRACK:
			// A reset sets the stored progress of the row to 0 and, if the row is the track now
			// playing, also seeks the service to 0; the list is redrawn only when something was
			// updated.
			if (audioService != null && playlist != null)
			{
				boolean updated;

				// Reset selected item if it is playing
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

	                if (cacheService != null)
	                    cacheService.setProgress(playlist.getUri(position), 0);

					updated = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
				else
				{
					updated = false;
				}

                if (updated)
                {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case ITEM_CONTEXT_MENU_GROUP_DELETE_TRACK_DATA:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// Deleting goes to the bound cache service directly, or through a DELETE
					// intent when it is not bound.
					if (cacheService != null)
					{
						cacheService.deleteItem(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);
						intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);

						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every known group reports handled, even when its preconditions stopped it from doing
		// anything.
		return true;
	}

    // Track list adapter callbacks

    @Override
    public void onItemClick(int position)
	{
    	// Negative positions are ignored, so a tap without a valid adapter position starts
    	// nothing.
    	if (position >= 0)
		{
			// Start playing new item
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

    // Playback views

    private Toast toast = null;
	/**
	 * Both tints are recomputed by applyToolbarColors; accentTint marks active controls and
	 * inactiveTint marks the shuffle and repeat indicators when they are off.
	 */
	private int accentTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; it survives
	 * rotation and is compared with the no-track placeholder when deciding whether to clear the
	 * title.
	 */
	private String statusText;
	private int toolbarColor;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The trackInfo fields are written by showTrackInfo, read by onPrepareDialog and carried
	 * through onSaveInstanceState.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending; it is saved with the instance state so the
	 * lookup restarts after rotation.
	 */
	AudioItem gettingItem;
	TrackInfoTask trackInfoTask;

	private void showToast(String s)
    {
        // One Toast is reused, so a rapid second message replaces the first instead of queuing
        // behind it.
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

	private void applyToolbarColors(int requestingColor)
	{
		// -1 means no color was requested, so the toolbar theme's text color is used when the
		// theme attribute resolves.
		if (requestingColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				this.accentTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
		}
		else
		{
			this.accentTint = requestingColor;
		}

		// Color used for inactive buttons in the playback controls
		this.inactiveTint = this.accentTint;
		// The inactive tint starts as the accent and is replaced by the theme's inactive variant
		// of it when the toolbar theme resolves.
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.accentTint);

		ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
   	    TextView titleTextView = (TextView) findViewById(R.id.track_title);
   	    if (titleTextView != null)
   	       titleTextView.setTextColor(this.accentTint);
   	    TextView currentText = (TextView) findViewById(R.id.time_current);
   	    if (currentText != null)
   	       currentText.setTextColor(this.accentTint);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);

		// The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch
		// them to the accent when a mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(this.accentTint);
	}

	private void requestStorageAndSave(int requestCode, int position)
	{
		// Recorded first so that the permission result, the rationale dialog's buttons and
		// cancelling can all find or clear the pending request.
		pendingRequestCode = requestCode;
		pendingPosition = position;

	    // Without storage permission the request is made with the sound request code, after a
	    // rationale dialog if the platform asks for one; onRequestPermissionsResult then finishes
	    // the job. With permission already granted the sound is set at once and the pending pair
	    // is cleared.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                		switch (id)
                		{
                		case DialogInterface.BUTTON_POSITIVE:
		                    // The pending request code is read when the user confirms, so clearing
		                    // it in between would send -1.
		                    ActivityCompat.requestPermissions(Audio289684.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                		    break;
                		case DialogInterface.BUTTON_NEGATIVE:
                    		pendingRequestCode = -1;
                    		pendingPosition = -1;
                    		break;
                    	default:
                    		pendingRequestCode = -1;
                    		pendingPosition = -1;
                    		break;
                    	}
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                    	pendingRequestCode = -1;
                    	pendingPosition = -1;
                    }
                });
            }
			else
	        {
	        	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	        }
	    }
		else
		{
			switch (requestCode)
			{
			case PERMISSION_REQUEST_SET_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having phone service; only a device reporting
        // PHONE_TYPE_NONE is treated as lacking it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;

		switch (ringtoneType)
		{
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
			// Only the three RingtoneManager types used by this screen have names; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private void setAsSound(int position, int ringtoneType)
	{
		// Checks run in order: mounted external storage, a playlist, a valid row, not a live
		// stream, and phone service for ringtones; each failure shows its own toast. When all
		// pass, SetRingtoneService receives the item, the playlist folder and the sound type.
		String sdState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
					// The state extra must be the name of a PlaybackState constant; valueOf
					// rejects anything else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state)
					{
						case Playing:
							// Playing rebinds the seek bar, which restarts the progress updater,
							// and stops the paused blink with the time left visible.
							bindSeekBar();

		                	// Reset pause/play buttons
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
	 							// Make current time visible
	 							blinker.stop();
	 							currentTimeView.setVisibility(View.VISIBLE);
	 						}
							break;

						case Paused:
							// Reset pause/play buttons
							updatePlayPauseButtons(false);

							if (blinker != null)
								blinker.start();
							break;

						case Preparing:
							if (audioService != null)
							    setTrackTitle(audioService.getNowPlayingText());
							// Reset pause/play buttons
		                	updatePlayPauseButtons(true);

		                	if (blinker != null && currentTimeView != null)
		                	{
								// Make current time visible
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

			         	   	if (seekBar != null)
			          	      seekBar.setProgress(0);
			          	    setCurrentTimeText("0:00");
							break;

						case Stopped:
							// Reset play/pause controls
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
        	          			seekBar.setProgress(0);
        	          		setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

		                	if (blinker != null && currentTimeView != null)
		                	{
								// Make current time visible
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// After a stop the title is cleared unless it already shows the
							// no-track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

		        	        break;

						default:
							break;
					}

		    		// Rows show playback state, so any state change redraws the list.
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            	adapter.notifyDataSetChanged();
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
				{
				    if (seekBar != null)
				    {
		                // The seek position from the broadcast drives both the bar and the time
		                // text; a missing extra counts as 0.
		                int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(seekPosition);
		                setCurrentTimeText(TimeFormatter.format(seekPosition));
		            }
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no-track placeholder; while stopped
                    // with a real title showing, the new text clears the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
					else if (audioService != null &&
						     audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							 statusText != null &&
							 !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
				{
				    // An error message replaces the title; a broadcast without a message changes
				    // nothing.
				    String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
				    if (errorMessage != null)
	                    setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    private CacheStatusTask cacheTask;

    /**
     * Compares the cache records for each playlist row with the files on disk and the service's
     * playback, and reports whether any record changed so onPostExecute can redraw the list; the
     * activity field must be set before execute, since doInBackground reads it.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean>
	{
        Audio289684 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
			boolean changed = false;

            if (activity.playlist != null &&
        	    activity.cacheService != null)
        	{
                // Both network permissions are read once per run and applied to every row.
                boolean keepCachedFiles = NetworkState.isCacheAllowed();
                boolean autoDownloadQueuedTracks = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no row counts as the current track.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop also checks isCancelled so onStop's cancel(true) ends it between
                    // rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Verify that downloaded file exists
                                    boolean fileExists = false;
                                    // A downloaded record stays downloaded only if caching is
                                    // allowed and the file at the cache path exists; otherwise it
                                    // is marked not downloaded.
                                    if (keepCachedFiles && activity.cacheService != null)
                                    {
                                        fileExists = (uri != null &&
                                                      uri.length() > 0 &&
                                                      (new File(activity.cacheService.getFilePath(uri))).exists());
                                    }

                                    if (!fileExists)
                                    {
                                        // Mark file as no longer downloaded
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows are downloaded when downloading is allowed;
                                // otherwise a row still marked playing or streaming that is not
                                // the service's current track is set back to stopped.
                                if (autoDownloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingPlaylist || !isCurrentTrack))
                                {
                                    // Mark playing/streaming item as stopped
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (isPlayingPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								        changed = true;
							        }
                                    else
                                    {
									    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							        changed = true;
							    }
                            }
                        }
                    }
                }
                else
        		{
                    // Without a player service only the downloaded-file check runs.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Verify that downloaded file exists
                                    boolean fileExists = false;
                                    if (keepCachedFiles && activity.cacheService != null)
                                    {
                                        fileExists = (uri != null &&
                                                      uri.length() > 0 &&
                                                      (new File(activity.cacheService.getFilePath(uri))).exists());
                                    }

                                    if (!fileExists)
                                    {
                                        // Mark file as no longer downloaded
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
							}
						}
					}
				}
			}

	    	return new Boolean(changed);
        }

        @Override
	    protected void onPostExecute(Boolean structureChanged)
		{
			// A cancelled task never touches the adapter, even if the activity is still alive.
			if (!isCancelled())
			{
        		if (structureChanged && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private String describeItem(AudioItem audioItem)
	{
    	// Builds "title (artist, album, genre)" from the non-empty parts, then appends the uri for
    	// remote items. Example: title "Song", artist "A", no album, genre "Rock" gives "Song (A,
    	// Rock)". An item without a title is described by its uri alone, and a null item by an
    	// empty string.
    	String description;

        if (audioItem != null)
        {
			description = audioItem.title;
            if (description != null && description.length() > 0)
            {
	            // Show artist, album and/or genre in description
		        String artist = audioItem.artist;
		        String album = audioItem.album;
		        String genre = audioItem.genre;

		        boolean hasArtist = (artist != null && artist.length() > 0);
		        boolean hasAlbum = (album != null && album.length() > 0);
		        boolean hasGenre = (genre != null && genre.length() > 0);

	        	if (hasArtist || hasAlbum || hasGenre)
	        	{
	        		description += " (";

	        		if (hasArtist)
	        		{
			            description += artist;

	    		        if (hasAlbum)
		        	        description += ", " + album;
	    		        if (hasGenre)
	    		        	description += ", " + genre;
	    	        }
	    	        else if (hasAlbum)
	    	        {
			            description += album;

				        if (hasGenre)
				        	description += ", " + genre;
				    }
				    else if (hasGenre)
				    {
			    		description += genre;
			    	}

	        		description += ")";
	        	}

	            if (audioItem.isRemote())
	            {
	                if (description.length() > 0)
	                    description += " ";
	                description += audioItem.uri;
	            }
            }
            else
            {
            	String uri = audioItem.uri;
            	description = (uri != null && uri.length() > 0) ? audioItem.uri : "";
            }
        }
        else
        {
        	description = "";
        }

        // The whole description is wrapped in the listening-to string.
        return getString(R.string.listening_to, description);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before API 23 there is no separate write-settings permission, so writing always counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

	    // The confirm dialog leads to the system screen for this package's write-settings
	    // permission; its result arrives in onActivityResult under
	    // PERMISSION_REQUEST_WRITE_SETTINGS, and declining or cancelling clears the pending pair.
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
	        new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id)
				{
                    switch (id)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
               			    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				    intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
	           			    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
	           			    break;
        			    }
        			case DialogInterface.BUTTON_NEGATIVE:
    	        		pendingRequestCode = -1;
        	    		pendingPosition = -1;
        		    	break;
        		    default:
    	        		pendingRequestCode = -1;
        	    		pendingPosition = -1;
        		    	break;
	            	}
		        }
	        },
		    new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog)
		        {
    	        	pendingRequestCode = -1;
        	    	pendingPosition = -1;
		        }
	        });
	}

	// Underlying track info

	private void showTrackInfo(final AudioItem item,
                			   final TrackMetadata metadata, final TrackInfo info)
	{
		// Lookup state is cleared at once, so onSaveInstanceState no longer restarts the lookup,
		// while the dialog work is posted to the handler's thread.
		trackInfoTask = null;
		gettingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Metadata counts as present only when it is not the shared empty instance.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
    		          	String lineSeparator = System.getProperty("line.separator");

    		          	// A stream's current song title is added under the item title, separated
    		          	// by a blank line.
    		          	if (metadata.getSongTitle().length() > 0)
        		 	        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
        		 	    else
       		          		trackInfoTitle = item.title;
		          		// Online status, listener counts, peak, maximum and bitrate are joined
		          		// with line separators into the stream section.
		          		trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
					  				         getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
					  				         getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
					  				         getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
					  				         getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
		           		trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A null TrackInfo leaves artist, album and year empty, which hides those
					// sections in onPrepareDialog.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// A new dialog always starts at the top; only a restored dialog keeps a scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

				}
			});
		}
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null uri except the last one that failed.
		return (html != null && !html.equals(lastBadHtml));
	}

    // Start/pause

    private boolean blinkVisible = false;

	/**
	 * Each tick flips the current time's visibility, so a paused track's time flashes; code that
	 * stops the timer also makes the time visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler(); // Used to run on UI thread

	/**
	 * Refreshes the seek bar and time once and reposts itself every 1000 ms only while the service
	 * is playing, so it ends on its own when playback pauses or stops; bindSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
	        if (audioService != null)
	        {
			    if (seekBar != null)
			    {
			        int position = audioService.getPosition();

					// A position of -1 shows "0:00" while the bar is still given the raw value.
					if (position != -1)
					{
				        seekBar.setProgress(position);
		                setCurrentTimeText(TimeFormatter.format(position));
		            }
					else
					{
		                seekBar.setProgress(position);
        		        setCurrentTimeText("0:00");
        		    }

		            if (audioService.isPlaying())
			            seekBar.postDelayed(progressUpdater, 1000L);
	    	    }
	    	}
		}
	};

	// Shuffle and repeat modes

	private Playlist.RepeatMode loadRepeatMode()
	{
		// The stored preference comes first, defaulting to OFF; the playlist, then the service,
		// then OFF are used only if no mode was read.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Same order as loadRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only switches to the accent tint.
			case SHUFFLE:
				shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			// Only ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
			// differ by tint.
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The activity's list is reshuffled at once when shuffle is turned on.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no activity list or its order
			// differs from the one just shuffled here, which keeps the two orders aligned.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				// commit writes synchronously, so loadShuffleMode sees the new mode on the next
				// call.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service and the local playlist both get the mode, so the mode holds whichever list
		// plays next.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Root lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio289684_activity_title);

		// The controls are inflated from their ViewStub; with -1 as the inflated id the inflated
		// root keeps the id from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

        // Set up playback control buttons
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

		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setOnClickListener(this);
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setOnClickListener(this);

    	// The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager;
    	// setupAdapter later fills it.
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

    	// use a linear layout manager, analogous to list view
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNameHelper.getAppNameResId(this);

		boolean restoringTrackInfo;
		// Restores the track info dialog fields, the status text and the menu flags written by
		// onSaveInstanceState; a pending lookup or a showing dialog counts as restoring track
		// info.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (gettingItem != null) || showingTrackInfo;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// A refresh is never carried across recreation.
		pendingRefresh = false;

		// Check if playlist is expandable, and if it will need to (re-)expand
        if (!Audio289684_PlaylistManager.isLoading(this))
        {
            // When the manager is idle: an expandable list is requested from the saved file,
            // accepting one up to 86400000 ms (24 hours) old, or none if track info is being
            // restored; a non-expandable list is built directly from the resource arrays and shown
            // right away.
            playlistExpandable = Playlist.isExpandable(this,
							  						   R.array.Audio289684_track_types,
							  						   R.array.Audio289684_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Create a Playlist and expand list of tracks
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio289684/playlist_772900_703316_289684";
				expander = expander.withResources(this,
									  R.array.Audio289684_track_files,
									  R.array.Audio289684_track_titles,
									  R.array.Audio289684_track_descriptions,
									  R.array.Audio289684_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				setupAdapter();
			}
        }
        else
		{
			// While the manager is still busy, only a fresh start works out the flags, since a
			// restored state already carries them; the spinner returns if expansion is under way.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
							  							   R.array.Audio289684_track_types,
							  							   R.array.Audio289684_track_files);
				refreshNeeded = playlistExpandable;
			}

            if (Audio289684_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
		}

		// Set music stream volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is kept in rotationValue.
		if (display != null)
			rotationValue = display.getRotation();

		// Reset toolbar with our preferred colors
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys match those read back in onCreate; the dialog's live scroll offset is captured only
		// while it is showing.
		super.onSaveInstanceState(outState);

		if (gettingItem != null)
			outState.putParcelable("GettingTrackInfo", gettingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The player service is bound with a START intent only when it is neither bound nor
		// already being bound; the cache service is bound on every start, and onStop unbinds both.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START",
									   null,
									   this,
									   AudioService.class);

			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    	if (audioReceiver == null)
    	{
    	    IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
    	    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
    	    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
    	    filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            	registerReceiver(audioReceiver, filter);
    	}

    	if (ringtoneReceiver == null)
    	{
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	registerReceiver(ringtoneReceiver, filter);
    	}

    	if (playlistReceiver == null)
    	{
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	registerReceiver(playlistReceiver, filter);
    	}

		// Runs after binding is requested; until the service connects it only disables the seek
		// bar.
		bindSeekBar();
	}

	void savePlaybackPosition()
	{
        if (layoutManager != null)
        {
            // The first fully visible row, or 0 when none is, goes under "listIndex" in this
            // activity's preferences; setupAdapter scrolls back to it, and the playback state and
            // current track index are saved with it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null)
                {
                	sharedPreferencesEditor.putInt("listIndex", firstVisibleItem);
                	if (playlist != null)
                	{
                		sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
                		sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
                	sharedPreferencesEditor.commit();
                }
            }
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	@Override
	protected void onStop()
	{
	    super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio289684_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens only if a bind was made, and clears both flags so onStart binds again.
		if (serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

    	if (audioReceiver != null)
    	{
    		unregisterReceiver(audioReceiver);
    		audioReceiver = null;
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

    	// Dropping these cached views makes the next use look them up again; a null trackTitleView
    	// also lets bindSeekBar set the title.
    	trackTitleView = null;
    	seekBar = null;

		hideRefreshSpinner();
	}

    @Override
	protected void onUserLeaveHint()
	{
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	protected void onDestroy()
	{
	    // Stops the blink timer and any running track info lookup so neither touches the activity
	    // after it is destroyed.
	    super.onDestroy();
	    if (blinker != null)
	    {
	        blinker.stop();
	    }

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

    	gettingItem = null;
    	audioService = null;
	}

    @Override
	protected void onRestart()
	{
		super.onRestart();

        // Returning to an expandable list fetches it again: an EXPANDED status expands again and a
        // SAVED status loads the file with the 24-hour age limit.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio289684_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            	expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
	}

    @Override
	public void onClick(View view)
	{
        if (view != null)
        {
            Intent intent;

            int id = view.getId();
            if (id == R.id.play)
            {
            	// Play hands this screen's playlist to the service and starts it at the list's
            	// current index, or at 0 without a playlist.
            	if (audioService != null)
                {
        	        // Pass current playlist info
					audioService.setPlaylist(playlist);
        	        audioService.startIndex = 0;
        	        intent = new Intent(audioService.getPlayAction(),
									    null,
									    this,
									    audioService.getClass());

					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
	            }
			}
            else if (id == R.id.pause)
            {
        		if (audioService != null)
		        {
					// Pause playing track
                    intent = new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());

		            // Send pause intent to service
		            startService(intent);
		        }
			}
            else if (id == R.id.stop)
            {
            	if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            			null,
                            			this,
                            			audioService.getClass());

		            // Send stop intent to service
		            startService(intent);
		        }
			}
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it plays this list; otherwise
                // they just move the local current index and redraw the rows.
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(),
                    		            null,
                    		            this,
                    		            audioService.getClass());

		            // Send previous intent to service
		            startService(intent);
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
		        if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(),
                    		            null,
                    		            this,
                    		            audioService.getClass());

		            // Send next intent to service
		            startService(intent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // saying which is now on.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
            else if (id == R.id.indicator_repeat)
            {
		        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
    	// Both buttons share one listener, which tells them apart by the button id it is given;
    	// the cancel listener handles the back key or an outside tap.
    	new android.support.v7.app.AlertDialog.Builder(this)
    			.setMessage(message)
	    		.setPositiveButton(android.R.string.ok, listener)
		        .setNegativeButton(android.R.string.cancel, listener)
       		    .setOnCancelListener(cancelListener)
		        .create()
		        .show();
	}

	private void setCurrentTimeText(String currentTime)
	{
		// Both time views are looked up lazily and cached.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	// Play list adapter binding

	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only hand it the new playlist, so the
			// listener wiring stays in place.
			if (recyclerView.getAdapter() == null)
			{
    	    	recyclerView.setAdapter(new PlaylistAdapter(this,
        		                                            this,
        		                                            this,
                            			                    playlist,
                                                            R.layout.audio_list_row_audio289684));
	    	}
	    	else
	    	{
	    		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
	    		if (playlistAdapter != null)
	    			playlistAdapter.setPlaylist(playlist);
	    	}

            SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // Scrolls back to the row saved by savePlaybackPosition, or to the top when none
                // was saved.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

        	if (pendingRefresh && playlist != null && audioService != null)
			{
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				// A pending refresh plays the first track only if the service is stopped, or
				// paused on a different playlist.
				if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
				{
					// Start with first track in new playlist
					playTrackAt(0);
				}

				pendingRefresh = false;
        	}
		}
	}

	private void playTrackAt(int index)
	{
		// The index is set on the playlist even when playback cannot start, so the row still
		// becomes current.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no item or no service nothing is played.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// Copy current playlist info into service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

   			// Start playing selected track
			Intent intent = new Intent(audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());

			// TRACK_INDEX tells the service which row to play from the playlist it was just given.
			intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind it; once
			// bound, bindSeekBar refreshes the controls.
			if (!serviceBound)
			{
				serviceStarted = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
			else
			{
				// Bind seek bar, which also updates track title
				bindSeekBar();
    		}
		}
	}

	private void bindSeekBar()
	{
        // Looked up fresh each time, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
		{
	    	// The bar is enabled only when the service plays this playlist; otherwise it is
	    	// disabled and left as it is.
	    	if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
		        	// The bar's range is the track duration, and the progress, time texts and
		        	// title come from the service; a -1 position or duration shows "0:00".
		        	seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    	setTrackTitle(audioService.getNowPlayingText());

    		    	// Get track info
        		    int position = audioService.getPosition();
		   	        if (position != -1)
		       	    {
				       	seekBar.setProgress(position);
	            	    setCurrentTimeText(TimeFormatter.format(position));
	        	    }
	        	    else
	        	    {
	        		   	seekBar.setProgress(0);
            		    setCurrentTimeText("0:00");
    		    	}

    		    	int duration = audioService.getDuration();
    		    	if (duration != -1)
	    		    	setTotalTimeText(TimeFormatter.format(duration));
		    		else
			    	    setTotalTimeText("0:00");

        	    	// The progress updater starts only while playing and then reposts itself.
        	    	if (audioService.isPlaying())
        		       	seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
			       	seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		   			{
		   		    	// Only user drags seek, and only while this playlist is playing; the time
		   		    	// text follows the drag either way.
		   		    	if (fromUser && audioService != null)
		   		    	{
	   			    	    if (isPlayingPlaylist())
    		    	    		audioService.seekTo(progress);
	    		    		setCurrentTimeText(TimeFormatter.format(progress));
			    		}
	    			}

		    		@Override
			    	public void onStartTrackingTouch(SeekBar seekBar)
				    {
			    	}

		    		@Override
			    	public void onStopTrackingTouch(SeekBar seekBar)
				    {
			    	}
			    });

                updatePlayPauseButtons(audioService.isPlaying());
	        }
			else
			{
	        	seekBar.setEnabled(false);
	        }
	    }
	}

	private TextView trackTitleView;

	private void setTrackTitle(String trackTitle)
	{
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // restored.
        statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

    // Preferences

    private static final String PREFS_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";

	/**
	 * All context menu entries and the share action start enabled and visible.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Written by the MetadataTask error callback and read on the UI thread, so volatile makes the
	 * latest value visible to both.
	 */
	volatile String lastBadHtml;

	// Permissions

    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request codes 1 to 3 select the sound type in requestStorageAndSave and
     * onRequestPermissionsResult; 50 is used only for the write-settings screen's result.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Audio

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set when the cache service connects; the context menu and CacheStatusTask fall back to
     * intents or skip work while it is null.
     */
    private AudioCacheService cacheService;

	private boolean cacheBound;
	private CacheLoader cacheHolder;
	private static boolean autoStartEnabled = true;

	private int rotationValue = -1;
}
