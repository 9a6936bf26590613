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
 * The activity is its own click listener for the six control buttons and, through refreshList, the
 * item-click and context-menu listener for PlaylistAdapter, so row taps and long presses arrive in
 * onItemClick and onCreateItemContextMenu with the row's playlist index.
 */
public class Audio289660 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances and used only by isParentReachable to ask whether a "material"
     * parent screen can be reached.
     */
    private final static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


    /**
     * Constant returned by isToolbarEnabled, so this screen always asks the base class for a
     * toolbar.
     */
    private final static boolean enabled = true;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null, so a start and stop pair never registers it
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list the RecyclerView shows. The manager broadcasts replace it with a new instance, and
     * onServiceConnected may swap it for the service's own instance so both sides share one object
     * and its current index.
     */
    private Playlist playlist;


    /**
     * Runs on every return to the foreground. The bind requests are asynchronous, so audioService
     * and cacheService may still be stale or null when the receivers are registered and
     * updateSeekBar runs at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reads the default play mode from PodcastPreferences into playerType on every start,
        // replacing the STREAM default set at construction.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Skips binding when a connection is already live or a bind is pending. serviceStarting
        // stays true until onStop, which uses it to decide whether unbindService is owed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioService;
            // The START action and a PLAYER_TYPE extra of 0 travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not already running.
            audioService = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            audioService.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(audioService, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard, which pairs with the unconditional unbindService in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Playback events (state, now-playing text, position, track change, error) go to
        // AudioServiceReceiver, which ignores them unless the service is playing this playlist.
        if (audioReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, playbackFilter);
        }

        // Listens for the two results SetRingtoneService can broadcast after setRingtone starts
        // it.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Listens for the manager's answers to the LOAD, SAVE and EXPAND requests sent by
        // refreshPlaylist, savePlaylist and expandPlaylist.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // If the playback service has not connected yet the bar is simply disabled;
        // onServiceConnected calls updateSeekBar again once audioService is available.
        updateSeekBar();
    }

    /**
     * Called by the base class once toolbar colors are known. A value of -1 means no color was
     * found: the background keeps its last color, and applyColorTheme falls back to the theme's
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
        // The background is applied only for a real color; the value is also kept in toolbarColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        // Runs even when the toolbar color is -1, so the control tint still follows the item color
        // or the theme default.
        applyColorTheme(itemColor);
    }

    /**
     * Last swatch color other than -1, painted as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Sets activeColor and inactiveColor and tints the controls with them. With itemColor -1 and
     * no toolbar_theme attribute, activeColor keeps its previous value (0xDFFFFFFF at first).
     * Play, pause, previous, next, the title and both time labels get the active color; the
     * shuffle and repeat indicators get the inactive color until updateShuffleIcon or
     * updateRepeatIcon recolors them to match the current mode.
     */
    private void applyColorTheme(int itemColor) {
        // Recolor the player controls
        if (itemColor == -1) { // Get default color
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = itemColor;
        }
        // Defaults the inactive color to the active one so both have a value when the theme
        // attribute is missing; it is only derived from the active color when the toolbar theme
        // resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The inactive color is the neutral state; the icon updaters switch an indicator to
        // activeColor when shuffle is on or repeat is ONE_TRACK or ALL_TRACKS.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Follows the same non-null-while-registered rule as playlistReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Ringtone/Uri permission Request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 identify which sound slot is wanted. They serve as the storage permission
     * request code, are stored in pendingRequestCode, and are mapped back to RingtoneManager types
     * in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, so onActivityResult can tell its return
     * apart from other activity results; it must differ from 1 to 3.
     */
    private static final int PERMISSION_REQUEST_CHANGE_SETTINGS = 50;

    /**
     * -1 means no ringtone request is pending. It carries the request across the settings screen
     * or the permission dialog and is reset to -1 on every outcome, whether granted, denied or
     * cancelled.
     */
    private int pendingRequestCode = -1;

    /**
     * Despite the name, holds the playlist index of the track chosen in the context menu (it is
     * passed as the index argument of setRingtone), or -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Tears down what onStart set up: a playlist save, then unbinds and receiver removals, then
     * dropping view references. Saving comes first, while the playlist is still current.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are written back through the manager, and the save is skipped
        // while the manager reports it is saving or expanding.
        if (playlistExpandable) {
            if (!Audio289660_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the worker; the cleanup loop also checks isCancelled on each
        // item and stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // flags gate the call; both are cleared so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // No flag check is needed because onStart binds the cache connection every time.
        unbindService(cacheConnection);
        cacheBound = false;
        // Each receiver is unregistered and set to null, so onStart's null checks register a fresh
        // one next time.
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

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again. A
        // null trackTitleView also makes updateSeekBar reapply the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgress, so a stopped screen does not
        // come back showing a stale spinner.
        hideRefreshAction();
    }

    /**
     * Returns true below API 23. From API 23 it asks Settings.System.canWrite, which is true only
     * after the user grants this app write access on the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // On Android M and later need to get permissions to change system
        // settings before we can set ringtones, etc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Decides whether the device can use a phone ringtone. If no TelephonyManager is returned it
     * assumes a phone; otherwise PHONE_TYPE_NONE, as on a Wi-Fi only tablet, means no cellular.
     * This gates the Ringtone menu entry and setRingtone.
     */
    private boolean isCellularAvailable() {
        boolean cellularAvailable = true; // Assume cellular is available
                                            // unless we can tell otherwise

        // See if there is a Telephony Manager
        TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telman != null) {
            // See if it tells us the phone type
            cellularAvailable = telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return cellularAvailable;
    }

    /**
     * The single listener gets both the OK (BUTTON_POSITIVE) and Cancel (BUTTON_NEGATIVE) clicks
     * and tells them apart by which. Dismissing with Back or a touch outside calls cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone chain when system settings are not writable. It records the
     * request and index, then asks the user to open the write-settings screen; the answer comes
     * back through onActivityResult with code 50.
     */
    private void requestSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // on Android M and later you need to get
                                // permission from the user to set the
                                // ringtone or uri in Settings.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen directly on this
                                // app's own entry rather than the full app list.
                                settingsIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                                startActivityForResult(settingsIntent, PERMISSION_REQUEST_CHANGE_SETTINGS);
                                break;
                            // Cancel, or any button other than OK, drops the pending request, so a
                            // later onActivityResult finds nothing to resume.
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step of the chain. It stores the request, then either sets the sound at once
     * (permission already held), shows a rationale dialog first, or asks the system directly. In
     * the last two cases the result arrives in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        // WRITE_EXTERNAL_STORAGE is needed because SetRingtoneService is handed a storage folder;
        // setRingtone also requires mounted external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write the file yet, need to ask for permission.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* - don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                switch (which) {
                                    // The dialog answers later, so the request code is read from
                                    // pendingRequestCode rather than this method's parameter; the
                                    // two are equal unless another request replaced it in between.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission.
                                        ActivityCompat.requestPermissions(Audio289660.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // We already have permission to write the file.
            switch (requestCode) {
                // Example: code 2 was stored for the Notification menu entry, so the stored index
                // is set as a TYPE_NOTIFICATION sound.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clears the pending request after the immediate path; the asynchronous paths clear it
            // in their own callbacks.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets the sound only if the first
     * result is granted, since exactly one permission was requested. An empty result array means
     * the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                // Permission results this screen did not request go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
        // Runs for every code, including ones passed to super, so any permission result ends a
        // pending ringtone request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Resumes the chain after the write-settings screen: if writing is now allowed and a request
     * is still pending, it re-enters requestStoragePermission with the stored code and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CHANGE_SETTINGS:
                // Re-checks the permission rather than trusting resultCode, since the settings
                // screen does not report whether access was granted.
                if (canWriteSettings()) {
                    // Yes, we now can set the ringtone, try to set it again
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    // No, we won't be able to set the ringtone
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // The base class sees every activity result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Final step of the chain. It checks in order: external storage mounted, a playlist present, a
     * valid index, not a live stream, and cellular available for the ringtone type. Only then does
     * it start SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each failed check shows its own toast instead.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // An out-of-range index leads to the could-not-get-item toast rather than an
                // exception from getItem.
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                else
                    audioItem = null;
                if (audioItem != null) {
                    // Live streams have no finite file to install, so all three sound types are
                    // refused with a message naming the type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // are still allowed on devices without cellular.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder goes along with the item so the service can resolve asset
                        // paths the same way onPrepareDialog joins folder and uri.
                        setRingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 until onCreate resolves it once through AppNameHelper; share texts use it as the fallback
     * "listening to" subject.
     */
    int appNameResId = -1;

    /**
     * A live-stream uri compared in isNewHtml: when the pending stream's uri equals it, no
     * metadata fetch starts and empty metadata is shown. It is kept across recreation under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Asks the manager to LOAD the saved playlist file with the given age limit. The reply is
     * PLAYLIST_LOADED, which installs the manager's current playlist, or PLAYLIST_NOT_LOADED,
     * which starts expandPlaylist.
     */
    private void refreshPlaylist(long expirationMillis) {
        // Start service to load list
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.LOAD",
                null, this, Audio289660_PlaylistManager.class);
        // The name is "Audio289660" + "_playlist" + ".json", i.e. "Audio289660_playlist.json".
        // LOAD, EXPAND and SAVE all build it the same way, so they address one file.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                FilenamePrefix + "_playlist" + FilenameExtension);
        // Passed through unchanged: onCreate and onRestart send 86,400,000 ms (one day), and
        // onCreate sends 0 when track info was open or being fetched.
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * Track whose info is being fetched. It is set just before the progress dialog is shown, kept
     * across recreation as "GettingTrackInfo", and cleared when the info dialog opens, on cancel,
     * on asset error and in onDestroy.
     */
    AudioItem pendingTrack;

    /**
     * The running asset, file or metadata task for the info dialog, held so the progress dialog's
     * cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Asks the manager to build the playlist from the four track resource arrays and, per the
     * SAVE_AFTER_EXPANDING extra, to save it afterwards. The reply PLAYLIST_EXPANDED installs the
     * result and hides the spinner.
     */
    private void expandPlaylist() {
        // Start service to expand list
        Intent intent = new Intent(
                "com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio289660_PlaylistManager.class);
        // The skeleton carries only the playlist id, the stored shuffle and repeat modes and this
        // class name; the tracks come from the resource ids placed on the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlayMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Placed in the manager's static slot before startService is called, so the service
        // already finds it there when it handles EXPAND.
        Audio289660_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // Resource ids rather than the arrays themselves travel in the intent; the four arrays
        // must have matching order, one entry per track.
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio289660_track_files);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio289660_track_titles);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio289660_track_descriptions);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio289660_track_types);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                FilenamePrefix + "_playlist" + FilenameExtension);
        intent.putExtra(
                "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Uses the application context in the intent, unlike LOAD and SAVE, which use the
        // activity.
        startService(intent);

        // Show the refresh progress
        showRefreshAction();
    }

    /**
     * Shared prefix for the playlist file name here and the cache file name set in
     * cacheConnection.
     */
    private static final String FilenamePrefix = "Audio289660";

    private static final String FilenameExtension = ".json";

    /**
     * The same path is given to the playlist builder on both the resource path in onCreate and the
     * expansion path, so playlists built either way carry one identity.
     */
    private static final String playlistId = "Audio289660/playlist_772900_703316_289660";

    /**
     * Final cleanup. audioService is only dropped here, not in onStop, so a restarted but not yet
     * reconnected activity can still hold the previous service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pause blink so its runnable no longer touches the time label of a dead
        // activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Cancels any track-info fetch so its callback does not post dialogs to this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    // Context menu groups
    private static final int AlarmCategory = 3;

    /**
     * Group ids double as action codes in onContextItemSelected. Groups 1 and 2 reuse
     * RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, 3 is AlarmCategory and 4 is the literal
     * share group, so every other category must stay distinct from 1 to 4.
     */
    private static final int TrackInfoCategory = 6;

    private static final int DownloadAndPlayCategory = 11;

    private static final int DownloadCategory = 12;

    private static final int RemoveOneCategory = 13;

    private static final int PlayTrackCategory = 14;

    private static final int PlayCategory = 15;

    private static final int PauseTrackCategory = 16;

    private static final int StopTrackCategory = 17;

    private static final int ResetTrackCategory = 18;

    private static final int DeleteTrackCategory = 19;

    /**
     * PlaylistAdapter reports the tapped row's playlist index; negative values are ignored, so a
     * row without a valid position does nothing.
     */
    @Override
    public void onItemClick(int index) {
        // Play the selected track
        if (index >= 0) {
            // Starts playback of the tapped track; the two calls after it only compute analytics
            // strings, and their results are discarded.
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action, so
     * onContextItemSelected recovers both. Example on a phone with all flags on, long-pressing row
     * 5 gives the item's title as header, then Track info (6,5), Ringtone (1,5), Notification
     * sound (2,5), Alarm sound (3,5) and Share (4,5).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem;
            audioItem = playlist.getItem(index);

            if (audioItem != null) {
                // Track info is offered only when an item exists; a valid index with a null item
                // still gets the sound and share entries under a generic header.
                menu.setHeaderTitle(audioItem.title);

                menu.add(TrackInfoCategory,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The Ringtone entry is hidden on devices without telephony, matching the refusal in
            // setRingtone.
            if (ringtoneEnabled)
                if (isCellularAvailable())
                    menu.add(RingtoneManager.TYPE_RINGTONE,
                            index,
                            0,
                            R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(RingtoneManager.TYPE_NOTIFICATION,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(AlarmCategory,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, // Share
                        index,
                        0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * True only when both the service and the local playlist exist and Playlist.matches says the
     * service's playlist is this one. Receivers, the seek bar, the buttons and prev/next routing
     * all rely on this gate.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;

        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            playingThis = playlist.matches(audioPlaylist);
        }

        return playingThis;
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the playlist
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 is not a playlist row, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RingtoneManager.TYPE_RINGTONE:
                if (ringtoneEnabled) {
                    // Step one of the ringtone chain: if settings are already writable go straight
                    // to the storage permission; otherwise ask for write-settings access first.
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    else
                        requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                }
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    else
                        requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                }
                break;
            case AlarmCategory:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, index);
                    else
                        requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
                }
                break;
            // Shares a plain-text description of the chosen row through ACTION_SEND; a null
            // playlist or item shows a toast instead.
            case 4: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog for that id reads
            // pendingTrack and starts the matching info task.
            case TrackInfoCategory:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Downloads the track to the cache and lets it play when done. It uses the bound
            // service when available, otherwise an intent whose AUTOPLAY extra mirrors the third
            // argument. Live streams and non-downloadable items are skipped.
            case DownloadAndPlayCategory:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri,
                                    false,
                                    true);
                        } else {
                            Intent retrieveItem = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            retrieveItem.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                    audioItem.uri);

                            retrieveItem.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
                                    true);

                            startService(retrieveItem);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as download-and-play, but with autoplay false in both the direct call and the
            // intent.
            case DownloadCategory:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri,
                                    false,
                                    false);
                        } else {
                            Intent retrieveItem = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            retrieveItem.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                    audioItem.uri);

                            retrieveItem.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY",
                                    false);

                            startService(retrieveItem);
                        }
                    }
                }
                break;
            case RemoveOneCategory:
                // Cancelling needs the bound cache service; there is no intent path for this
                // action.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PlayTrackCategory:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case PlayCategory:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service plays this playlist and this row is its current index,
            // so pausing another row never touches playback.
            case PauseTrackCategory:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index)) {
                        // Only pause if we're currently playing from this playlist
                        audioService.startIndex = 0; //Prevent it from immediately restarting
                        audioService.setAutoPlay(false);
                        // The pause action string comes from the service itself, and the intent
                        // targets the service's runtime class.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case StopTrackCategory:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0; //Prevent it from immediately restarting
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinds this row. If it is the one playing, the service seeks to 0 without autoplay;
            // the cached progress is also set to 0. The list redraws if either change was made.
            case ResetTrackCategory:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playingThisOne = playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index);
                    boolean updated = false;

                    if (playingThisOne) {
                        // If we're currently playing this one
                        // then reset the audioService. If we're
                        // not currently playing this one, this would
                        // start playing it, and we don't want to do that.
                        audioService.startIndex = 0; //Prevent it from immediately restarting
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        updated = true;
                    }

                    if (cacheService != null) {
                        // Resets by the playlist's uri for the index rather than through the item,
                        // so it needs no null item check.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the row, through the bound service or, when not bound,
            // through a DELETE intent carrying the uri.
            case DeleteTrackCategory:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent retrieveItem = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            retrieveItem.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI",
                                    audioItem.uri);

                            startService(retrieveItem);
                        }
                    }
                }
                break;
            // Groups this screen does not use go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports handled, even when its feature flag is off or nothing was
        // done.
        return true;
    }

    /**
     * Builds the screen, then picks the playlist path: load or expand through the manager, build
     * from resources, or wait for a manager already busy. Saved state is restored before that
     * choice because it can shorten the cache age limit and keeps needRefresh and
     * playlistExpandable across rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio289660_activity_title);

        // The controls are inflated from a ViewStub, so they exist only after this call;
        // setInflatedId(NO_ID) leaves the inflated root with the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; all six controls report to onClick.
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

        ImageButton b;
        b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the layout manager
        // This can improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept so savePosition and refreshList can read and restore the
        // first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 check keeps a value already set.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // True when a track-info fetch was pending at the last save; it forces a zero age limit
        // below, just as an open info dialog does.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState; "LastBad7Html" is used as
            // spelled on both sides.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending track restored here lets the re-created progress dialog restart the fetch
            // in onPrepareDialog.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is reapplied to the new view so rotation keeps what the title
            // bar showed.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags survive rotation so the refresh menu item and spinner come back
            // the same way.
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Each new instance starts with no autoplay request; refreshList and onServiceConnected
        // play track 0 only while this is true.
        pendingRefresh = false;
        if (!Audio289660_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is idle: load an expandable playlist
            // through it, otherwise build the playlist here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio289660_track_types,
                    R.array.Audio289660_track_files);
            // Expandable playlists always keep the refresh menu item and go through the manager,
            // starting with a LOAD of the saved file.
            if (playlistExpandable) {
                needRefresh = true;

                // Computed in int arithmetic: 1*24*60*60*1000 = 86,400,000, well under
                // Integer.MAX_VALUE, then widened to long.
                long maxAgeMilliseconds = (1 * 24 * 60 * 60 * 1000); // A day to millisecs
                // A zero age limit is sent while track info was shown or being fetched.
                if (showingTrackInfo || savedShowingTrackInfo)
                    maxAgeMilliseconds = 0;
                refreshPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable playlists are built right away from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once; no manager
                // broadcast is involved.
                Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);
                expand.path = playlistId;
                expand = expand.withResources(
                        this,
                        R.array.Audio289660_track_files,
                        R.array.Audio289660_track_titles,
                        R.array.Audio289660_track_descriptions,
                        R.array.Audio289660_track_types);
                expand.source = Playlist.PlaylistSource.AUTOMATIC;
                expand.shuffleMode = loadPlayMode();
                expand.repeatMode = loadRepeatMode();
                expand.className = getClass().getName();
                playlist = expand.build();
                refreshList();
            }
        } else {
            // We're waiting for the playlist manager
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are computed here; after
                // rotation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio289660_track_types,
                        R.array.Audio289660_track_files);
                needRefresh = playlistExpandable;
            }
            // If the busy manager is expanding, the spinner is shown now or, before the menu
            // exists, deferred through startProgress.
            if (Audio289660_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make it so the volume control changes media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hands the ad container to AdHelper; onRestart calls AdHelper.refresh for expandable
        // playlists.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Records the current display rotation in lastRotation.
            lastRotation = d.getRotation();
        }

        // Tints the controls with the theme default until onToolbarSwatchReady supplies a real
        // item color.
        applyColorTheme(-1);
    }

    /**
     * Autoplay request checked by refreshList and onServiceConnected, which play track 0 and clear
     * it.
     */
    private boolean pendingRefresh;

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
     * track it was on. If the service's list is neither equal to the playlist field nor a match
     * for the new one, it returns without touching the service. Otherwise it finds the service's
     * current track in the new list, first by item and then by uri, and copies the playback state.
     * In both shown callers the playlist field already refers to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.reset() is called before any comparison whenever the service already
                // holds a playlist.
                Playlist.reset();
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist is playing, so the service keeps its own list and
                    // nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on uri X at its index 3 but its slot 3 now holds
                    // another item; X sits at index 5 of the new list, so indexOf finds 5, falling
                    // back to indexOfUri if the item itself is not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows and the seek bar show the correct playing or paused
                // status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or a matching one; startIndex 0 is set
            // along with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED falls back to expanding, and ERROR hides the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or is on the one being replaced. In that case the service is switched to
                // the new playlist below.
                boolean serviceHasCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // Stored modes win over whatever the loaded file carried, so the toggles and the
                // list agree.
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadPlayMode();

                Playlist newPlaylist = Audio289660_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replaces the shown playlist before syncServicePlaylist, which compares the
                    // service's list against this field.
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    Playlist.ShuffleMode mode = loadPlayMode();
                    updateShuffleIcon(mode);

                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // Writes the freshly loaded list straight back through the manager's SAVE
                    // action.
                    savePlaylist(); // So we share the same keys

                    if (serviceHasCurrentPlaylist) {
                        // We were playing the previous playlist, so set
                        // the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Re-reads position, duration and buttons against the new playlist, since
                    // isPlayingThisPlaylist may now be true.
                    updateSeekBar();

                    // A paused service playing this list resumes the blinking time label, as the
                    // Paused broadcast would.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from resources through the manager.
                expandPlaylist();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as LOADED, but without the write-back save, since
                // SAVE_AFTER_EXPANDING asked the manager to save.
                boolean serviceHasCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadPlayMode();

                Playlist newPlaylist = Audio289660_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadPlayMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (serviceHasCurrentPlaylist) {
                        // We were playing the previous playlist, so set
                        // the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus lacks.
                String playlistStatusString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // Only ERROR_EXPANDING changes the screen, hiding the spinner; other error
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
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

    /**
     * Id of the progress dialog shown while track info loads; the info dialog itself uses the
     * literal id 2 in onCreateDialog, onPrepareDialog and showTrackInfoDialog.
     */
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The six trackInfo strings and the scroll position are filled by showTrackInfoDialog, drawn
     * by onPrepareDialog for dialog 2, and kept across recreation in the bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Root of the inflated info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfoDialog until the info dialog is closed by OK or cancel;
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog, saved on rotation and restored by a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Writes the keys onCreate reads back. pendingTrack is written only when non-null, so a
     * missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (pendingTrack != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise the key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags survive rotation so onCreateOptionsMenu can rebuild the refresh item
        // and restart a spinner requested before the menu existed.
        outBundle.putBoolean("StartProgressWhenActionReady", startProgress);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then calls it again.
     */
    private boolean startProgress;

    /**
     * Whether the refresh menu item is kept; it is true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Puts the current playlist in the manager's static slot and sends SAVE with the shared file
     * name; the slot must be set before startService.
     */
    private void savePlaylist() {
        // Start service to save list
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289660.PlaylistManager.action.SAVE",
                null, this, Audio289660_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME",
                FilenamePrefix + "_playlist" + FilenameExtension);
        Audio289660_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio289660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the "material" parent screen is reachable, answered by the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this /*context*/,
                "material" /*parentType*/);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and stores the
     * refresh item so showRefreshAction can expand it later.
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

        // Store the Refresh menu item so we can set it later
        if (needRefresh) {
            // Kept only while the refresh action exists; a spinner requested before this point is
            // replayed now through startProgress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes showRefreshAction record startProgress instead of
            // expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handing on to the base class overload with the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the radio items that match the stored modes. Example: a
     * stored REPEAT_MODE of "ONE_TRACK" checks repeat_mode_single, and any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadPlayMode();
                int subMenuItemId;
                subMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int subMenuItemId;
                switch (mode) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(subMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets handled for the items acted on here; anything still unhandled also goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a "no current track" toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // The shuffle items leave handled false, so the base class is also called for them
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Saves the list position first so the rebuilt list scrolls back to the same row, then
            // rebuilds through the manager.
            case R.id.refresh:
                handled = true;
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

                // Builds share text from the service's now-playing text plus the uri of a remote
                // current item. With no track playing it uses the highlighted playlist row, and
                // with nothing at all the app name.
                case R.id.share: {
                    handled = true;

                    String description = "";

                    // Example: now-playing text "Song A" and a remote current item give
                    // listening_to("Song A"), then a space and the item's uri.
                    if (audioService != null && audioService.hasTrack()) {
                        // Share what track we're playing
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            description += getString(R.string.listening_to, title);
                        }

                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null && trackInfo.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += trackInfo.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Share what track is highlighted in the playlist
                        AudioItem audioItem = playlist.getCurrentItem();
                        description = describeTrack(audioItem);
                    }
                    // Empty only when neither the service nor the playlist supplied text; the
                    // fallback names the app.
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to,
                                AppNameHelper.getAppName(this, appNameResId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sendIntent);
                }
                break;

        }

        // Fall to base class
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats "title (artist, album, year)" using only the parts present, adds " " plus the uri
     * for remote items, and always wraps the result in the listening_to string. Example: title
     * "Intro", artist "Band", album "Live", no year gives "Intro (Band, Live)". Without a title
     * the uri alone is used, or an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The separators depend on which parts exist, so no part adds a stray ", " or
                // empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        }

        // Wrapping happens even for a null item or an empty description, so callers always get the
        // listening_to text back.
        description = getString(R.string.listening_to, description);

        return description;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expandable playlists only: a status of EXPANDED expands again and SAVED reloads with a
     * one-day age limit. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio289660_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 86,400,000 ms day limit as onCreate.
                long maxAgeMilliseconds = (1 * 24 * 60 * 60 * 1000); // A day to millisecs
                refreshPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playlist state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Set true when the framework asks to retain state across a configuration change, and false
     * again in onPause.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Always returns "audio_event"; the callers shown discard the value.
     */
    private static final String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE from the shared file, defaulting to "OFF". valueOf never returns null and
     * throws on an unknown stored name, so the fallbacks to the playlist, the service and OFF
     * apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlayMode() {
        Playlist.ShuffleMode playMode = null;

        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String playModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playMode = Playlist.ShuffleMode.valueOf(playModeString);
        }

        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playMode = audioService.getShuffleMode();
                } else {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playMode;
    }

    /**
     * Applies a repeat mode to the service, then the local playlist, then the icon, and stores it;
     * description is shown as a toast only when non-empty, so menu choices pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Store with the state
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so the next loadRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's copy, updates the icon and
     * stores the mode. Turning shuffle on shuffles the local list.
     */
    private void setPlayMode(Playlist.ShuffleMode playMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled separately unless hasSameOrder reports it already
                // has the local list's order, so the two lists keep one sequence.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playMode);

        // Store with the state
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * SHUFFLE only recolors the current drawable with activeColor; SEQUENTIAL and any other value
     * reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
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
     * OFF and unknown values use the plain repeat icon in the inactive color; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private TextView totalTimeView;

    /**
     * The view is looked up on first use and then cached; a missing view is skipped.
     */
    private void setTotalTime(String description) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(description);
        }
    }

    private TextView currentTimeView;

    /**
     * Looked up again in each updateSeekBar call and set to null in onStop, which stops
     * progressUpdater's re-posting.
     */
    private SeekBar seekBar;

    private void setCurrentTime(String description) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(description);
        }
    }

    private TextView trackTitleView;

    /**
     * Also records the text in statusText, which is saved on rotation and checked by the Stopped
     * and now-playing handlers.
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
     * Default tint until applyColorTheme replaces it from the item color or the theme.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Feature flags checked both when the context menu is built and when an item is chosen; all
     * start true.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls whether the toolbar share item is kept and shown as a share icon.
     */
    private boolean shareMenuEnabled = true;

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
     * Decided in onCreate from the track type and file arrays and kept across rotation. It
     * switches on the manager paths: save in onStop and reload or expand in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Blinks the current-time label while playback is paused: it is started on the Paused state
     * and on connect or load while paused, and stopped on Preparing, Playing, Stopped and in
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the label when blinkOn is set and hides it otherwise, then flips the flag,
                // so successive ticks alternate; with no label cached nothing changes.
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

    /**
     * Expands the refresh item's action view while work runs. Before the menu exists it sets
     * startProgress so onCreateOptionsMenu can call this again.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgress = false;
        } else {
            // Remembers the request until the refresh item exists.
            startProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a spinner requested earlier is not replayed after the work is
        // done.
        startProgress = false;
    }

    /**
     * Builds the two track-info dialogs: the indeterminate progress dialog (id 3) and the info
     * dialog (id 2). Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only if a task is running. removeDialog discards the dialog
                        // so the next showDialog builds it fresh and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = pd;
            }
            break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept so onPrepareDialog can fill its
                // fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so the dialog is not refilled or
                // restored later.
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the task that loads info for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // Track info
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View labelView;
                    View lineView;

                    // The title is always shown, with a placeholder when empty.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text together, or hides all three when the
                    // value is null or empty.
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the text has a
                            // height, letting the saved offset land on the same spot.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) { // Start task to read track info
            // Live streams load stream metadata; assets and other files load tag info through
            // their own tasks. All report back through callback objects that finally reach
            // showTrackInfoDialog.
            AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the network fetch and shows its
                    // title with empty metadata.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;

                        AudioLoadCallback callback = new AudioLoadCallback(Audio289660.this,
                                track);
                        MetadataTask downloader = new MetadataTask(callback);
                        trackInfoTask = downloader;
                        // The stream uri is the only task argument.
                        downloader.execute(new String[]{track.uri});
                    } else {
                        showTrackInfoDialog(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;

                    AudioInfoCallback callback = new AudioInfoCallback(Audio289660.this, track);

                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetFilename = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // opens the uri as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending track are
                            // cleared and default info is posted so the user still gets a result.
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingTrack = null;

                            // Show default title since there's an error
                            if (handler != null) {
                                handler.post(new AudioInfoDefaultsTask(
                                        Audio289660.this,
                                        track));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Reached when the dialog is prepared with no pending track; an error toast is
                // posted.
                if (handler != null) {
                    // Show default title since there's an error
                    handler.post(new Audio289660InfoErrorToast(Audio289660.this));
                }
            }
        }
    }

    /**
     * Completion point for every info task. It clears the task and pending track at once, then on
     * the handler's thread removes the progress dialog, fills the trackInfo fields and shows
     * dialog 2.
     */
    void showTrackInfoDialog(AudioItem pendingTrack, TrackMetadata info) {
        // Ok to display the track info dialog
        final AudioItem savedPendingTrack = pendingTrack;
        final TrackMetadata savedInfo = info;

        trackInfoTask = null;
        this.pendingTrack = null;

        // Dismiss the progress dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // TrackMetadata.empty() is compared by reference. The empty instance, or null,
                    // gives only the track's own title and an empty stream section.
                    if (savedInfo != null && savedInfo != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        String description = savedInfo.getSongTitle();
                        if (description.length() > 0) {
                            // Example: track title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackInfoTitle = savedPendingTrack.title + lineSep + lineSep
                                    + savedInfo.getSongTitle();
                        } else {
                            trackInfoTitle = savedPendingTrack.title;
                        }
                        // The stream section is built line by line: online or offline status,
                        // current and unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast = savedInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep +
                                getString(R.string.metadata_current_listeners,
                                        savedInfo.currentListeners, savedInfo.uniqueListeners);
                        trackInfoShoutcast += lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        savedInfo.peakListeners);
                        trackInfoShoutcast += lineSep +
                                getString(R.string.metadata_max_listeners,
                                        savedInfo.maxListeners);
                        trackInfoShoutcast += lineSep +
                                getString(R.string.metadata_bitrate,
                                        savedInfo.bitrate);
                    } else {
                        trackInfoTitle = savedPendingTrack.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = savedPendingTrack.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                }
            });
        }
    }

    /**
     * True only for a non-null uri different from lastBadHtml; a null uri counts as not new, so
     * only empty metadata is shown.
     */
    private boolean isNewHtml(String currentHtml) {
        boolean newPlaylist = false;

        if (currentHtml != null) {
            if (!currentHtml.equals(lastBadHtml)) {
                newPlaylist = true;
            }
        }

        return newPlaylist;
    }

    /**
     * Default player type, replaced by the stored default in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Marks the row current, then, when the service is available, gives it this playlist and sends
     * the play action with the index. The item is read through the adapter, so with no adapter or
     * no item nothing is played.
     */
    private void playTrack(int index) {
        // Play the selected track
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);
        else
            audioItem = null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service always receives this activity's playlist before playing, so a track
                // from another playlist is replaced.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0; //Prevent it from immediately restarting

                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Dropping the cached title view makes the next updateSeekBar reapply the
                // now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    // If the connection is not live, the play intent is also used to bind;
                    // onServiceConnected then refreshes the bar. Otherwise the bar is refreshed
                    // now.
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Enables and fills the seek bar only when the service plays this playlist. It sets the
     * maximum to the duration, the position and both time labels ("0:00" when the service reports
     * -1), installs the drag listener and starts once-a-second updates while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Positions and durations are in the service's units, and TimeFormatter turns
                    // them into labels.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getItemDisplayName(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(getItemDisplayName(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // progressUpdater re-posts itself every 1000 ms while the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and the
                        // broadcasts also fire this callback but are filtered out by fromUser.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(getItemDisplayName(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                // Disabled bars skip this; updatePlayPauseButtons applies the same this-playlist
                // check again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Routes the control buttons. Play and pause go to the service. Previous and next go to the
     * service when it plays this playlist, or else only move the highlighted row. The indicators
     * toggle shuffle and cycle repeat with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; //Prevent it from immediately restarting
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    int curTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", curTrackIndex);
                    playIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);

                }
            } else if (viewId == R.id.prev) {
                boolean playingThis = isPlayingThisPlaylist();
                if (playingThis) {
                    // audioService cannot be null here, because isPlayingThisPlaylist returned
                    // true only with a service.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);

                } else {
                    // Without playback of this list, the highlight moves locally and the adapter
                    // redraws; nothing is sent to the service.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio289660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                boolean playingThis = isPlayingThisPlaylist();
                if (playingThis) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio289660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not the icon.
                Playlist.ShuffleMode mode = loadPlayMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF; each step shows a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. A service playing another playlist counts as not
     * playing, so play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop, so a pending bind is not repeated and onStop
     * knows an unbind is owed.
     */
    private boolean serviceStarting;
    /**
     * Set by cacheConnection and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private CacheLoader cacheSession;

    /**
     * The refresh item from the last options menu, or null when the menu is not built or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity, on the main thread, and used to post dialog work from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Last text put in the title view, kept for rotation and for the Stopped and now-playing
     * checks.
     */
    private String statusText;

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers shown pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        String audioTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                audioTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                audioTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                audioTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
        return audioTypeName;
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Stores the first fully visible row (0 when none is fully visible) under listIndex in this
     * activity's preferences, plus the playlist's playback state name and current index when a
     * playlist exists. refreshList scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState playlistState = playlist.playbackState;
                        String stateName = playlistState.name();
                        prefsEditor.putString("playerState", stateName);

                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }

                    // commit() writes synchronously before the screen goes away.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, or swaps in the
     * current playlist. It then scrolls to the saved row and, if autoplay was requested, plays
     * track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio289660);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Falls back to row 0 when no position has been saved yet.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // Example: paused on this same list does not autoplay, while a stopped service
                // always does.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }

                // Cleared only when playlist and service were both present, so onServiceConnected
                // can still honor the request later.
                pendingRefresh = false;
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Set in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;

    /**
     * Bound cache service; actions fall back to intents when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Keeps the controls in step with service broadcasts, but only while the service plays this
     * playlist; every event is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");

                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets progress and time to zero, shows the new title and
                        // pause button, and stops any blink with the label left visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        // Stopped resets the bar, shows play, stops blinking and blanks the title
                        // unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reloads the whole bar, which also restarts the once-a-second
                        // updates.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so their status indicators follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(getItemDisplayName(seekPosition));
                    }
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String description = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A real text arriving while the
                    // service is stopped is blanked if the title shows anything other than the
                    // no-track string, matching the Stopped handler.
                    if (description == null || description.length() == 0) {
                        description = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                description = "";
                            }
                        }
                    }
                    setTrackTitle(description);
                } else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title text.
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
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
     * Formats a position or duration through TimeFormatter for the time labels.
     */
    private static String getItemDisplayName(int seekPosition) {
        return TimeFormatter.format(seekPosition);
    }

    /**
     * True only when the cache service is bound, the location is non-empty and a file exists at
     * the path the service maps it to.
     */
    private static boolean isCachedFile(Audio289660 activity, String location) {
        boolean cached = false;

        if (activity.cacheService != null) {
            if (location != null && location.length() > 0) {
                String filename = activity.cacheService.getFilePath(location);
                File cachedFile = new File(filename);
                if (cachedFile.exists())
                    cached = true;
            }
        }

        return cached;
    }

    /**
     * One toast is reused so rapid toggles replace its text instead of queueing several messages.
     */
    private Toast toast = null;

    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Reconciles cache records with the files on disk and with playback: it clears downloaded
     * flags for missing files, starts queued downloads when allowed, and sets each item's playing,
     * streaming, paused or stopped mark. It reads everything through its activity field, which
     * must be set before execute.
     */
    final class CacheCleanupTask extends AsyncTask {

        Audio289660 activity;

        @Override
        protected Object doInBackground(Object... args) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is not allowed, cleanOldSongs is false and every downloaded flag is
                // cleared, whether or not the file exists.
                boolean cleanOldSongs = NetworkState.isCacheAllowed();
                boolean downloadAutomatically = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // An empty placeholder item, so no row counts as current when another playlist
                    // is playing.
                    AudioItem selectedItem = AudioItem.empty();
                    if (playingThis) {
                        selectedItem = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked once per item, so cancel(true) from onStop ends the loop at the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(selectedItem);

                            if (activity.cacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                // A downloaded flag stays set only if caching is allowed and the
                                // file still exists.
                                if (cacheItem.downloaded) {
                                    boolean cached = cleanOldSongs && isCachedFile(activity, location);
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(location, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading without autoplay when downloads
                                // are allowed, skipping live streams and non-downloadable items.
                                if (downloadAutomatically && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current item of this playlist is reset to STOPPED.
                                    if (!playingThis || !isCurrentItem) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; other service states leave it unchanged.
                            if (playingThis && isCurrentItem) {
                                // Set status of playing or streaming
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-flag check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;

                            if (activity.cacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    boolean cached = cleanOldSongs && isCachedFile(activity, location);
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(location, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it from the untyped AsyncTask result.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object arg0) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            Boolean updated = (Boolean) arg0;

            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Cleanup task cancelled in onStop when present.
     */
    private CacheCleanupTask cacheTask;

    /**
     * Posted by updateSeekBar and re-posting itself every 1000 ms. It stops once playback stops or
     * onStop has cleared seekBar; a -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getItemDisplayName(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marking the connection live before updateSeekBar lets playTrack skip rebinding from
            // then on.
            serviceBound = true;

            // Fills the bar as soon as the service is available, since onStart's own call may have
            // run without it.
            updateSeekBar();

            // A service that is already paused on this playlist brings back the blinking time
            // label.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (isPlayingThisPlaylist() && state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no list or an empty one is given this playlist, with
                    // startIndex 0 and autoplay off, so binding alone starts nothing.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        // The service is fresh, so set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // The service already has a playlist; if it is this
                        // playlist, use the service's copy
                        if (playlist.matches(audioServicePlaylist)) {
                            // When the service already plays this playlist, the activity adopts
                            // the service's instance, so both share one list object and its
                            // current index and modes.
                            playlist = audioServicePlaylist;

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Refresh it if we're displaying it
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            // The adapter is pointed at the adopted instance so rows reflect the
                            // service's state.
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // A pending autoplay request plays track 0 once the service is ready.
                    if (pendingRefresh) {
                        playTrack(0);

                        pendingRefresh = false;
                    }
                }
            }

            // Icons follow the stored modes rather than the service's own settings.
            updateShuffleIcon(loadPlayMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps the bound cache service and points it at this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file name is "Audio289660" + "_cache.dat", tying cache records to this
            // playlist screen.
            cacheService.setCurrentCacheFile(FilenamePrefix + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped along with the connection.
            cacheSession = null;
        }
    };

}
