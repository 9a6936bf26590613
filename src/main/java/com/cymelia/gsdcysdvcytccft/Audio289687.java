/*
 * Shows an audio playlist as a scrolling list with transport controls, a seek bar and a track-info
 * dialog, and drives a bound AudioService by starting it with action intents. The playlist is
 * either built at once from resource arrays, or, when it is expandable, requested from
 * Audio289687_PlaylistManager through LOAD, EXPAND and SAVE intents; the results come back as
 * broadcasts that PlaylistManagerReceiver turns into a new playlist and syncs into the audio
 * service. onStart binds the player and cache services and registers three receivers, and onStop
 * undoes each of those steps. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the local playlist and the service's playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * A single activity object plays three roles: click listener for the control buttons, and
 * row-click and context-menu listener for the PlaylistAdapter rows. It therefore gets every tap
 * and long-press on the list through the callbacks below.
 */
public class Audio289687 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper toolbarHelper = new AndromoActivity.ActivityHelper();

    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * keeps a second registration from happening while one is live.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null until playerConnection.onServiceConnected takes the instance from the binder, and set
     * to null again in onDestroy. Most calls below check for null first, because the user can tap
     * controls before the bind completes.
     */
    private AudioService audioService;

    // View
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and setupAdapter can scroll back
     * to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the screen in order: controls, then the list, then restored state, then getting the
     * playlist, then theming. The playlist comes by one of three routes: built on the spot,
     * requested from the playlist manager, or left to a manager request that is already running
     * and will finish with a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below run right after this returns. They rely on the layout from
        // the setContentView() override already being in place; recyclerView in particular is used
        // without a null check.
        super.onCreate(savedInstanceState);

        // Title
        setToolbarTitle(R.string.Audio289687_activity_title);

        // Media controls

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout sits behind a ViewStub, so it is inflated here before the play and
        // pause buttons are looked up. If the stub is absent, the layout is expected to contain
        // the controls directly.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it instead
            // of being renamed.
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change. The other buttons are looked up once and left to
        // onClick, which tells them apart by view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the list contents do not change its own size, so it
        // can skip a re-measure when notifyDataSetChanged is called.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the previous instance was showing the info dialog or fetching data for it. It
        // then selects a max age of zero for the playlist load below.
        boolean showedTrackInfo = false;

        // Restore state
        if (appNameResId == -1) {
            // Resolved once per instance. It supplies the app label for share text when there is
            // nothing else to describe.
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // Each key read here is written in onSaveInstanceState. Renaming a key on only one side
        // silently loses that value after rotation.
        if (savedInstanceState != null) {
            // The chained assignment restores the field and also records the value in the local
            // flag.
            showedTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            // A non-null pendingItem means a metadata fetch for dialog 3 was running when the old
            // instance went away, so it counts as showing track info as well.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 because onSaveInstanceState only writes the offset while the info
            // dialog is up and its scroll view is found.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last status line back into the title view. setTrackTitle also stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshActionPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Cleared on every creation. When true, setupAdapter and onServiceConnected start playback
        // from track 0.
        refreshPending = false;

        // When the manager is already loading or expanding, for example a request from the
        // instance destroyed by rotation, no new request is sent. The running one will deliver the
        // playlist through PlaylistManagerReceiver.
        if (!Audio289687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio289687_track_types,
                    R.array.Audio289687_track_files);

            // An expandable playlist is fetched asynchronously, and the refresh menu action is
            // kept so the user can expand it again.
            if (playlistExpandable) {
                refreshActionPending = true;

                // Fresh start with no dialog: 86400000 ms, that is 24 × 60 × 60 × 1000. Recreation
                // while the info dialog was open or loading: 0.
                long maxAge = !showingTrackInfo && !showedTrackInfo ? 86400000L : 0L;  // 1 day

                loadPlaylist(maxAge);
            } else {
                // For a non-expandable playlist the list is built synchronously from the four
                // resource arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path = PLAYLIST_NAME;
                expander = expander.withResources(this,
                        R.array.Audio289687_track_files,
                        R.array.Audio289687_track_titles,
                        R.array.Audio289687_track_descriptions,
                        R.array.Audio289687_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences rather than defaults, so a mode the user chose
                // earlier survives into the rebuilt playlist.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();

                // From here the playlist exists before the service binds, so onServiceConnected
                // can hand it to the service or adopt the service's matching copy.
                playlist = expander.build();

                setupAdapter();
            }
        } else {
            // Only without a saved bundle, meaning a new instance that found the manager busy, are
            // the flags recomputed; after rotation the restored values are kept.
            if (savedInstanceState == null) {
                refreshActionPending = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio289687_track_types,
                        R.array.Audio289687_track_files);
            }

            // Only expansion shows progress. If the options menu does not exist yet,
            // showRefreshAction just sets progressPending, and onCreateOptionsMenu acts on it
            // later.
            if (Audio289687_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad
        AdHelper.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        // Records the current screen rotation in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet, so colors come from the toolbar theme.
        // onToolbarSwatchReady calls this again with a real color once the swatch is ready.
        applyThemeColors(-1);
    }

    /**
     * Dispatches by view id. Play, pause and stop need a bound service and do nothing before the
     * bind completes. Previous and next fall back to moving the local playlist when the service is
     * not playing this list. Shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local playlist to the service and asks it to start at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds a playlist that matches this one, the service moves to
                // the previous track. Otherwise only the local index moves, and the list is
                // redrawn so the highlighted row follows it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL marks this as a user-driven advance, as opposed to the end of a
                    // track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's. Any mode other than
                // SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches to SHUFFLE.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode each
                // time.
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
            }
        }
    }

    /**
     * Runs on each showDialog for ids 2 and 3, after onCreateDialog has built the dialog. Id 2
     * copies the trackInfo* fields into the info view. Id 3 starts the background fetch for
     * pendingItem, whose result later arrives in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // trackInfoView exists only after onCreateDialog(2) has run. showingTrackInfo is set true
        // by showTrackInfo just before it calls showDialog(2).
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleView != null) {
                    // A null or empty title is replaced by a placeholder string, so the heading is
                    // never blank.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                // Each optional row (heading, separator line, value) is shown only when its value
                // is non-empty; otherwise all three are GONE. Album, year, stream status and
                // description below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading!= null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!= null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading!= null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!= null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading!= null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!= null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                // trackInfoShoutcast holds the multi-line online, listeners and bitrate block that
                // showTrackInfo builds for live streams. For files it is empty, so the row hides.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading!= null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!= null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading!= null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);

                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            // Scrolling before layout would be measured against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading!= null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Fetches data for the item chosen from the context menu. A live stream gets server
            // metadata; a file or asset gets its tags.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // A stream whose URI matches lastBadHtml skips the download and goes straight to
                // empty metadata, so a server that failed before is not asked again.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            public void onError(String html, int code) {
                                // Error codes -1 and -3 record this URI as lastBadHtml. Other
                                // codes change nothing here.
                                if (code == -1 || code == -3) lastBadHtml = html;
                            }

                            public void onMetadataLoaded(TrackMetadata metaData) {

                                // Passing null TrackInfo leaves artist, album and year blank, so
                                // those rows hide.
                                showTrackInfo(item, metaData, null);
                            }
                        };

                        MetadataTask streamTask = new MetadataTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // The instance empty() returns is what showTrackInfo's identity check
                        // treats as "no stream data", which gives the plain title and no status
                        // block.
                        TrackMetadata metaData = TrackMetadata.empty();

                        showTrackInfo(item, metaData, null);
                    }
                } else {
                    pendingItem = item;

                    // Files and assets yield a TrackInfo of tags and no stream metadata, hence
                    // empty() for the metadata argument.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo result) {
                            TrackMetadata metaData = TrackMetadata.empty();

                            showTrackInfo(item, metaData, result);
                        }
                    };

                    // Assets must be opened through AssetManager.openFd. The playlist folder is
                    // prefixed when set: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        String assetName = null;

                        try {
                            assetName = item.uri;

                            // The folder is skipped when it is null or empty, so a bare asset name
                            // is opened as is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/"
                                        + assetName;
                            }

                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor assetInfo = assetManager
                                    .openFd(assetName);

                            assetTask.execute(new AssetFileDescriptor[]{assetInfo});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            // Posted rather than run inline because this code is still inside
                            // onPrepareDialog for the same dialog 3 that is being removed.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(getString(R.string.unable_to_get_track_data, item.title));
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a stream nor an asset is passed to FileInfoTask
                        // by its URI string.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.unable_to_get_track_data));
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds the two managed dialogs on first use. Both of id 2's dismissal paths clear
     * showingTrackInfo so it is not restored on recreation. Id 3's cancel stops the running fetch;
     * removeDialog discards the managed instance, so it is neither kept nor restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it each time,
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                result = trackInfoBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a fetch is running. Clearing both fields makes a late
                // result from the cancelled task find nothing pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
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
     * The request code doubles as the kind of sound the user asked for. On grant, the track
     * recorded in pendingTrackIndex is set as that sound; on denial nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An interrupted request can return an empty results array, hence the length check
                // before reading grantResults[0].
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // Runs for every request code, including ones passed to super, so a finished or declined
        // request never leaves a stale track index behind.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the list position, playback state and current index each time the screen leaves the
     * foreground, so setupAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        // Together with onRetainCustomNonConfigurationInstance, this makes retainingInstance true
        // only between a configuration-change retain and the next pause.
        retainingInstance = false;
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
     * Marks that the instance is being kept across a configuration change, then keeps the
     * superclass's retained object unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the reads in onCreate. The scroll offset is captured live from the dialog's scroll
     * view, because trackInfoScrollY is only set when the dialog is filled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running; its presence is what tells onCreate that track info
        // was being loaded.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The offset is written only while the info dialog is up and its scroll view is found.
        // Otherwise the key is missing and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshActionPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the receivers for player, ringtone and playlist
     * broadcasts. Each registration is paired with an unregister in onStop. updateSeekBar runs at
     * the end but disables the bar until the player bind completes; onServiceConnected then calls
     * it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a play mode changed in settings applies when the user
        // comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                    "com.cymelia.gsdcysdvcytccft.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(
                    "com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it without a guard as well, so the
        // two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null check, together with onStop setting the field to null, limits registration to
        // once per start/stop cycle. The ringtone and playlist receivers below follow the same
        // rule.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the player service is not bound yet, this disables the seek bar; the real values
        // arrive from onServiceConnected.
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
     * expansion, and SAVED reloads the saved file with a one-day max age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Queried from the manager rather than cached here, because it may have finished work
            // while this screen was stopped.
            PlaylistStatus playlistStatus = Audio289687_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;  // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Reverses onStart step by step and saves the playlist, unless the manager is already saving
     * or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Not sent while the manager is saving or expanding, so a second save is not queued behind
        // a running one.
        if (playlistExpandable && !Audio289687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while serviceBinding is still true also drops the pending connection, because
        // the connection is registered when bindService is called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Paired with the unconditional bind in onStart.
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

        // Clearing seekBar ends a running progressUpdater chain at its next tick. Clearing
        // trackTitleView makes setTrackTitle look the view up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a refresh spinner requested while stopped is not started
        // when the menu is rebuilt.
        hideRefreshAction();
    }

    /**
     * Stops the blink timer and cancels any metadata fetch, so neither keeps touching views of a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTask != null) {
            blinkTask.stop();
        }

        // Cancelling here covers a fetch that was still running when the activity went away;
        // dialog 3's cancel handler covers a user cancel.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * The body is empty and does not call super, so any superclass handling of this hint is
     * skipped on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show, so the menu follows changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode playlistMode = loadShuffleMode();
                // Any stored mode other than SEQUENTIAL checks the "on" entry.
                int id = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubmenu.findItem(id);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;

                // An unknown or OFF mode checks the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatSubmenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the options menu. The share item is pinned as an action or removed, depending on
     * shareVisible. The refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareVisible is initialized true and is not changed in this class, so share is always
        // pinned here.
        if (shareVisible) {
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

        // refreshItem is what showRefreshAction and hideRefreshAction expand and collapse. If an
        // expansion started before the menu existed, progressPending makes the spinner start now.
        if (refreshActionPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's three-argument variant with false as the
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar menu. Any item this method does not claim, including the two shuffle
     * entries (which leave result false), also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String buffer = "";

                // When the service has a track, the share text is "listening to" plus the
                // now-playing text, followed by the item's URI when the item is remote; the
                // no_track placeholder text is not used. Example: now-playing "Song" on a remote
                // item gives the listening_to text for "Song", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String description = audioService.getNowPlayingText();

                    if (description != null && description.length() > 0 &&
                            !description.equals(getString(R.string.no_track))) {
                        buffer = getString(R.string.listening_to, description);
                    }

                    // The URI is appended only for remote items, so local files do not expose a
                    // path.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (buffer.length() > 0) {
                                buffer += " ";
                            }

                            buffer += currentItem.uri;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead,
                    // through getItemDescription.
                    AudioItem item2 = playlist.getCurrentItem();

                    buffer = getItemDescription(item2);
                }

                String message;

                // With nothing to describe, this falls back to listening_to with the AppNameHelper
                // label.
                if (buffer.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                } else {
                    message = buffer;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            // Shuffle menu entries pass a null status, so setShuffleMode shows no toast; the
            // toolbar button passes text and does show one.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists, unlike the toolbar repeat
            // button.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            // Saves the list position first, so the rebuilt adapter can scroll back to the same
            // row once expansion finishes.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            // Only shows a toast; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The item id is the track position, because onCreateItemContextMenu adds every entry with the
     * row position as its id. The group id picks the action. Every recognized group returns true
     * even when its guard skips the work; unknown groups go straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // -1 is never a row position here, so such items fall through to super.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case AUDIO_SELECTED_GROUP:
                case PLAY_SELECTED_GROUP:
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads start at once with autoplay. If the cache service is bound it is
                // called directly; otherwise the same request goes out as an intent to start the
                // service. Live streams and non-downloadable items are skipped.
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);

                        // The third download argument matches the AUTOPLAY extra below: true for
                        // download-now, false for download-later.
                        if (downloadItem != null && downloadItem.isDownloadable() &&
                                !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true);
                            } else {
                                // Uses the application context so the started service is not tied
                                // to this activity.
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same path as DOWNLOAD_GROUP, but with autoplay off.
                case DOWNLOAD_LATER_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);

                        if (downloadItem != null && downloadItem.isDownloadable() &&
                                !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Removal has no downloadable or stream check; it goes straight to the cache
                // service by URI.
                case DELETE_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);

                        if (downloadItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(downloadItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                        downloadItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);

                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                // Pause and stop act only when this row is the current track of a playlist the
                // service holds that matches this one. Other rows are ignored.
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean currentSong = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (currentSong) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean currentSong = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (currentSong) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                // For the playing track, the service seeks to 0 and the cache records progress 0.
                // For other tracks only the cache record is reset. The list is redrawn only if
                // something changed.
                case RESET_PROGRESS_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean updated;

                        // Without a bound cache service and with a row that is not the playing
                        // track, nothing can be reset, so updated stays false.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the chosen item and shows the progress dialog; onPrepareDialog(3) then
                // starts the fetch.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            pendingItem = item2;

                            showDialog(3);
                        }
                    }

                    break;
                // On Android 6.0 and later, system settings must be writable first. With that
                // granted it goes to the storage permission step, otherwise to the write-settings
                // screen. Notification and alarm follow the same order.
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE,
                                    index);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(NOTIFICATION_REQUEST_CODE,
                                    index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE,
                                    index);
                        }
                    }
                    break;
                case ALARM_SOUND_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;
                // The share text comes from getItemDescription; when that is empty, the app-name
                // fallback is used.
                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);

                            if (item2 != null) {
                                String message = getItemDescription(item2);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // Returns directly, so groups this class does not know skip the result bookkeeping
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }

        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called by the adapter on a long-press. Entries are added only for a valid position, and
     * every entry uses the position as its item id so onContextItemSelected can find the track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets a generic
                // header and only the sound and share entries.
                menu.add(TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is hidden on devices with no phone radio, since setItemAsSound would refuse
            // it anyway.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A primaryColor of -1 means no swatch, so the controls bar keeps its background. Icons are
     * recolored in either case, using the toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289687_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, using the "material" style
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = toolbarHelper.isReachable(this, "material");

        return result;
    }

    /**
     * Parent screens are listed in a resource array, not hard-coded.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies the layout that onCreate's findViewById calls rely on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the system write-settings screen. resultCode is not used;
     * canWriteSettings is checked again instead, and on success the flow continues to the storage
     * step with the stored sound type and track. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // Both pending values must be set, because a cancel or denial elsewhere may
                // already have reset them to -1.
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Computes two colors: normalIconColor, from the given text color or the toolbar theme, and
     * activeIconColor, derived from it by ThemeUtils.getInactiveColor. Play, pause, previous, next
     * and the time labels get the normal color. The shuffle and repeat indicators start with
     * activeIconColor, and their update methods switch them to the normal color while a mode is
     * on.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            normalIconColor = textColor;
        }

        // Starts equal to the normal color so it still has a value when the toolbar theme
        // attribute does not resolve.
        activeIconColor = normalIconColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    normalIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // This is the resting color for the mode indicators; updateShuffleIndicator and
        // updateRepeatIndicator repaint them when modes change.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /**
     * True when the service's playlist matches this screen's playlist, whatever the playback
     * state; paused or stopped still counts. Previous, next, seek bar and state broadcasts use it
     * to decide whether the service is acting for this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.matches(servicePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Before Android 6.0, writing system settings is granted at install, so only later versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the
     * indicator and preferences. A null status, as the menu passes, means no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same order as the local list, for example the same
                // object just shuffled above, it is not shuffled a second time; both stay in the
                // same order.
                boolean shuffle = true;

                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Mode keys live in the shared SHARED_PREFERENCES_NAME file, separate from the
        // activity-private file that saveListState uses. commit writes synchronously, so
        // loadShuffleMode sees the new value at once.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with activeIconColor. SHUFFLE only changes
     * the tint to normalIconColor and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. If no preferences object is available,
     * it falls back to the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);

        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not an exact
            // ShuffleMode constant name, so only name() values should be written under this key.
            playlistMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then on the indicator and
     * preferences. Unlike shuffle, it does not touch the service's playlist object directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Picks the icon and tint for each repeat mode: the single-track icon for ONE_TRACK, and the
     * plain repeat icon otherwise. The normal tint marks a mode that is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so ALL_TRACKS ends up
                    // tinted with normalIconColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as loadShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Second step of setting a sound. Storage permission is requested if missing, with a rationale
     * dialog first when the platform says one is due. The result returns through
     * onRequestPermissionsResult under the same request code. If permission is already held, the
     * sound is set at once and the pending state cleared.
     */
    private void requestStorageAndSetSound(int requestCode, int index) {
        pendingSoundType = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale path defers the real request to the dialog's OK button; cancel and the
            // negative button clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingSoundType as the request code, which still holds the
                                // code given to this method.
                                ActivityCompat.requestPermissions(Audio289687.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale is due, so the system prompt appears directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
            // types; any other code sets nothing.
            int soundType;

            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setItemAsSound(index, soundType);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setItemAsSound(index, soundType);
                    break;
                case ALARM_REQUEST_CODE:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setItemAsSound(index, soundType);
                    break;
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog. OK opens the system page for changing this app's settings
     * permission, and the answer comes back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     * Cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingSoundType = requestCode;
        pendingTrackIndex = index;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI makes the settings screen open on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks the request one step at a time, each failure ending in its own toast: external
     * storage mounted, a playlist present, a valid index with an item, not a live stream, and for
     * ringtones a phone radio. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony cannot have a ringtone, but notification and
                        // alarm sounds are still allowed.
                        boolean hasPhoneService = hasPhoneService();
                        boolean cantSetRingtone = !hasPhoneService && type ==
                                RingtoneManager.TYPE_RINGTONE;

                        if (cantSetRingtone) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The folder travels with the item so the service can find
                            // asset-backed files, as onPrepareDialog does for assets.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * every caller in this class passes one of those three.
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
     * Writes the first fully visible row, the playback state and the current index to this
     * activity's private preferences. setupAdapter reads the row index back to restore the scroll.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int completelyVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) occurs when no row is fully visible, for example on an empty list.
            // It is stored as 0 so the restore scroll stays in range.
            if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
                completelyVisiblePosition = 0;
            }

            // getPreferences(0) is private to this activity, unlike the shared file used for
            // shuffle and repeat.
            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, completelyVisiblePosition);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the local index, then starts the service on that track. The item is looked up through
     * the adapter, so nothing plays when there is no adapter yet or the index has no item.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        // The adapter is assumed to be a PlaylistAdapter; setupAdapter is the only place that
        // installs one.
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autoplay is turned off and the explicit play action with TRACK_INDEX chooses
                // what to play.
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra(
                        "com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                        trackIndex);
                startService(startIntent);

                // Forces the next updateSeekBar to take the title from the service, instead of
                // keeping the old track's title.
                trackTitleView = null;

                // After a disconnect, audioService can be non-null while serviceBound is false. In
                // that case it binds again, reusing the play intent; otherwise the seek bar is
                // refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing the max age in milliseconds. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.LOAD", null,
                this, Audio289687_PlaylistManager.class);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * The intent carries only the filename. The playlist object itself is handed over through
     * setCurrentPlaylist before the service starts, so that call must come first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.SAVE", null,
                this, Audio289687_PlaylistManager.class);
        saveIntent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio289687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a bare playlist carrying the path, modes and class name, without withResources, and
     * registers it with the manager. The intent carries the resource array ids that the manager
     * expands from. The manager is asked to save once it is done, which is why the
     * PLAYLIST_EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio289687_PlaylistManager.class);

        // Unlike onCreate, the resource arrays are not attached to the expander here; they travel
        // as intent extras instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();

        Audio289687_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array ids must be the same arrays onCreate uses, or an expanded list would
        // differ from a synchronously built one.
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289687_track_files);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289687_track_titles);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289687_track_descriptions);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289687_track_types);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Starts the spinner, or sets progressPending if the menu does not exist yet;
        // PLAYLIST_EXPANDED and ERROR_EXPANDING stop it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards just swaps in the new playlist, then scrolls
     * to the saved row. When refreshPending is set and the service is bound, it also starts track
     * 0 if the service is stopped, or paused on a different playlist.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed for the adapter's context and for both listener roles,
                // which routes row taps to onItemClick and long-presses to
                // onCreateItemContextMenu.
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio289687));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reads the row saved by saveListState, defaulting to 0, the top of the list.
            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A service paused on this same playlist keeps its position; only stopped, or paused
            // on another list, restarts from 0.
            if (refreshPending && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!currentPlaylist) {
                        playTrackAt(0);
                    }
                }

                refreshPending = false;
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track where it can be found
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service already holds the screen's current playlist, its index is kept
                // and only the playback state is copied. The receiver callers assign playlist =
                // newPlaylist before calling, so this compares against the new list.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing a different list keeps it; the new playlist is not handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the item is looked up in the new
                    // list, first as an item and then by URI. Example: service index 4 now holds
                    // another item, and the playing item sits at 2 in the new list, so 2 is used.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();

                        if (currItem != null) {
                            serviceIndex = newPlaylist.indexOf(currItem);

                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copying the state lets the list and buttons reflect playing or paused right
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist at all, in which case the new one is
            // handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file at the path the cache
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Final step of the info flow. It clears the fetch state, then on the main-thread handler
     * closes the progress dialog, fills the trackInfo* fields and shows dialog 2, where
     * onPrepareDialog copies them into the view.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metaData, final TrackInfo info) {
        // Cleared first so a cancel of dialog 3 arriving now finds no task to stop.
        metadataTask = null;
        pendingItem = null;

        // The handler is created when the activity is constructed, so the posted code runs on the
        // UI thread whatever thread delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Identity check: only the instance empty() returns counts as
                    // unavailable. Such metadata gets the plain title and an empty stream section.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String metaDataString = metaData.getSongTitle();

                        // A non-empty stream song title is shown under the item title after a
                        // blank line, e.g. "Morning Show", blank line, "Artist - Song".
                        if (metaDataString.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metaDataString;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status (online means a non-zero flag),
                        // current and unique listeners, peak, maximum, and bitrate.
                        // onPrepareDialog shows them in the stream row.
                        trackInfoShoutcast = (metaData.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        metaData.currentListeners, metaData.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    // The description comes from the playlist item, not the fetched data, so it is
                    // filled for streams and files alike.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Starts the refresh item's action view as a progress spinner. If the menu does not exist yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a spinner requested earlier will not
     * start later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "Intro",
     * artist "A", no album, year "2001" gives "Intro (A, 2001)". A missing title falls back to the
     * bare URI.
     */
    private String getItemDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.title;

            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasAlbum = album != null &&
                        album.length() > 0;
                boolean hasYear = year != null &&
                        year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String info = description + " (";

                    if (hasArtist) {
                        info += artist;

                        if (hasAlbum) {
                            info += ", " + album;
                        }

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }

                    info += ")";
                    description = info;
                }

                // Remote items get their URI appended after a space, so a shared message can point
                // to the stream or file.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // Without a title, the URI is the whole description, or an empty string when that
                // is missing too.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }

        // Always wrapped, even an empty description; a null item also lands here with "".
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; otherwise play.
     * Exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean result = false;

        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                result = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (result) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (result) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null link other than the stream URI whose metadata last failed, so a failed
     * server is skipped until a different stream is asked for.
     */
    private boolean hasNewHtml(String link) {
        boolean result = link != null &&
                !link.equals(lastBadHtml);

        return result;
    }

    /**
     * Looks the bar up again on every call, since onStop clears the field. It is enabled only
     * while the service holds this playlist. It takes the service's duration as its maximum and
     * its position as progress, and starts progressUpdater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With another playlist in the service, the bar is disabled, so dragging cannot seek
            // someone else's track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is set before progress, so a position larger than the old
                    // maximum is not clamped.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();

                    // The first tick comes after one second; progressUpdater then reposts itself
                    // while playback continues.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; programmatic setProgress calls from the receivers report
                // fromUser false and so do not loop back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time label follows the drag even when the service plays another
                        // playlist, although no seek happens then.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ticks once a second: reads the service position into the bar and label, and reposts itself
     * while the service is still playing. It stops when playback stops, or when seekBar is null
     * after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        // ProgressBar clamps -1 to the minimum of 0, so the bar empties while the
                        // label shows "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Reposting on the bar's own view ties each tick to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Also records the text in statusText, which is saved across recreation and compared against
     * the no_track placeholder by the state receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then cached, for both this label and the total-time label.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queuing
     * several toasts. Null or empty messages are ignored.
     */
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
     * Both buttons use the same listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Connects this screen to the audio service once bound. It shows the current position, starts
     * blinking when paused on this list, and reconciles playlists: an empty service gets this
     * list, and a service holding a matching list has its copy adopted here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // The binder carries a reference to the service instance; from here audioService is
            // usable until onDestroy.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service paused on this list makes the elapsed time blink straight away, as the
            // Paused broadcast would.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist takes this screen's list without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service's object replaces the local one, so both share one current index
                    // and order, and the adapter is pointed at it. A non-matching service list is
                    // left untouched.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                                recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starts track 0 only when a refresh asked for it; the flag is cleared so this
                // happens once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from preferences once the service exists, because
            // setShuffleMode and setRepeatMode may have changed them before the bind.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value, so playTrackAt will
        // bind again.
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * screen's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This guard is checked first for every action, so errors from other playlists do not
            // change the title either.
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf needs the exact constant name of a PlaybackState.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Preparing, Playing and Stopped each stop the blink and force the
                            // time label visible, so it never stays hidden on an off phase.
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused starts the blink timer, which flashes the elapsed-time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop, the title is cleared unless it is already empty or the
                            // no_track placeholder.
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row highlights follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int value = intent.getIntExtra(
                                "com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTime(TimeFormatter.format(value));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // new text is blanked unless the current title is missing or already the
                    // placeholder.
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            // Only a status that is null or equal to the placeholder lets the
                            // incoming text through during Stopped.
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                text = "";
                            }
                        }
                    } else {
                        // Sending an empty string therefore shows "no track" instead of a blank
                        // title.
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");

                    // The error message replaces the title; a missing message leaves it unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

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
     * Reconciles the cache service's records with the playlist off the main thread. It clears
     * downloaded flags whose files are gone, starts queued downloads when the network allows, and
     * moves the playing, streaming or paused state onto the track the service is actually playing.
     * It returns true when any record changed, so the list is redrawn. activity must be set before
     * execute, since it is used without a null check.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * The owning activity, whose playlist, services and file check the task reads.
         */
        Audio289687 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem currentItem;
                boolean queueMatch;
                String uri;
                int count;
                // Both network checks are read once per run, so a network change during the loop
                // does not take effect until the next run.
                boolean cleanup = NetworkState.isCacheAllowed();
                boolean download = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    queueMatch = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    if (queueMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem2 = activity.playlist.getItem(i);

                        if (currentItem2 != null) {
                            uri = currentItem2.uri;

                            boolean currentItem3 = currentItem2.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // The downloaded flag stays only when cleanup is allowed and the
                                // file exists. Example: cleanup false gives !(false) = true, so
                                // every downloaded record is reset.
                                if (cacheItem.downloaded &&
                                        !(cleanup && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading without autoplay, but only when
                                // downloads are allowed, and never for streams.
                                if (download && status == CacheItem.CacheState.QUEUED) {
                                    if (currentItem2.isDownloadable()) {
                                        if (!currentItem2.type.isLiveStream()) {
                                            activity.audioCacheService.download(currentItem2.uri,
                                                            false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record left as playing or streaming for a track the
                                    // service is not playing is set back to STOPPED.
                                    if (!queueMatch || !currentItem3) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The track the service is playing gets STREAMING or PLAYING as it
                            // runs, and PAUSED when paused. A stopped service leaves the record as
                            // it was.
                            if (queueMatch && currentItem3) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-flag pass runs; playback
                    // states are left alone.
                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem2 = activity.playlist.getItem(i);

                        if (currentItem2 != null) {
                            uri = currentItem2.uri;

                            if (activity.audioCacheService.hasItem(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(cleanup && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri,
                                        false);
                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed as Object because the task uses raw AsyncTask types; onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only a run that changed records triggers a list redraw.
            Boolean update = (Boolean) result;

            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced into the service and redrawn. A missing saved
     * playlist triggers expansion. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Worked out before the swap: true when the service has no playlist or one
                // matching the old list, meaning the service should take the new one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio289687_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The stored modes overwrite whatever the delivered playlist carried, so the
                    // toolbar indicators stay correct.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before setupAdapter so the adapter sees the current index aligned with
                    // the service's playing track.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written back right away, through setCurrentPlaylist, as
                    // the manager's current playlist.
                    savePlaylist();

                    // This hands the new list to the service even when syncServicePlaylist
                    // returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState audioState =
                                audioService.getPlaybackState();

                        if (audioState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // When no saved playlist could be loaded, the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio289687_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Same hand-over as the load path; no savePlaylist here, because
                    // expandPlaylist already asked the manager to save after expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner always stops
                // once expansion reports back.
                hideRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289687.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String reason = intent.getStringExtra(
                        "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");

                if (reason != null) {
                    // The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // has an effect, and it stops the spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(reason);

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

    private static boolean sFirstLaunch = true;

    /**
     * Background color of the controls bar, taken from the toolbar swatch.
     */
    private int swatchColor;
    /**
     * True from showTrackInfo until dialog 2's OK or cancel; saved so rotation brings the dialog
     * back.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * All four start true and are not changed in this class, so the sound and share entries depend
     * only on the checks made where they are used.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Track and sound request waiting on a permission or settings answer; -1 means nothing is
     * pending. Both are set together and reset together.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Kept apart from the 1–3 permission request codes, because onActivityResult and
     * onRequestPermissionsResult dispatch on separate values.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.cymelia.gsdcysdvcytccft.AudioActivity";
    /**
     * Path given to every playlist this screen builds, both directly and for expansion.
     */
    private static final String PLAYLIST_NAME = "Audio289687/playlist_772900_703316_289687";

    /**
     * These three keys live in the activity-private preferences written by saveListState.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * File the manager loads and saves; all three manager intents pass it.
     */
    private static final String PLAYLIST_FILENAME = "Audio289687_playlist.json";
    /**
     * Bundle keys only need to match between onSaveInstanceState and onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";


    /**
     * -1 means not resolved yet; onCreate resolves it once per instance.
     */
    int appNameResId = -1;
    /**
     * These codes also name the sound type through the whole permission flow, from request to
     * setItemAsSound.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Context-menu group ids. Each entry's item id is the track position, and
     * onContextItemSelected switches on the group.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_LATER_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int AUDIO_SELECTED_GROUP = 14;
    private static final int PLAY_SELECTED_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_PROGRESS_GROUP = 18;
    private static final int DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast = null;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Whether the playlist is fetched through the manager. It controls onRestart's refresh and
     * onStop's save.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection starts track 0, and then clears the
     * flag.
     */
    private boolean refreshPending;
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    private boolean retainingInstance;
    /**
     * serviceBound follows onServiceConnected and onServiceDisconnected; serviceBinding covers the
     * time between bindService and connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Fixed starting colors, used until applyThemeColors runs in onCreate.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * Built on the main thread when the activity is constructed, so posted runnables touch views
     * safely.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist on screen. It is replaced by the service's matching copy on connect and by each
     * manager result.
     */
    private Playlist playlist;

    /**
     * The running info fetch; cancelled by dialog 3's cancel and by onDestroy, and cleared by
     * showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched; saved across recreation so onCreate can tell a fetch was
     * under way.
     */
    AudioItem pendingItem;

    /**
     * Content of dialog 2. showTrackInfo fills it and onPrepareDialog displays it; it is saved and
     * restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The stream URI whose metadata fetch last failed. It is volatile because the fetch listener
     * may write it off the UI thread while hasNewHtml reads it.
     */
    volatile String lastBadHtml;

    /**
     * View references cached by their setters. seekBar and trackTitleView are reset in onStop so
     * they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;

    /**
     * The refresh menu item, or null when the menu is not built or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Null until the cache service binds. The download and delete actions fall back to starting
     * the service with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and set to null in onStop so a running sync stops when the screen is hidden.
     */
    private SyncCacheTask cacheSyncTask;
    private CacheLoader pendingTask;
    /**
     * On connect, the cache service is told which file to keep this screen's records in. On
     * disconnect the flags and the pending loader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // This name is specific to this screen, so its cache records are kept in their own
            // file.
            audioCacheService.setCurrentCacheFile("Audio289687_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // audioCacheService is left set, so callers still see a non-null service after a
            // disconnect.
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between visible and invisible, making it flash while
     * paused. The state receiver stops it and forces the label visible again on Preparing, Playing
     * and Stopped.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Starts as STREAM, and onStart replaces it with the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
