/*
 * An Android screen that lists one audio playlist, controls playback through a bound AudioService
 * and tracks per-track download state through a bound AudioCacheService. When the playlist needs
 * expanding, it is loaded or expanded by Audio289690_PlaylistManager and arrives later by
 * broadcast; otherwise it is built at once from resource arrays. Button clicks and context actions
 * become service intents, and AudioServiceReceiver feeds state changes back into the buttons, seek
 * bar, title and blinking time display. Shuffle and repeat modes are kept in the shared
 * preferences file "com.cymelia.gsdcysdvcytccft.AudioActivity" and pushed to both the local and
 * the service playlists. Setting a track as a system sound takes a write-settings step and then a
 * storage-permission step, with pendingType and pendingIndex carrying the choice between them.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio289690 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the only
     * shown user and asks it about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Assigned in onCreate. onClick, playTrackAt, the broadcast receivers and the context actions
     * call getAdapter() on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by refreshList to scroll to the saved row and by savePlaylistState to find the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated only when dialog 2 is first created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop, so a background pass never outlives the visible screen.
     */
    private Audio289690.CacheCleanupTask cacheCleanupTask;

    /**
     * The list this screen shows. It stays null until the playlist manager broadcasts a result or
     * onCreate builds one from resources. onServiceConnected and the manager receiver replace it,
     * so the service and the adapter can end up sharing one instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheSession;

    /**
     * Re-found on every updateSeekBar call and nulled in onStop, so no stale view from a previous
     * start is kept.
     */
    private SeekBar seekBar;
    /**
     * Nulled in onStop and playTrackAt. updateSeekBar treats null as a sign that the title must be
     * reloaded from the service.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeCurrent. The blink timer and the Playing state handler change its
     * visibility.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Play and pause are both kept so updatePlayPauseButtons can show exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set true when the activity is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is available. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu entry is kept (true) or removed (false). It is set whenever
     * the playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to expand them. It gates saving the
     * playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only while needRefreshAction holds and the menu has been built. showRefreshIcon and
     * hideRefreshIcon expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog (id 2) is meant to be open. Its OK button and cancel clear
     * it. It is saved so a rotated screen reopens with the same contents.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; it is set to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Field texts for dialog 2. An empty or null value hides that section's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Station statistics for live streams. It is set to an empty string for files and assets,
     * which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup running for the progress dialog (id 3). Cancelling the dialog cancels it, and
     * onDestroy cancels it too.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable in onSaveInstanceState, so
     * a lookup interrupted by recreation can be told apart on restore.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the value passed to the metadata error callback for codes -1 and -3. isNewLastBadHtml
     * compares a stream URI against it before starting another lookup. It is volatile so a write
     * from whichever thread runs that callback is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share text uses it for its
     * fallback app name.
     */
    int appNameResId = -1;
    /**
     * Set from the toolbar swatch and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Replaced by applyToolbarColors. Primary tints the active controls and lit indicators;
     * secondary tints the shuffle and repeat indicators when they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 means no sound-setting choice is pending. Otherwise it holds 1 (ringtone), 2
     * (notification) or 3 (alarm) from the context menu group, and it doubles as the permission
     * request code.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the pending sound choice, kept alongside pendingType across dialogs,
     * the settings screen and the permission callbacks. Every ending path resets both fields to
     * -1.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so rapid mode changes replace the text instead of queueing several
     * toasts.
     */
    private Toast statusToast = null;
    /**
     * Last text written to the title view. It is saved across recreation and compared with the "no
     * track" string to decide whether the title gets blanked.
     */
    private String statusText;

    /**
     * Becomes true only when the player connection reports connected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStop unbinds when
     * either flag is set and clears both, and onStart skips binding while either is set.
     */
    private boolean bindRequested = false;
    /**
     * Non-null means registered. onStart registers a receiver only when its field is null, and
     * onStop unregisters it and nulls the field, so each start and stop pair registers once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheServiceBound;

    /**
     * Feature switches, all on here. Each one gates both the context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share item is pinned to the action bar or removed from the options
     * menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true, track 0 is played once both the playlist and the service are ready (in
     * onServiceConnected or refreshList), and then the flag is cleared. onCreate starts it at
     * false.
     */
    private boolean pendingRefresh;

    /**
     * Taken from the binder's reference on connect. It is null until then and is nulled in
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;

    /**
     * Whether the next blink tick makes the time visible (true) or hides it (false).
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;

    /**
     * Handles binding to AudioService. It reconciles the service's playlist with the local one and
     * then refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, and the cast assumes
            // AudioService bound through a ServiceBinder.
            Audio289690.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio289690.this.serviceBound = true;
            // The seek bar is updated first, then blinking stops for a paused service so the
            // paused time stays steady instead of flashing.
            Audio289690.this.updateSeekBar();
            if (Audio289690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio289690.this.stopBlink();
            }
            // If the service has no playlist, or an empty one, it gets this screen's playlist
            // without autoplay. If its playlist matches ours, ours is replaced by the service's
            // instance, so both sides see the same current index and state, and the adapter is
            // repointed to it.
            if (Audio289690.this.playlist != null && Audio289690.this.audioService != null) {
                Playlist playlist = Audio289690.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio289690.this.audioService.setPlaylist(Audio289690.this.playlist);
                    Audio289690.this.audioService.startIndex = 0;
                    Audio289690.this.audioService.setAutoPlay(false);
                } else {
                    if (Audio289690.this.playlist.matches(playlist)) {
                        Audio289690.this.playlist = playlist;
                        Audio289690.this.audioService.startIndex = 0;
                        Audio289690.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio289690.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A refresh that was requested before the service connected is honoured here by
                // starting track 0.
                if (Audio289690.this.pendingRefresh) {
                    Audio289690.this.playTrackAt(0);
                    Audio289690.this.pendingRefresh = false;
                }

            }

            Audio289690.this.updatePlayPauseButtonsAndIndicators();
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            Audio289690.this.serviceBound = false;
        }
    };

    /**
     * Handles binding to AudioCacheService. On connect it tells the service which cache file
     * belongs to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio289690.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio289690.this.cacheServiceBound = true;
            Audio289690.this.audioCacheService.setCurrentCacheFile("Audio289690_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio289690.this.cacheServiceBound = false;
            Audio289690.this.cacheSession = null;
        }
    };
    /**
     * Null until the cache service connects. Download and delete actions fall back to sending an
     * intent to AudioCacheService when it is null, while cancel, restart and the cleanup pass
     * simply do nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * On each tick, timeCurrentView is shown if blinkOn is true and hidden otherwise, and then
     * blinkOn is flipped. For example, with blinkOn false the time is hidden and blinkOn becomes
     * true, so the next tick shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public final void run() {
            boolean hidden = false;
            if (Audio289690.this.timeCurrentView != null) {
                if (Audio289690.this.blinkOn) {
                    Audio289690.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio289690.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Since hidden is always false, this sets blinkOn to the opposite of its current
                // value.
                Audio289690.this.blinkOn = !Audio289690.this.blinkOn ? true : hidden;
            }

        }
    });
    /**
     * Copies the service position into the seek bar and the time text, then schedules itself again
     * after 1000 ms only while the service reports playing. It stops on its own after a pause or
     * stop, and updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public final void run() {
            if (Audio289690.this.audioService != null) {
                if (Audio289690.this.seekBar != null) {
                    int position = Audio289690.this.audioService.getPosition();
                    // -1 is the service's value for no known position. In that case the time shows
                    // "0:00".
                    if (position != -1) {
                        Audio289690.this.seekBar.setProgress(position);
                        Audio289690.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio289690.this.seekBar.setProgress(position);
                        Audio289690.this.setTimeCurrent("0:00");
                    }

                    if (Audio289690.this.audioService.isPlaying()) {
                        Audio289690.this.seekBar.postDelayed(Audio289690.this.seekBarUpdater, 1000L);
                    }

                }
            }
        }
    };


    /**
     * Lowercases "Audio", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * newColor -1 means the primary color is taken from the text color of the toolbar theme
     * attribute, if that attribute resolves. The secondary color is the theme's inactive variant
     * of primary, or primary itself when no theme attribute is found. Play, pause, prev and next,
     * the title and both times get primary; the shuffle and repeat indicators get secondary until
     * their update methods re-tint them for the current mode.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            primaryColor = newColor;
        }

        // Secondary starts equal to primary, so it still has a value when the theme attribute does
        // not resolve.
        secondaryColor = primaryColor;
        int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
        }

        // Each control is looked up and tinted only if it exists in the inflated layout. SRC_IN
        // keeps each icon's shape and replaces its color.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * The parent counts as reachable when the shared helper reports the "material" parent
     * reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored. Valid ones start
     * playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist position; onContextItemSelected decodes both. Nothing is
     * added for an invalid position. A null item still gets the sound and share entries, under a
     * generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isNotGsmPhone(), which is true when there is no
            // TelephonyManager or the phone type is anything other than PHONE_TYPE_NONE.
            if (ringtoneEnabled && isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * The pending choice is stored first, because both the rationale dialog and the permission
     * result callback read it later. If storage is already granted, the sound is set immediately
     * and the choice is cleared; otherwise the request uses type as its request code, which
     * onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write access to
        // external storage has not been granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                            // Only the positive choice keeps the pending values, because the
                            // permission result needs pendingIndex.
                            case -2:
                                Audio289690.this.pendingType = -1;
                                Audio289690.this.pendingIndex = -1;
                                return;
                            case -1:
                                // pendingType serves as the request code, so a granted result for
                                // code 3 ends in setAsSound(pendingIndex, 4).
                                ActivityCompat.requestPermissions(Audio289690.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio289690.this.pendingType);
                                return;
                            default:
                                Audio289690.this.pendingType = -1;
                                Audio289690.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio289690.this.pendingType = -1;
                        Audio289690.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps menu types to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
            // (alarm). For example, choosing the alarm entry for row 5 calls setAsSound(5, 4).
            // Other type values set nothing.
            switch (type) {
                case 1:
                    this.setAsSound(index, 1);
                    break;
                case 2:
                    this.setAsSound(index, 2);
                    break;
                case 3:
                    this.setAsSound(index, 4);
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio289690_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * 50 is the request code that requestWriteSettingsPermission uses for the system
     * write-settings screen. The result code is ignored, and the permission is checked again
     * directly, because that screen does not report a grant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // When write-settings is now allowed and a choice is still pending, it moves on to
                // the storage-permission step. When write-settings is still denied, the choice is
                // dropped.
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestStoragePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Play, pause and stop only act once the service is
     * bound, while prev and next fall back to moving the local cursor when the service is not
     * playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this screen's playlist and started at the playlist's
                    // current index, or 0 when there is no playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist it owns the position, so the step is
                // delegated to it. Otherwise only the local current index moves, and the list is
                // redrawn to show the new highlight.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode from preferences rather than the playlist, so it
                // stays correct even before a playlist exists.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * The item id is the playlist position and the group id selects the action. An id of -1, or an
     * unknown group, is passed to the base class. Every handled group returns true, even when its
     * guards end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = true;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a system sound needs both write-settings access and storage
                    // permission. Write-settings is checked first, and when it is missing the flow
                    // detours through the settings screen and resumes in onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Group 11 downloads the track and plays it afterwards; group 12 only downloads.
                // Both skip items that are not downloadable and live streams. When the cache
                // service is not bound, they start it with a DOWNLOAD intent that carries the URI
                // and the autoplay flag.
                case 11:
                    if (this.playlist != null) {
                        AudioItem realItem = this.playlist.getItem(index);
                        if (realItem != null && realItem.isDownloadable() && !realItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(realItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", realItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem realItem = this.playlist.getItem(index);
                        if (realItem != null && realItem.isDownloadable() && !realItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(realItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", realItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service, so nothing happens before
                // it connects.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem realItem = this.playlist.getItem(index);
                        if (realItem != null) {
                            this.audioCacheService.cancelDownload(realItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    this.playTrackAt(index);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(index);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the chosen row is the current track of a
                // playlist the service shares with this screen, so pausing some other row cannot
                // stop unrelated playback.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart from the beginning. For the current service track it seeks to 0 and
                // resets the stored cache progress. For any other row it resets the stored
                // progress only, which needs the cache service. The list is redrawn only when
                // something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needsRefresh = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            needsRefresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem realItem = this.playlist.getItem(index);
                        if (realItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(realItem.uri);
                            } else {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", realItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Shares the row's text built by buildNowPlayingText. If that text is empty, it
                // falls back to the "listening to" text with the app name. A missing playlist or
                // item shows an error toast and starts no share.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem realItem = this.playlist.getItem(index);
                            if (realItem != null) {
                                String nowPlaying = this.buildNowPlayingText(realItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts
                // the actual lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            this.pendingTrackItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The order matters: the controls stub must be inflated before the buttons are looked up, and
     * the RecyclerView must exist before refreshList or any playlist path runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio289690_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML. A null
            // result hides the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info state. A non-null pendingTrackItem means a lookup was running
        // when the state was saved.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, an expandable playlist is loaded from its saved JSON, and a
        // non-expandable one is built at once from the resource arrays with the stored modes.
        this.pendingRefresh = false;
        if (!Audio289690_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289690_track_types, R.array.Audio289690_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While the track info dialog is showing or its lookup
                // was pending, 0 is passed instead.
                long maxAgeMillisecs = this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                this.startPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio289690/playlist_772900_703316_289690";
                builder = builder.withResources(this, R.array.Audio289690_track_files, R.array.Audio289690_track_titles, R.array.Audio289690_track_descriptions, R.array.Audio289690_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // While the manager is still busy from an earlier instance, the restored flags are
            // kept. On a fresh start the flags are recomputed. The spinner is shown if an
            // expansion is in progress, and its result arrives through the receiver registered in
            // onStart.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289690_track_types, R.array.Audio289690_track_files);
            }

            if (Audio289690_PlaylistManager.isExpanding(this)) {
                this.showRefreshIcon();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the track info dialog, whose contents onPrepareDialog fills on every show. Id 3
     * builds an indeterminate progress dialog. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not reopened
                // after recreation.
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio289690.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio289690.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) creates a new one. Nothing is done when no lookup is
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio289690.this.pendingTrackTask != null) {
                            Audio289690.this.pendingTrackTask.cancel(true);
                            Audio289690.this.pendingTrackTask = null;
                            Audio289690.this.pendingTrackItem = null;
                            Audio289690.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is either pinned to the action bar or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now. The
     * menu is finished by the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshIcon();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any running lookup and drops the service reference. Unbinding
     * and receiver cleanup were already done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * The shuffle items leave handled false, so the base class also sees them after the mode is
     * changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position and track are saved before expansion replaces the playlist, so
            // the list can scroll back to them.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds share text from the service when it has a track. Its now-playing text is used
            // unless it is empty or equals the "no track" string, and a remote item's URI is
            // appended after a space. With no service track, the local current item is used. When
            // everything comes out empty, the app-name fallback is used.
            case R.id.share:
                String albumName = "";
                String nowPlaying;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        albumName = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (albumName.length() > 0) {
                            albumName = albumName + " ";
                        }
                        albumName = albumName + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    albumName = nowPlaying;
                }

                if (albumName.length() == 0) {
                    albumName = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", albumName);
                this.startActivity(intent);
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    /**
     * Id 2 fills the track info sections; any section whose value is null or empty has its
     * heading, divider and text hidden. Id 3 starts the right lookup for the pending item: station
     * metadata for live streams, an asset descriptor for bundled assets, and a file path
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows the same pattern: a heading, a divider line and a text
                // view, all shown or all hidden together.
                View scrollview = this.trackInfoView.findViewById(R.id.artist_heading);
                View view = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textViewArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textViewArtist != null) {
                        textViewArtist.setText(this.trackInfoArtist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textViewArtist != null) {
                        textViewArtist.setVisibility(View.GONE);
                    }
                }

                scrollview = this.trackInfoView.findViewById(R.id.album_heading);
                view = this.trackInfoView.findViewById(R.id.album_line);
                TextView textViewAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textViewAlbum != null) {
                        textViewAlbum.setText(this.trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }

                scrollview = this.trackInfoView.findViewById(R.id.year_heading);
                view = this.trackInfoView.findViewById(R.id.year_line);
                TextView textViewYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textViewYear != null) {
                        textViewYear.setText(this.trackInfoYear);
                        textViewYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textViewYear != null) {
                        textViewYear.setVisibility(View.GONE);
                    }
                }

                scrollview = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textViewShoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textViewShoutcast != null) {
                        textViewShoutcast.setText(this.trackInfoShoutcast);
                        textViewShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textViewShoutcast != null) {
                        textViewShoutcast.setVisibility(View.GONE);
                    }
                }

                scrollview = this.trackInfoView.findViewById(R.id.description_heading);
                view = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass, when
                            // the restored offset can take effect.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio289690.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (scrollview != null) {
                        scrollview.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Once the lookup starts, the item is kept in pendingTrackItem so the dialog survives
            // recreation.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the network lookup and shows the
                    // dialog at once with empty metadata.
                    if (this.isNewLastBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
                            public final void onError(String html, int code) {
                                // Only error codes -1 and -3 record the value; other errors leave
                                // lastBadHtml unchanged. After an error the progress dialog stays
                                // open until it is cancelled.
                                if (code == -1 || code == -3) Audio289690.this.lastBadHtml = html;
                            }

                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                Audio289690.this.showTrackInfoDialog(item, metadata);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        this.pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        // The tag callback may arrive off the UI thread, so all dialog and field
                        // changes are posted to the handler.
                        public final void onTrackInfo(final TrackInfo tags) {
                            if (Audio289690.this.handler != null) {
                                Audio289690.this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio289690.this.pendingTrackTask = null;
                                        Audio289690.this.pendingTrackItem = null;
                                        Audio289690.this.removeDialog(3);
                                        String title = null;
                                        // A null result means no tags. With no tags, the
                                        // item's own fields are copied as they are, nulls
                                        // included.
                                        if (tags != null) {
                                            // Each item field starts from its value, or "" when
                                            // null, and a non-empty tag overrides it. For example,
                                            // a null item.artist with tags.artist "A" gives "A",
                                            // while an empty tag keeps "".
                                            String artist = item.artist;
                                            if (artist == null) {
                                                artist = "";
                                            }

                                            String albumName = item.album;
                                            if (albumName == null) {
                                                albumName = "";
                                            }

                                            String year = item.year;
                                            if (year == null) {
                                                year = "";
                                            }

                                            String desc = item.description;
                                            if (desc == null) {
                                                desc = "";
                                            }

                                            // The title prefers a non-empty tag title and
                                            // otherwise keeps item.title, which may be null;
                                            // onPrepareDialog then shows the "no title" text.
                                            String avTitle = tags.title;
                                            if (avTitle != null && avTitle.length() > 0) {
                                                title = avTitle;
                                            } else {
                                                title = item.title;
                                            }

                                            String albumArtist = tags.artist;
                                            if (albumArtist != null && albumArtist.length() > 0) {
                                                artist = albumArtist;
                                            }

                                            String avAlbum = tags.album;
                                            if (avAlbum != null && avAlbum.length() > 0) {
                                                albumName = avAlbum;
                                            }

                                            String avYear = tags.year;
                                            if (avYear != null && avYear.length() > 0) {
                                                year = avYear;
                                            }

                                            String avDesc = tags.description;
                                            if (avDesc != null && avDesc.length() > 0) {
                                                desc = avDesc;
                                            }

                                            Audio289690.this.trackInfoTitle = title;
                                            Audio289690.this.trackInfoArtist = artist;
                                            Audio289690.this.trackInfoAlbum = albumName;
                                            Audio289690.this.trackInfoYear = year;
                                            // Files and assets have no station statistics, so that
                                            // section is blanked.
                                            Audio289690.this.trackInfoShoutcast = "";
                                            Audio289690.this.trackInfoDescription = desc;
                                        } else {
                                            // With no tags, the item fields are shown as they are.
                                            Audio289690.this.trackInfoTitle = item.title;
                                            Audio289690.this.trackInfoArtist = item.artist;
                                            Audio289690.this.trackInfoAlbum = item.album;
                                            Audio289690.this.trackInfoYear = item.year;
                                            Audio289690.this.trackInfoShoutcast = "";
                                            Audio289690.this.trackInfoDescription = item.description;
                                        }

                                        // New info always opens scrolled to the top.
                                        Audio289690.this.trackInfoScrollY = 0;
                                        Audio289690.this.showingTrackInfo = true;
                                        Audio289690.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through an AssetFileDescriptor. When the playlist has a
                    // folder, it is prefixed to the path; for example, folder "f" and uri "t.mp3"
                    // open "f/t.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.pendingTrackTask = task;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio289690.this.showTrackInfoDialog(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are passed to the file task by their URI.
                        FileInfoTask task = new FileInfoTask(listener);
                        this.pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item there is nothing to fetch. Removing the dialog is posted so
                // it runs after the current show finishes.
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio289690.this.removeDialog(3);
                    }
                });
            }

        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes each time the menu
     * opens. OFF is the default choice for repeat.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.loadShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.loadRepeatMode();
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
                }

                repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingType set earlier (1, 2 or 3), and results[0] == 0 means
     * granted. Types map to ringtone types 1, 2 and 4 as in requestStoragePermission. The pending
     * values are cleared on every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    this.setAsSound(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    this.setAsSound(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    this.setAsSound(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Only expandable playlists are reconsidered. An EXPANDED status expands the playlist again,
     * and a SAVED status reloads it from file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio289690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                this.startPlaylistLoad(maxAgeMillisecs);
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
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info and menu state under the keys onCreate reads back. The pending item is
     * saved only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read from its view only while it is showing. Otherwise the
        // key is left out and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is re-read on each start so preference changes made elsewhere take
        // effect.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags guard against a second bind while one is pending or active. The START intent
        // with player type 0 is used for binding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it on every
        // stop to match.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter;
        // Service state broadcasts (state, now-playing text, position, track change and error) are
        // received only between onStart and onStop.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // This can run before the service connects; in that case the seek bar is disabled, and
        // onServiceConnected updates it again.
        this.updateSeekBar();
    }

    /**
     * Tears down what onStart set up: services, receivers and the cleanup task. The seek bar and
     * title views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved to file unless the manager is already saving or
        // expanding, which would write it anyway.
        if (this.playlistExpandable && !Audio289690_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }

        // Unbinds whenever a bind was requested, even if no connection has arrived yet, and resets
        // both flags together.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // Collapsing the spinner also clears startProgressWhenReady, so a stopped screen does not
        // reopen with a spinner.
        this.hideRefreshIcon();
    }

    /**
     * -1 means the swatch had no primary color, so the controls bar keeps its background.
     * primaryDarkColor -1 likewise makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * From API 23 writing system settings needs the user's grant through Settings.System.canWrite;
     * older versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the share text for an item. For example, title "T" with album "A" and year "Y" but no
     * artist gives "T (A, Y)", and a remote item adds a space and its URI. An item with no title
     * uses its URI or "". The result is then placed into the "listening to" format string.
     */
    private String buildNowPlayingText(AudioItem playingItem) {
        String productName;
        if (playingItem != null) {
            productName = playingItem.title;
            if (productName != null && productName.length() > 0) {
                String albumName = "";
                String artist = "";
                String year = "";
                albumName = playingItem.album;
                artist = playingItem.artist;
                year = playingItem.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    productName = productName + " (";
                    if (hasAlbum) {
                        productName = productName + albumName;
                        if (hasArtist) {
                            productName = productName + ", " + artist;
                        }

                        if (hasYear) {
                            productName = productName + ", " + year;
                        }
                    } else if (hasArtist) {
                        productName = productName + artist;
                        if (hasYear) {
                            productName = productName + ", " + year;
                        }
                    } else if (hasYear) {
                        productName = productName + year;
                    }

                    productName = productName + ")";
                }

                if (playingItem.isRemote()) {
                    if (productName.length() > 0) {
                        productName = productName + " ";
                    }

                    productName = productName + playingItem.uri;
                }
            } else {
                String uri = playingItem.uri;
                if (uri != null && uri.length() > 0) {
                    productName = playingItem.uri;
                } else {
                    productName = "";
                }
            }
        } else {
            productName = "";
        }

        // A null item still produces the format string, with an empty name.
        return this.getString(R.string.listening_to, productName);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        String resourceId = null;
        switch (ringtoneType) {
            case 1:
                resourceId = this.getString(R.string.ringtone);
                break;
            case 2:
                resourceId = this.getString(R.string.notification_sound);
                break;
            case 4:
                resourceId = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return resourceId;
    }

    /**
     * Needs mounted external storage ("mounted" is Environment.MEDIA_MOUNTED), a playlist and a
     * valid index. Live streams are refused with a toast. The item, folder and type are handed to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem setRingtoneItem = null;
                if (this.playlist.isValidIndex(index)) {
                    setRingtoneItem = this.playlist.getItem(index);
                }

                if (setRingtoneItem != null) {
                    if (setRingtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.isNotGsmPhone() || ringtoneType != 1) {
                        Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneServiceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", setRingtoneItem);
                        setRingtoneServiceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneServiceIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneServiceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The load result comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and a not-loaded result triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.LOAD", null, this, Audio289690_PlaylistManager.class);
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289690_playlist.json");
        loadIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    // Fills the track info fields from the item and, for streams, from the station metadata.
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty metadata is recognised by identity with the shared TrackMetadata.empty()
        // object.
        if (metadata != null && metadata != TrackMetadata.empty()) {

            // The platform line separator is used, so a song title appears after a blank line
            // below the item title.
            String descriptionText = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + descriptionText + descriptionText + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // online 0 reads as offline and any other value as online. Status,
            // current/unique listeners, peak, maximum and bitrate each go on their own line.
            StringBuilder builder = new StringBuilder(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline));

            // Each statistic comes from its own format string, with current and unique listeners
            // sharing one line.
            builder.append(descriptionText)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(descriptionText)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(descriptionText)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(descriptionText)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate));
            this.trackInfoShoutcast = builder.toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Stream dialogs never show artist, album or year, only the item's description.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The pending state is cleared at once. Swapping the progress dialog for the info dialog is
     * posted to the handler because metadata callbacks may arrive off the UI thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio289690.this.removeDialog(3);
                    Audio289690.this.showTrackInfo(item, metadata);
                    Audio289690.this.trackInfoScrollY = 0;
                    Audio289690.this.showingTrackInfo = true;
                    Audio289690.this.showDialog(2);
                    Audio289690.this.isNewLastBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True when the URI is non-null and differs from the recorded value. A null URI gives false,
     * so the dialog opens with empty metadata.
     */
    private boolean isNewLastBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Shuffle on is tinted primary and keeps its current image; off and any other mode reset the
     * image and use secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * The new mode is applied to the local playlist (which is reshuffled for SHUFFLE), then to the
     * service's playlist, and then persisted. Menu callers pass a null message, so no toast
     * appears for them.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            // The service's list is reshuffled only when its order differs from the local one.
            // When both sides share one instance, which onServiceConnected can arrange, the local
            // shuffle above has already reordered it.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(newMode);
        // Saved with commit(), a synchronous write, so the mode is stored before the toast
        // appears.
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one image, and ALL_TRACKS the plain repeat image, both tinted
     * primary; OFF and any other mode use the plain image tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * The mode goes to the service, then to the local playlist, then to preferences. With neither
     * playlist nor service, only the preference and the indicator change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The toast is created once with empty text and then re-texted, so consecutive messages
     * replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }

        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending choice and asks for confirmation. A positive answer opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingType = ringtoneType;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio289690.this.pendingType = -1;
                        Audio289690.this.pendingIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        Audio289690.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio289690.this.pendingType = -1;
                        Audio289690.this.pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio289690.this.pendingType = -1;
                Audio289690.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a constant. The fallbacks below run only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPrefs != null) {
            String defaultShuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = sharedPrefs.getString("PLAYLIST_MODE", defaultShuffleModeName);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The repeat counterpart of loadShuffleMode, stored as "REPEAT_MODE" with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", 0);
        if (sharedPrefs != null) {
            String defaultRepeatModeName = Playlist.RepeatMode.OFF.name();
            String repeatModeName = sharedPrefs.getString("REPEAT_MODE", defaultRepeatModeName);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. When the
     * service's playlist is not the local one and does not match the new one, nothing is attached.
     * When the service holds no playlist, the new one is simply given to it.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.reset() is a static call made before any comparison.
                Playlist.reset();
                // Callers assign this.playlist to newPlaylist before calling, so this checks
                // whether the service already holds that same playlist, in which case no index
                // needs carrying over.
                if (!current.equals(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is used when that entry matches its current
                    // item. Otherwise the new playlist is searched by item, then by URI. For
                    // example, an item at index 4 of the old list that sits at index 6 of the new
                    // one gives index 6.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so the list shows the correct playing or paused
                // marker.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes only the shuffle and repeat indicators from the saved modes;
     * updatePlayPauseButtons handles play and pause visibility.
     */
    private void updatePlayPauseButtonsAndIndicators() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        this.updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        this.updateRepeatIndicator(repeatMode);
    }

    /**
     * True when the service's playlist matches this one, whether or not it is currently playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
    }

    // Checks that the cached copy of the track is present on disk.
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The time is made visible before blinking starts, so the first tick hides it.
     */
    private void startBlink() {
        if (this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.start();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeCurrent("0:00");
    }

    /**
     * Pause is shown only when playback is active and the service holds this playlist; otherwise
     * play is shown. Exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }

        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so scroll and
     * row views are kept. It then scrolls to the row saved by savePlaylistState.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio289690));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            int useScroll = 0;
            if (prefs != null) {
                useScroll = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(useScroll);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist. A paused track of this same playlist is left alone rather than
                // restarted at track 0.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }

        }
    }

    /**
     * Builds a playlist holding only its path, source and modes, publishes it as the manager's
     * current playlist, and sends the resource array ids so the manager fills it. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio289690_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio289690/playlist_772900_703316_289690";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.className = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        // The manager picks this object up through its static current playlist, so it must be set
        // before the intent is sent.
        Audio289690_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289690_track_files);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289690_track_titles);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289690_track_descriptions);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289690_track_types);
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289690_playlist.json");
        // The manager saves after expanding, which is why the expanded handler does not call
        // savePlaylistToFile.
        expandIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshIcon();
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still has the latest
     * title.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and carried out
     * in onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void hideRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Enabled only while the service holds this playlist. The maximum is the track duration, so
     * progress values are in the same units as the service position. The once-per-second updater
     * is started when the service is playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, so the title is reloaded
                    // from the service here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        this.setTimeTotal("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this playlist; otherwise
                // the time label simply follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio289690.this.audioService != null) {
                            if (Audio289690.this.isPlayingCurrentPlaylist()) {
                                Audio289690.this.audioService.seekTo(progress);
                            }

                            Audio289690.this.setTimeCurrent(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }

    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.action.SAVE", null, this, Audio289690_PlaylistManager.class);
        saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289690_playlist.json");
        Audio289690_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Saves the first fully visible row (-1, meaning none, becomes 0) plus the playback state and
     * current index into the activity's private preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Sets the current index first, then reads the row from the adapter at that index. With no
     * adapter, no row or no service, nothing is started. The service gets the playlist with
     * autoplay off and a play action for that index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem playingItem;
        if (adapter != null) {
            playingItem = (AudioItem) adapter.getItem(index);
        } else {
            playingItem = null;
        }

        if (playingItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
                this.startService(intent);
                this.trackTitleView = null;
                // When the service is not bound yet, it is bound with the same intent (flag 1 is
                // BIND_AUTO_CREATE) and onServiceConnected refreshes the UI. When it is bound, the
                // seek bar is refreshed now.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, 1);
                } else {
                    this.updateSeekBar();
                }
            }
        }

    }

    /**
     * A background pass that reconciles the cache service's entries with the playlist. It unmarks
     * downloads whose file is gone, starts queued downloads when allowed, resets stale playing
     * flags and marks the live state of the current item. It returns whether the list needs
     * redrawing.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Object, Object> {
        Audio289690 activity;

        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // When NetworkState.isCacheAllowed() is false, removeTracks is false and every
                // entry marked downloaded is unmarked without checking its file.
                boolean removeTracks = NetworkState.isCacheAllowed();
                boolean downloadTracks = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // The current item counts only when the service plays this playlist.
                    if (isPlayingCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int playlistSize = this.activity.playlist.size();

                    // isCancelled is checked on each step, so cancelling from onStop ends the walk
                    // early.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;
                                    if (removeTracks) {
                                        downloaded = this.activity.isCachedFileAvailable(uri);
                                    }

                                    if (!downloaded) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // This runs after the stop rule, so the current item ends with its
                            // live state: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked, using the same
                    // removeTracks rule.
                    int playlistSize = this.activity.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = false;
                                    if (removeTracks) {
                                        fileAvailable = this.activity.isCachedFileAvailable(uri);
                                    }

                                    if (!fileAvailable) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(needRefresh);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and skips the redraw if the task was cancelled meanwhile.
         */
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!this.isCancelled() && (boolean) needRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reflects player broadcasts in the controls, but only while the service holds this playlist;
     * broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio289690.this.isPlayingCurrentPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // Enum.valueOf throws for a missing or unknown state extra.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (Audio289690.this.audioService != null) {
                                Audio289690.this.setTrackTitle(Audio289690.this.audioService.getNowPlayingText());
                            }

                            Audio289690.this.updatePlayPauseButtons(true);
                            Audio289690.this.startBlink();
                            if (Audio289690.this.seekBar != null) {
                                Audio289690.this.seekBar.setProgress(0);
                            }

                            Audio289690.this.setTimeCurrent("0:00");
                            break;
                        // updateSeekBar restarts the position updater. The time is forced visible
                        // because blinking may have stopped while it was hidden.
                        case Playing:
                            Audio289690.this.updateSeekBar();
                            Audio289690.this.updatePlayPauseButtons(true);
                            Audio289690.this.stopBlink();
                            if (Audio289690.this.timeCurrentView != null) {
                                Audio289690.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio289690.this.updatePlayPauseButtons(false);
                            Audio289690.this.stopBlink();
                            break;
                        // A stop resets the seek bar, shows play, blinks the time and blanks the
                        // title unless it already reads "no track".
                        case Stopped:
                            Audio289690.this.resetSeekBar();
                            Audio289690.this.updatePlayPauseButtons(false);
                            Audio289690.this.startBlink();
                            if (Audio289690.this.statusText != null && !Audio289690.this.statusText.equals(Audio289690.this.getString(R.string.no_track))) {
                                Audio289690.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so row markers follow playback.
                    RecyclerView.Adapter adapter = Audio289690.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio289690.this.seekBar != null) {
                        // A missing position extra is treated as 0.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        Audio289690.this.seekBar.setProgress(position);
                        Audio289690.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes "no track". Non-empty text that arrives while the service
                    // is stopped is blanked, unless the title already reads "no track".
                    String nowPlayingText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio289690.this.audioService != null && Audio289690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio289690.this.statusText != null && !Audio289690.this.statusText.equals(Audio289690.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio289690.this.getString(R.string.no_track);
                    }

                    Audio289690.this.setTrackTitle(nowPlayingText);
                } else if (!"com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio289690.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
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
     * Acts on playlist manager results: loaded or expanded playlists are adopted, a failed load
     * starts an expansion, and an expansion error hides the spinner. Saved results are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            String statusText;
            boolean isSameAndService;
            Playlist.ShuffleMode shuffle;
            Playlist.RepeatMode repeat;
            Playlist tmpPlaylist;
            if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio289690.this.audioService != null) {
                    // Worked out before this.playlist is replaced, so it compares the service's
                    // playlist with the old local one. It is true when the service has no playlist
                    // or that playlist matches.
                    isSameAndService = Audio289690.this.audioService.getPlaylist() == null || Audio289690.this.audioService.getPlaylist().matches(Audio289690.this.playlist);
                } else {
                    isSameAndService = false;
                }

                repeat = Audio289690.this.loadRepeatMode();
                shuffle = Audio289690.this.loadShuffleMode();
                // The manager's playlist is adopted with the saved modes, attached to the service
                // and shown. A null playlist changes nothing.
                if ((tmpPlaylist = Audio289690_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio289690.this.playlist = tmpPlaylist;
                    Audio289690.this.playlist.repeatMode = repeat;
                    Audio289690.this.playlist.shuffleMode = shuffle;
                    Audio289690.this.attachPlaylist(Audio289690.this.playlist);

                    Audio289690.this.refreshList();
                    Audio289690.this.updatePlayPauseButtonsAndIndicators();
                    // The loaded playlist is written back through the manager right away.
                    Audio289690.this.savePlaylistToFile();
                    // A service that was following this screen gets the new list even when
                    // attachPlaylist declined to attach it.
                    if (isSameAndService) {
                        Audio289690.this.audioService.setPlaylist(Audio289690.this.playlist);
                        Audio289690.this.audioService.startIndex = 0;
                    }

                    Audio289690.this.updateSeekBar();
                    if (Audio289690.this.audioService != null && Audio289690.this.isPlayingCurrentPlaylist() && Audio289690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio289690.this.stopBlink();
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Audio289690.this.expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio289690.this.audioService != null) {
                    isSameAndService = Audio289690.this.audioService.getPlaylist() == null || Audio289690.this.audioService.getPlaylist().matches(Audio289690.this.playlist);
                } else {
                    isSameAndService = false;
                }

                repeat = Audio289690.this.loadRepeatMode();
                shuffle = Audio289690.this.loadShuffleMode();
                if ((tmpPlaylist = Audio289690_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio289690.this.playlist = tmpPlaylist;
                    Audio289690.this.playlist.repeatMode = repeat;
                    Audio289690.this.playlist.shuffleMode = shuffle;
                    Audio289690.this.attachPlaylist(Audio289690.this.playlist);

                    Audio289690.this.refreshList();
                    Audio289690.this.updatePlayPauseButtonsAndIndicators();
                    if (isSameAndService) {
                        Audio289690.this.audioService.setPlaylist(Audio289690.this.playlist);
                        Audio289690.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist was produced.
                Audio289690.this.hideRefreshIcon();
            } else if (!"com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cymelia.gsdcysdvcytccft.Audio289690.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status is acted on. PlaylistStatus.valueOf throws for
                // an unknown status name.
                statusText = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio289690.this.hideRefreshIcon();
                            break;
                        default:
                            break;
                    }

                }
            }

        }
    }
}
