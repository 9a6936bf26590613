/*
 * Runs a screen that lists one fixed set of audio tracks, drives playback through a bound
 * AudioService, and offers cache, track-info, share and ringtone actions for each row. Playback
 * commands go to the service as intents. Service state comes back as broadcasts, which
 * AudioServiceReceiver applies only while the service holds a playlist matching this screen's. The
 * playlist is either built at once from resource arrays or, when it can be expanded, loaded,
 * expanded and saved as JSON by Audio289592_PlaylistManager, whose result broadcasts replace the
 * playlist field and hand it to the service. Shuffle and repeat modes live in shared preferences
 * and are pushed to both playlists on change, while onStart binds the services and registers
 * receivers that onStop releases.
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
import android.text.TextUtils;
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
 * Acts as the click listener for the transport buttons and as the item and context-menu listener
 * for the PlaylistAdapter rows, so each user action on the screen is handled by methods of this
 * class.
 */
public class Audio289592 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289592_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent screen is left to the shared static helper, which is given this
     * activity and the literal key it checks.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Row taps arrive here with the adapter position. A negative index, such as -1, is dropped;
     * any other index starts that track at once through playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each added item uses the track index as its item id and an action code as its group id: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected reads both
     * back. Nothing is added when the playlist is null or the index is out of range.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            // A null track still gets the ringtone, notification, alarm and share items, but under
            // a generic header and without the track info entry.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isCellularPhone reports a phone radio, the same
            // check setRingtoneForTrack makes again before it acts.
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for a track: the title, then any tags in parentheses, then the uri for
     * remote tracks, all passed into the listening_to format string. For a null item the format
     * string is filled with an empty string.
     */
    private String trackLabel(AudioItem item) {
        String track = "";
        if (item != null) {
            track = item.title;
            if (track != null && track.length() > 0) {
                String tagInfo = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Tags are joined with commas in the order artist, album, year, and blank ones are
                // skipped. For example, title Song with an empty artist, album Blue and year Y
                // gives Song (Blue, Y). With no tags at all nothing is appended, not even empty
                // parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    tagInfo = " (";
                    if (haveArtist) {
                        tagInfo += artist;
                        if (haveAlbum) {
                            tagInfo += ", " + album;
                        }
                        if (haveYear) {
                            tagInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        tagInfo += album;
                        if (haveYear) {
                            tagInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        tagInfo += year;
                    }
                    tagInfo += ")";
                }
                track += tagInfo;
                // For a remote track the uri follows the title after a single space, so the shared
                // text also names where the track lives.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                // Without a title the label falls back to the uri alone, and tags are ignored even
                // if present.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                } else {
                    track = "";
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of setting a sound. It makes sure WRITE_EXTERNAL_STORAGE is granted before
     * calling setRingtoneForTrack. ringtoneType is the menu code 1 to 3 and is also the permission
     * request code, so onRequestPermissionsResult can tell which sound to set; index is the
     * playlist position.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int index) {
        // Both pending values are stored first because a grant arrives later in
        // onRequestPermissionsResult, which reads pendingPermType to find the track and then
        // resets both values to -1.
        pendingPermRequest = ringtoneType;
        pendingPermType = index;
        if (ContextCompat.checkSelfPermission(Audio289592.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user has denied the permission before, a rationale dialog is shown, and the
            // system request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio289592.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // showPermissionDialog wires the same listener to OK and Cancel,
                                // so the button is told apart by which. Any answer other than OK
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest still equals ringtoneType here, so
                                        // the request code is the 1 to 3 menu code.
                                        ActivityCompat.requestPermissions(Audio289592.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system dialog is requested directly, with the
                // menu code as the request code.
                ActivityCompat.requestPermissions(Audio289592.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // request codes 1..3 map to ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setRingtoneForTrack(index, 1);
                    break;
                case 2:
                    setRingtoneForTrack(index, 2);
                    break;
                case 3:
                    setRingtoneForTrack(index, 4);
                    break;
            }
            // The pending values are cleared only on this granted path. The request paths above
            // leave them in place for the result callbacks.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * List of tracks. Its adapter is a PlaylistAdapter that refreshPlaylistView creates once and
     * then reuses.
     */
    protected RecyclerView recyclerView;

    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist that Audio289592_PlaylistManager must load
     * or expand. It decides whether onRestart reloads and onStop saves the playlist file, and it
     * survives rotation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Request to start the first track once both a playlist and the service are available.
     * onCreate sets it false, and onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();

    /**
     * Background task fetching track details behind the progress dialog. It is kept so the
     * dialog's cancel, onDestroy or completion can cancel or forget it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from MetadataTask's error callback and read by isHtmlChanged, which compares a track
     * uri with it. It is volatile so a write made on another thread is seen.
     */
    volatile String lastHtml;
    private static boolean enabled = true;

    /**
     * Request code 50 comes from requestWriteSettings, which opens the system write-settings
     * screen. On return the access is checked again instead of reading resultCode. If access is
     * granted and a request is still pending, the flow continues with the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingPermRequest != -1 && pendingPermType != -1) {
                        setRingtoneWithPermission(pendingPermRequest, pendingPermType);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, extras);
    }

    /**
     * Set when the activity hands over a non-configuration instance across a configuration change,
     * and cleared in onPause.
     */
    private boolean retainedInstance;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play, pause and stop need a bound service and are ignored without
     * one. Previous and next fall back to moving the local cursor when the service is playing a
     * different playlist.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play first hands this playlist to the service, then asks it to start at the
                // playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio289592.this, audioService.getClass());
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio289592.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio289592.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The previous action is sent only when the service holds a playlist matching this
                // one. Otherwise only the highlighted row moves, playback does not start, and the
                // adapter is refreshed to show the change.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio289592.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio289592.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio289592.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio289592.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states. setShuffleMode stores the new mode and shows
                // the given confirmation toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id and uses the item id as the playlist index.
     * Every handled group returns true, even if its action did nothing. Unknown groups and an item
     * id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean result;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm follow one pattern. With write access to system
                // settings, the storage-permission step follows at once. Without it,
                // requestWriteSettings asks for that access first and onActivityResult resumes the
                // flow.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                // Shares the trackLabel text as plain text, falling back to the app name when the
                // label is empty. A null playlist or track only shows an error toast.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String m = trackLabel(track);
                                if (m.length() == 0) {
                                    m = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, m);
                            } else {
                                Toast.makeText(Audio289592.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio289592.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the track and opens progress dialog 3. Its onPrepareDialog starts the
                // background fetch and later replaces it with info dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads are allowed only for downloadable tracks that are not live streams.
                // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                // starts AudioCacheService with the uri and the autoplay flag, which is true here.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous case but with autoplay false. The inner break skips the
                // intent when the bound service has already taken the request.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice is ignored
                // without any message.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track the same way a row tap does.
                case 14:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track. Choosing them on any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets a track's progress to zero. If the row is the current track of the shared
                // playlist, the player is also rewound. For any other track only the stored cache
                // progress is cleared, which needs the bound cache service. The list is redrawn
                // only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly through the bound service or, when
                // unbound, through a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Returns at once, so the result = true below is skipped for unknown groups.
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Wires the controls and the list after super.onCreate, restores what onSaveInstanceState
     * wrote, then either builds the playlist at once or leaves it to Audio289592_PlaylistManager.
     * The audio service is not touched here; binding happens in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289592_activity_title);
        // The controls bar comes from a ViewStub. View.NO_ID keeps the inflated layout's own ids,
        // and the buttons below are looked up only after the inflate.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other controls only need their click listener.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that changes to its content do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        boolean pendingTrackIsActive = false;
        // The keys match those written in onSaveInstanceState. pendingTrackIsActive records that a
        // track info fetch was running when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                pendingTrackIsActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status line goes back on the title view right away, so the text shown
            // before rotation reappears.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // progressPending and needRefresh let onCreateOptionsMenu rebuild the refresh item and
            // its spinner as they were.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so no track starts by itself when the playlist or the service
        // arrives.
        autoPlayPending = false;

        // A new load starts only when the manager is idle. Otherwise its pending result arrives
        // later through PlaylistManagerReceiver.
        if (!Audio289592_PlaylistManager.isLoadingOrExpanding(Audio289592.this)) {
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio289592_track_types,
                            R.array.Audio289592_track_files);
                    if (playlistExpandable) {
                        // needRefresh makes onCreateOptionsMenu keep the refresh item for
                        // expandable playlists.
                        needRefresh = true;
                        // 86400000 ms is one day and is passed as the maximum age of the saved
                        // file. While the info dialog is open or being prepared, the age passed is
                        // 0.
                        long ttl = 86400000L;
                        if (showingTrackInfo || pendingTrackIsActive) {
                            ttl = 0;
                        }
                        startPlaylistLoad(ttl);
                    } else {
                        // A playlist that cannot be expanded is built here from the track resource
                        // arrays, using the stored shuffle and repeat modes, and shown at once
                        // without a round trip to any service.
                        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                        expander.path = "Audio289592/playlist_772900_703316_289592";
                        expander = expander.withResources(this, R.array.Audio289592_track_files,
                                R.array.Audio289592_track_titles,
                                R.array.Audio289592_track_descriptions,
                                R.array.Audio289592_track_types);
                        expander.source = Playlist.PlaylistSource.AUTOMATIC;
                        expander.shuffleMode = currentShuffleMode();
                        expander.repeatMode = currentRepeatMode();
                        expander.className = getClass().getName();
                        playlist = expander.build();
                        refreshPlaylistView();
                    }
                } else {
                    // While a load or expansion is running, only a fresh start recomputes the
                    // flag, because a rotation has already restored it above. An expansion in
                    // progress also shows the refresh spinner.
                    if (savedInstanceState == null) {
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio289592_track_types,
                                R.array.Audio289592_track_files);
                        needRefresh = playlistExpandable;
                    }
                    if (Audio289592_PlaylistManager.isExpanding(Audio289592.this)) {
                        showRefreshMenuItem();
                    }
                }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(Audio289592.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a highlight.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while those
     * details are fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear showingTrackInfo. onSaveInstanceState
                                // saves that flag, and onCreate uses it to choose a maximum age of
                                // zero for the playlist load.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio289592.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // pending track, but only while a task is recorded. removeDialog discards
                        // the dialog, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu and trims it. The share item stays, as an always-visible action
     * icon, only when shareMenuShown is set, and the refresh item stays only when needRefresh is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = false;
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int ICON =R.drawable.ic_share_black_24dp;
                    item.setIcon(ICON);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so showRefreshMenuItem and hideRefreshMenuItem can expand or
        // collapse its action view. A spinner requested before the menu existed is shown now,
        // through progressPending.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(mi, menu, false);
        return result;
    }

    /**
     * Stops the blink timer and any track info fetch, and drops the pending track and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Repeat options need a playlist and count as handled only when one exists. Shuffle options
     * leave result false, so after setShuffleMode runs the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = false;
        final int id = menuItem.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }  else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        }  else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio289592.this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }  else if (id == R.id.share) {
            String m = "";
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    m = getString(R.string.listening_to, name);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (m.length() > 0) {
                        m += " ";
                    }
                    m += track.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    m = trackLabel(track);
                }
            }
            if (m.length() == 0) {
                m = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, m);
            startActivity(shareIntent);
            result = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio289592.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Saves scroll position, playback state and current index on every pause, so
     * refreshPlaylistView can restore the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, which survive rotation. Dialog 3 starts the
     * fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is set unless showingTrackInfo is true.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, status and description each have a heading, a divider
                    // and a text view. All three are shown together when the value is non-empty
                    // and hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset saved before rotation is applied in a posted
                            // runnable, so it runs after the dialog has laid out the new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The pending track is copied to a final local so the callbacks below keep the right
            // item even if pendingTrack changes meanwhile.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams get server metadata from MetadataTask. Other tracks get their tags
                // from a file or asset reader.
                if (track.type.isLiveStream()) {
                    // A fetch starts only when the uri differs from lastHtml. When they are equal
                    // the dialog is shown at once with empty metadata, which showTrackInfo turns
                    // into the plain title.
                    if (isHtmlChanged(track.uri)) {
                        pendingTrack = track;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata) {
                                onTrackMetadataReady(track, metadata);
                            }

                            @Override
                            public final void onError(final String html, final int code) {
                                // Only error codes -1 and -3 store the returned text in lastHtml;
                                // other codes leave it unchanged.
                                if (code == -1 || code == -3) lastHtml = html;
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        onTrackMetadataReady(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    // The result is posted to handler, so the dialog and field updates run on the
                    // main thread where the handler was created.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                Runnable action = new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        // With no usable tags at all, the title comes from the
                                        // playlist entry, and a blank tag title also falls back to
                                        // it. Example: info with artist Ann and no title gives the
                                        // track's own title with Ann as the artist.
                                        if (info == null || (TextUtils.isEmpty(info.title) && TextUtils.isEmpty(info.artist)
                                                && TextUtils.isEmpty(info.album) && TextUtils.isEmpty(info.year))) {
                                            trackInfoTitle = track.title;
                                        } else {
                                            trackInfoTitle = info.title;
                                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                                trackInfoTitle = track.title;
                                            }
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        }
                                        // Status text and scroll offset are reset. The description
                                        // comes from the playlist entry, not from the file.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                                handler.post(action);
                            }
                        }
                    };
                    // Asset tracks are opened relative to the playlist folder. For folder music
                    // and uri a.mp3 the path is music/a.mp3; an empty or null folder leaves the
                    // uri as it is.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = track.uri;
                            String parentPath = playlist != null ? playlist.folder : null;
                            if (parentPath != null && !"".equals(parentPath)) {
                                path = parentPath + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio289592.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any track that is neither an asset nor a live stream is read by
                        // FileInfoTask from its uri.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track, the progress dialog just closes with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio289592.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects the preferences even when the control bar changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = false;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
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
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and are translated to ringtone types the
     * same way as on its granted path, while pendingPermType carries the track index. A denied
     * grant does nothing. The pending values are cleared in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Returning to a stopped screen reloads an expandable playlist. EXPANDED status triggers a new
     * expansion, SAVED loads the file with a one-day maximum age, and any other status leaves the
     * playlist as it is. AdHelper.refresh also runs only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status;
            status = Audio289592_PlaylistManager.readStatus(Audio289592.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ttl = 86400000L;
                startPlaylistLoad(ttl);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private Playlist playlist;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is read from the
     * live ScrollView only while the dialog is showing; otherwise it is not written, and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv_view = trackInfoView.findViewById(R.id.scrollview);
            if (sv_view != null) {
                trackInfoScrollY = sv_view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the three receivers that onStop releases. The
     * bind-requested flag prevents a second bind of the audio service when playTrack has already
     * asked for one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(Audio289592.this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 go into the bind intent. The activity gets the
            // service instance in onServiceConnected.
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null,
                    Audio289592.this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, which matches the
        // unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created only when null. onStop nulls them after unregistering, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
                    IntentFilter playlistFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.ERROR");
                    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistReceiver = new PlaylistManagerReceiver();
                    if (playlistReceiver != null) {
                        registerReceiver(playlistReceiver, playlistFilter);
                        }
                }
        // Refreshes the seek bar now. Before the service connects this only disables it, and
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Reverses onStart. It saves the playlist file unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio289592_PlaylistManager.isSavingOrExpanding(Audio289592.this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Also unbinds when a bind has only been requested, because bindService has already
        // registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next updateSeekBar and setTrackTitleText look them up
        // again. A null titleView also makes updateSeekBar rewrite the title from the service.
        titleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    /**
     * Background colour for the controls bar, taken from the toolbar palette.
     */
    private int toolbarSwatch;

    /**
     * A swatch of -1 leaves the controls background unchanged. The highlight is always passed on,
     * and there too -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int highlight) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(highlight);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Last text put on the title view. It survives rotation and lets the receivers check whether
     * the no_track text is showing.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by the fetch callbacks and saved across rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null from the context-menu choice until the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * True while info dialog 2 is open; its OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Menu code 1 to 3 of a ringtone request waiting for a permission answer, or -1 when none is
     * pending.
     */
    private int pendingPermRequest = -1;
    /**
     * Despite its name, the playlist index of the track for that request; -1 when none is pending.
     */
    private int pendingPermType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * highlightColor is used for active controls and themeColor for dimmed ones. applyThemeColors
     * recomputes both.
     */
    private int highlightColor = -536870913;

    private int themeColor = -536870913;

    /**
     * Refresh item of the current menu, or null before the menu exists or after the item was
     * removed. progressPending remembers a spinner request made while it was null.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * serviceBound follows the connection callbacks. serviceBindRequested marks a bind call that
     * has not been undone yet, so onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Applies AudioService broadcasts to the controls only while the service's playlist matches
     * this screen's. Broadcasts about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // A stopped player clears a real title but keeps the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                    }
                    // Every state change redraws the list so each row can show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. A non-empty text that arrives
                    // while the player is stopped and a real title is showing blanks the title
                    // instead.
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a missing message changes nothing.
                    String error = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Service instance taken from the binder. It is null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Gets the service from its binder and reconciles playlists. An empty service playlist
     * receives this one. A matching one replaces this activity's copy, so both use the same object
     * and the adapter shows the service's position. A service playlist that does not match is left
     * alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder<AudioService> translator = (ServiceBinder<AudioService>)service;
            audioService = translator.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is paused on this playlist starts the blinking time display at once.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A pending autoplay starts track 0 once the playlist has been handed over.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons are set from the stored modes after connecting, since these may differ from
            // what the layout showed.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                }
            else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioCacheService cacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player state. The
     * activity field must be set before execute, because doInBackground reaches the playlist and
     * both services through it. It returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio289592 activity;

        @Override
        protected final Boolean doInBackground(Void... p) {
            boolean result = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // NetworkState is asked once per run, so every track in one pass sees the same
                // settings.
                boolean purgeOnLowSpace = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                boolean currentMatches = false;
                if (activity.audioService != null) {
                    currentMatches = currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem playingTrack;
                    // When the service plays another playlist, the playing track is taken as
                    // AudioItem.empty(), so no entry counts as playing.
                    if (currentMatches) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        playingTrack = AudioItem.empty();
                    }
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is marked not downloaded when
                                    // isCacheAllowed is false, the uri is empty, or the cached
                                    // file no longer exists. Example: a downloaded entry whose
                                    // file was removed has its flag cleared, and the pass reports
                                    // a change.
                                    if ((!purgeOnLowSpace || activity.cacheService == null ||
                                            uri == null || uri.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed,
                                // except for live streams and tracks that cannot be downloaded.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else {
                                    // Otherwise, an entry still marked PLAYING or STREAMING that
                                    // is not the service's current track is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!currentMatches || !isPlayingTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (currentMatches && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if ((!purgeOnLowSpace || activity.cacheService == null ||
                                            uri == null || uri.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Running sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cachePlaylist;

    /**
     * Gets the cache service from its binder and selects the cache file named for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder<AudioCacheService> translator = (ServiceBinder<AudioCacheService>)service;
            cacheService = translator.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCacheFile("Audio289592_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // cacheService stays set after a disconnect; only the bound flag and cachePlaylist are
            // cleared.
            cacheBound = false;
            cachePlaylist = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;

    /**
     * Applies Audio289592_PlaylistManager results. A loaded or expanded playlist replaces the
     * activity's playlist, keeps the stored shuffle and repeat modes, and is synced with the
     * service and redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service exists and
                // has either no playlist or one matching the old local playlist. Example: a
                // service playing another screen's playlist gives false, so the service keeps its
                // own list.
                boolean equivalentPlaylists = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    equivalentPlaylists = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Audio289592_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // A loaded playlist is written back through the manager at once.
                    savePlaylistToFile();
                    // equivalentPlaylists is false whenever audioService is null, so the service
                    // is present inside this branch.
                    if (equivalentPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean equivalentPlaylists = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    equivalentPlaylists = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Audio289592_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (equivalentPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hides the refresh spinner even when the manager returned no playlist.
                hideRefreshMenuItem();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; other statuses are
                // ignored.
                String status = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing ttl along as the maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long ttl) {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.LOAD", null,
                Audio289592.this, Audio289592_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289592_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * Starts a rebuild. Through its static setter, the manager gets a playlist built from just the
     * path and the current modes, along with the resource array ids to fill it from, and it saves
     * the file afterwards. The spinner shows until the result broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio289592_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio289592.this);
        expander.path = "Audio289592/playlist_772900_703316_289592";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        Audio289592_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289592_track_files);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289592_track_titles);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289592_track_descriptions);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289592_track_types);

        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289592_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenuItem();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks for a save to
     * the same JSON file the loader reads.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289592.PlaylistManager.action.SAVE", null,
                Audio289592.this, Audio289592_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                "Audio289592_playlist.json");
        Audio289592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Takes over the position and player state of the service's playlist when it is the same list.
    private void syncWithServicePlaylist(final Playlist loaded) {
        // Nothing happens without both a service and a loaded playlist.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service already holds the activity's playlist object, no index is copied.
                // For another object the loaded list must match it; otherwise the method returns
                // and the service keeps its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service list's index is used while it still points at the item the
                    // service reports as current. Otherwise the current item is searched for in
                    // the loaded list, first as the same item and then by uri. Example: a service
                    // index of -1 with the current item at position 4 of the loaded list selects
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the loaded list's index untouched.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, so rows show playing or
                // paused correctly.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // The service ends up holding the loaded playlist on every path except the early
            // return above.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playlist. The adapter is created on first use and reused afterwards, then the list
     * scrolls to the row stored by savePlaylistState, or to 0 when none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio289592));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending autoplay runs only with a service. Track 0 starts when the player is
            // stopped, or paused on another playlist. The request is dropped either way, so it
            // fires at most once.
            if (autoPlayPending && playlist != null) {
                if (audioService != null) {
                    boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !matchingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The stored preference supplies the repeat mode, with the OFF name used when nothing is
     * stored. The fallbacks to the playlist and service apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * The stored preference supplies the shuffle mode, with the SEQUENTIAL name used when nothing
     * is stored. The fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, saving -1 (as for an empty list) as 0, plus the
     * playback state and current index. commit writes synchronously, so the values are stored
     * before the method returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * True only when both exist and the service's playlist matches this one. Most controls use it
     * to choose between driving the service and changing local state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Runtime write-settings access exists from API 23; earlier versions count as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Also true when no TelephonyManager is returned, so only a device reporting PHONE_TYPE_NONE
     * counts as not a phone.
     */
    private boolean isCellularPhone() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores it under
     * REPEAT_MODE, which currentRepeatMode reads. A null or empty toastText, as passed from the
     * options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist. The service playlist is reshuffled only when
     * its order differs from the local one, so a shared or identically ordered list is not
     * shuffled twice. Turning shuffle off only changes the mode field here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Opens the system screen that grants this package write access to settings; its return
     * arrives in onActivityResult with request code 50. Any answer other than OK, including
     * cancelling, drops the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingPermRequest = ringtoneType;
        pendingPermType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the button id.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Feature switches for the context and options menus; all start enabled.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Empty messages are ignored. The Toast is created once and reused.
     */
    private void showToast(final String message) {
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

    int appNameResId = -1;
    /**
     * Sets control colours. A color of -1 reads the text colour of the toolbar theme; any other
     * value is used as the highlight. themeColor is the inactive variant derived from the
     * highlight, or the highlight itself when the theme attribute is missing.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(Audio289592.this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.highlightColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Audio289592.this, resId));
            }
        } else {
            this.highlightColor = color;
        }
        this.themeColor = this.highlightColor;
        int resId = ThemeUtils.resolveAttr(Audio289592.this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.themeColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(Audio289592.this, resId), this.highlightColor);
        }
        // Play, pause, previous, next and the time and title texts use the highlight. Shuffle and
        // repeat start dimmed, and their update methods recolour them according to the mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the highlight. SEQUENTIAL and any other
     * value reset the drawable and dim it.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause when the flag is set and the service is playing this playlist, and play
     * otherwise. Example: with the service playing another screen's list, updatePlay true still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean updatePlay) {
        updatePlay = updatePlay && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF is dimmed. ONE_TRACK uses the repeat-one drawable with the highlight, and ALL_TRACKS
     * uses the plain drawable with the highlight.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Also records the text in statusText, for the saved state and for the no_track checks in the
     * receiver.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the seek bar back to the start and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Before the menu exists, the request is remembered in progressPending, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending so a later menu rebuild does not show the spinner again.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * While paused, toggles the elapsed time between visible and invisible on each tick. A null
     * currentTimeView skips the toggle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when currentTimeView is known, and leaves the time visible whichever phase the
     * blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms only while the
     * service is playing, so it stops by itself after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again each time, because onStop clears it. The bar is enabled only for
     * this playlist, with its maximum set to the track duration. User drags seek the service only
     * while it plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, as after onStop or playTrack, means the title must be
                    // rewritten from the service.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second ticker while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress,
                                                        final boolean fromUser) {
                        // Only user drags seek. setProgress calls from the ticker arrive with
                        // fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private int displayRotation = -1;

    /**
     * Analytics event name built from the activity type; "Audio" lowercased gives audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Sets the playlist cursor first, so the service receives the list already pointing at
     * trackIndex, then asks it to play that index. Nothing is sent when the adapter has no item at
     * that index or there is no service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startPlayerIntent = new Intent(audioService.getPlayAction(), null,
                    Audio289592.this, audioService.getClass());
            startPlayerIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", trackIndex);
            startService(startPlayerIntent);
            // Clearing titleView makes the next updateSeekBar write the new track's title.
            titleView = null;
            // Without a bound service, the same play intent is used to bind, and
            // onServiceConnected then updates the seek bar; otherwise it is updated now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startPlayerIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Final step of setting a sound. External storage must be mounted, the index must point at a
     * track, live streams are refused, and type 1 (ringtone) needs a phone radio. The track, its
     * folder and the type go to SetRingtoneService, whose result broadcasts SetRingtoneReceiver
     * receives.
     */
    private void setRingtoneForTrack(final int position, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio289592.this, getString(
                    R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(position)) {
                track = playlist.getItem(position);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(Audio289592.this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (isCellularPhone() || (ringtoneType != 1)) {
                        Intent intent = new Intent(Audio289592.this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio289592.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(Audio289592.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio289592.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the task and the pending track at once, then on the main thread swaps the progress
     * dialog for the info dialog.
     */
    private void onTrackMetadataReady(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Without metadata, or with the shared empty instance, the dialog shows just the title.
     * Otherwise the current song is appended after a blank line, and a five-line status block is
     * built from the listener counts and the bitrate. Example: title Radio and song Tune give
     * Radio, an empty line, then Tune.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The comparison with TrackMetadata.empty() is by reference.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String row = System.getProperty("line.separator");
            String np = metadata.getSongTitle();
            if (np.length() > 0) {
                trackInfoTitle = item.title + row + row + np;
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    ((metadata.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + row +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + row +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + row +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            row + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when url is non-null and differs from lastHtml; a null url gives false.
     */
    private boolean isHtmlChanged(final String url) {
        boolean result = false;
        if (url != null && !url.equals(lastHtml)) {
            result = true;
        }
        return result;
    }
}
