/*
 * Shows one fixed playlist of audio tracks and drives playback through a bound AudioService, with
 * a bound AudioCacheService that tracks downloads and cache state per track URI. The playlist is
 * built from resource arrays, or it is loaded, expanded and saved by Audio289621_PlaylistManager
 * through intents, and the result comes back as broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers the three receivers, and onStop saves the playlist, unbinds
 * and unregisters, so service references and broadcast updates are live only between those calls.
 * Shuffle and repeat modes are kept in a shared preferences file and copied into both the
 * activity's playlist and the service's playlist. Row context menus set a track as a system sound
 * after settings-write and storage permission checks, share a track, or fetch track info on a
 * background task into a managed dialog whose contents survive recreation through the
 * saved-instance bundle.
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

public class Audio289621 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper serves every instance of this activity; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;
    /**
     * -1 means no theme has been chosen yet; onCreate replaces it with AppNameHelper's default
     * before any share text can need a theme name.
     */
    int appNameResId = -1;
    /**
     * When true, refreshList or the service connection starts track 0 and clears the flag;
     * onCreate resets it to false on each creation.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Carries the pending sound request across the permission dialog, the system settings screen
     * and the permission callback: 1 ringtone, 2 notification, 3 alarm, matching the context-menu
     * group ids; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the row whose sound is being set, paired with permissionRequestCode;
     * reset to -1 together with it after each outcome.
     */
    private int pendingItemIndex = -1;
    /**
     * True when the playlist must go through Audio289621_PlaylistManager; onStop and onRestart act
     * on the playlist only when it is set, and it is restored from the saved bundle.
     */
    private boolean playlistExpandable;
    private boolean shareOptionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The activity's own playlist; the service connection and syncPlaylist may make it the same
     * object the service plays, so index changes on one side are then seen on the other.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connects and cleared in onStop and on disconnect; the
     * cacheService reference itself is not cleared here.
     */
    private boolean cacheServiceBound;
    /**
     * Tint for active controls; applyToolbarTheme replaces both this and inactiveColor once the
     * toolbar theme or swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Null when the refresh action is not in the menu or the menu has not been built yet;
     * startRefreshAnimation then only records the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved in the bundle so a spinner survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true only for playlists that
     * the playlist manager expands.
     */
    private boolean needRefresh;
    /**
     * These views are looked up lazily on first use; onStop clears trackTitleView and seekBar so
     * the next start finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Saved vertical scroll of the track info dialog, written in onSaveInstanceState and applied
     * in onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the track info dialog (id 2); showTrackInfo fills
     * them, onPrepareDialog shows a row only when its string is non-empty, and they round-trip
     * through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are to be fetched when the progress dialog (id 3) is prepared; non-null
     * while a fetch is requested or running, and saved so a fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel handler and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the metadata fetch and
     * shows empty metadata; volatile gives cross-thread visibility for any thread that writes it.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; onCreate
     * uses it to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    /**
     * audioServiceBound becomes true only on connection, while serviceStartRequested marks a bind
     * already asked for; onStart checks both to avoid binding twice, and onStop unbinds if either
     * is set.
     */
    private boolean audioServiceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved in the
     * bundle so onCreate can put it back.
     */
    private String statusText;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity, so it posts onto the activity's looper thread; showTrackInfo and
     * the info-fetch error paths use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed-time text blink while playback is paused: each tick sets currentTimeView
     * to the stored state and flips it, giving VISIBLE, INVISIBLE, VISIBLE in turn. It is started
     * on Paused and stopped on Playing, Stopped, Preparing and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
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
     * Refreshes the seek bar and elapsed time once per second; it reposts itself only while the
     * service reports playing, so updates stop when playback stops, and initSeekBar or a Playing
     * broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    // A position of -1 means the service has none; the bar is given -1, which
                    // ProgressBar clamps to its minimum, and the time shows 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };
    private int displayRotation = -1;
    private int toolbarColor;
    
    /**
     * Builds the "listening to" text for sharing: the title, then any of artist, album and year
     * that are non-empty in parentheses separated by commas, then the URI for remote items.
     * Example: title "Song", artist "A", album "B", no year gives "Song (A, B)". With no title the
     * URI alone is used, and with neither the format string gets an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        
        if ((item != null) && ((item.title != null) && (item.title.length() > 0)))
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean isArtistAvailable = ((artist != null) && (artist.length() > 0));
            boolean isAlbumAvailable = ((album != null) && (album.length() > 0));
            boolean isYearAvailable = ((year != null) && (year.length() > 0));
            text = item.title;
            
            if (isArtistAvailable || isAlbumAvailable || isYearAvailable)
            {
                text += " (";
                
                if (isArtistAvailable)
                {
                    text += artist;
                    
                    if (isAlbumAvailable)
                        text += ", " + album;
                    
                    if (isYearAvailable)
                        text += ", " + year;
                }
                else if (isAlbumAvailable)
                {
                    text += album;
                    
                    if (isYearAvailable)
                        text += ", " + year;
                }
                else if (isYearAvailable)
                    text += year;
                
                text += ")";
            }
            
            // Remote items also carry their URI after a space, so the shared text points at the
            // stream or file.
            if (item.isRemote())
            {
                if (text.length() > 0)
                    text += " ";
                
                text += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            text = item.uri;
        
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Records the sound request, then checks the storage-write permission. If already granted, it
     * calls setAsSound directly; otherwise it shows an explanation first when the platform asks
     * for one, or requests at once. The permission result returns in onRequestPermissionsResult
     * under the same code 1, 2 or 3.
     */
    private void checkSaveStoragePermission(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation precedes the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The results are dealt with in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio289621.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so no
                                // later callback acts on a stale row.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                // Explain why the permission is needed before requesting it
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
        else
        {
            // Same code-to-type mapping as onRequestPermissionsResult: 1 ringtone, 2 notification,
            // 3 alarm; any other code does nothing.
            switch (permissionRequestCode)
            {
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load this activity's saved JSON playlist, passing
     * maxAgeMillisecs for it to apply; its answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.LOAD", null, this, Audio289621_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289621_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Receives the fetched metadata, clears the fetch state at once, and posts the rest to the UI
     * thread: it closes the progress dialog, fills the dialog fields and shows dialog 2. Empty
     * metadata gives just the item title; otherwise the stream's song title is appended after two
     * line separators and a status block of online state, listeners, peak, maximum and bitrate is
     * built. Artist, album and year are blanked so those rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so the next request builds a fresh
                    // progress dialog through onCreateDialog.
                    removeDialog(3);
                    
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        
                        // One string holds the online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores it under PLAYLIST_MODE and optionally toasts. Shuffling the activity list
     * first lets the service copy be left alone when it already has the same order, which keeps
     * both lists in step, including when both references are the same object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist playlistToUpdate = null;
        
        if (audioService != null)
            playlistToUpdate = audioService.getPlaylist();
        
        if (playlistToUpdate != null)
        {
            playlistToUpdate.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // Only a service copy whose order differs from the freshly shuffled activity
                    // list is shuffled again.
                    boolean needsShuffle = !playlistToUpdate.hasSameOrder(playlist);
                    
                    if (needsShuffle)
                        playlistToUpdate.shuffle();
                }
                else
                    playlistToUpdate.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        // Same file and key that loadShuffleMode reads; commit writes before returning, so a
        // following read sees the new mode.
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }
    
    /**
     * SHUFFLE tints the shuffle icon with the active color; SEQUENTIAL and any other value reset
     * the icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null)
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }
    
    /**
     * Sends the repeat mode to the service and the activity's playlist, updates the indicator, and
     * stores it under REPEAT_MODE for loadRepeatMode; the toast is skipped for a null or empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, active
     * and inactive respectively, so the two icons plus two colors show three states.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }
    
    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }
    
    /**
     * The argument means playing. The pause button is shown only when it is true and the service
     * holds this activity's playlist; otherwise the play button is shown. Example: playback of
     * another playlist passes true but still shows play here.
     */
    private void updatePlayPauseButtons(boolean pause)
    {
        boolean samePlaylist = ((pause == true) && (isPlayingCurrentPlaylist()));
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
            if (samePlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
            if (samePlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }
    
    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean hasCachedFile(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog then shows empty metadata
     * instead of starting a network fetch.
     */
    private boolean isNewBadHtml(String uri)
    {
        if (uri != null)
            return !uri.equals(lastBadHtml);
        else
            return false;
    }
    
    /**
     * Explains, then on OK opens the system screen where the user grants this package permission
     * to change system settings; onActivityResult receives request code 50 from that screen,
     * checks again and continues with checkSaveStoragePermission using the stored code and row.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        permissionRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageIntent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(manageIntent, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        // Explain why the permission is needed before opening the settings screen
        showConfirmDialog(message, clickListener, cancelListener);
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's list is not the activity's current list, the new list must match it, or the
     * method returns without touching the service. The current index is kept when the service's
     * list still holds the playing item at that index; otherwise the playing item is looked up in
     * the new list by item, then by URI. Playback state is copied before the service takes the
     * list.
     */
    private void syncPlaylist(Playlist toPlaylist)
    {
        if ((audioService != null) && (toPlaylist != null))
        {
            Playlist fromPlaylist = audioService.getPlaylist();
            
            if (fromPlaylist != null)
            {
                Playlist.reset();
                int from = fromPlaylist.getCurrentIndex();
                
                if (!fromPlaylist.equals(playlist))
                {
                    if (!fromPlaylist.matches(toPlaylist))
                        return;
                    
                    int to = -1;
                    // Example: service at index 3 and its item 3 is the track playing, so the new
                    // list also gets index 3 if that index is valid there.
                    boolean retainCurrent = (from != -1 ? AudioItem.areSame(fromPlaylist.getItem(from), audioService.getCurrentItem()) : false);
                    
                    if (!retainCurrent)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            to = toPlaylist.indexOf(currentItem);
                            
                            // URI lookup finds the track when the item objects differ but point at
                            // the same file or stream.
                            if (to == -1)
                                to = toPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                        to = from;
                    
                    if (toPlaylist.isValidIndex(to))
                        toPlaylist.setCurrentIndex(to);
                }
                
                toPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(toPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Ignores null or empty text; the one Toast is created on first use and then reused.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Sets the control tints from the toolbar. An argument of -1 takes the active color from the
     * toolbar theme's text color; any other value is used as is. The inactive color is derived
     * from the active one through the theme, or equals it when no toolbar theme is set. Transport
     * controls and time texts get the active color, while the shuffle and repeat indicators get
     * the inactive color until their update methods run again.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            
            if (attrId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
        }
        else
            activeColor = swatchColor;
        
        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        
        if (attrId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
        
        ImageView playImage = (ImageView) findViewById(R.id.play);
        
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }
    
    /**
     * Starts SetRingtoneService for one row once permissions are in place. It requires mounted
     * external storage, refuses live streams, and refuses a ringtone on devices without a phone
     * radio; notification and alarm sounds are allowed on any device. Each refusal is shown as a
     * long toast.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    /**
     * Plays a row: moves the activity's current index, reads the item from the adapter, gives the
     * service the playlist with autoplay off, and sends the play action with the row index. If the
     * service is not yet bound, it binds with the same intent and the connection callback sets up
     * the seek bar; otherwise the seek bar is set up at once. recyclerView must already exist,
     * which onCreate ensures.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes initSeekBar's null test pass, so it writes the new
            // now-playing text into the title.
            trackTitleView = null;
            
            if (!audioServiceBound)
            {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                initSeekBar();
        }
    }
    
    /**
     * On connection the activity takes the service reference, sets up the seek bar and starts
     * blinking when paused, then reconciles playlists: a non-empty service list that matches the
     * activity's is adopted as the activity's list and adapter data, while a missing or empty one
     * is replaced by the activity's list. A non-empty list that does not match is left as is.
     * Pending autoplay then starts track 0, and indicators are refreshed from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            initSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();
            
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Sharing the service's instance keeps its current index and playback
                        // state, so the list rows show what the service is doing.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                if (autoPlayPending == true)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        // Only the bound flag is cleared; onStart uses it to decide whether to bind again.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            audioServiceBound = false;
        }
    };
    
    /**
     * On connection the cache service is pointed at this activity's cache file name; on disconnect
     * the bound flag and cacheSession are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentCacheFile("Audio289621_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    
    /**
     * Returns "audio_event", built by lowercasing "Audio".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException, and the callers in this file pass only the three types below.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String message = null;
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return message;
    }
    
    /**
     * statusText is stored first, so the text survives in the bundle even when the title view is
     * not found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    /**
     * Requests a fresh expansion of the playlist. A base playlist with path, source, saved modes
     * and class name is placed in the manager's static slot before the EXPAND intent is sent, and
     * the intent carries the resource array ids and asks for the result to be saved to the JSON
     * file. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289621/playlist_772900_703316_289621";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio289621_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289621_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289621_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289621_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289621_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289621_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Puts the current playlist into the list: the first call creates the adapter, later calls
     * swap its data. It scrolls to the row stored as listIndex by saveListState, default 0. With
     * autoplay pending it starts track 0 when the service is stopped, or paused on a different
     * playlist, and then clears the flag whether or not a track started.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio289621));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null)
            {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleItem);
            }
            
            if ((autoPlayPending == true) && (playlist != null) && (audioService != null))
            {
                boolean startTrack = false;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isStopped())
                    startTrack = true;
                else if ((audioService.isPaused()) && (!samePlaylist))
                    startTrack = true;
                
                if (startTrack)
                    playTrack(0);
                
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Reads REPEAT_MODE from the shared file with OFF as the default; a stored name that is not a
     * RepeatMode makes valueOf throw. The playlist, service and OFF chain below is used only when
     * no mode came from preferences.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        
        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        
        return mode;
    }
    
    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, and falls back to the playlist, the
     * service or SEQUENTIAL in that order only when no mode came from preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        
        return mode;
    }
    
    /**
     * Stores the first fully visible row (0 when none is fully visible) under listIndex, which
     * refreshList scrolls back to, plus the playback state and current index, in this activity's
     * private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True when a service reference exists and the activity's playlist matches the service's; it
     * says nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = (audioService != null);
        
        if (isPlaying)
        {
            if (playlist != null)
                isPlaying = (playlist.matches(audioService.getPlaylist()));
            else
                isPlaying = false;
        }
        
        return isPlaying;
    }
    
    /**
     * Before Android M the settings-write permission is granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        
        return canWrite;
    }

    /**
     * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            hasCellularPhone = false;

        return hasCellularPhone;
    }
    
    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists it
     * sets progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        progressWhenReady = false;
    }
    
    /**
     * Sets up the seek bar from the service. It is enabled only when the service holds this
     * activity's playlist; with a track loaded it takes the duration as its maximum, shows
     * position and total time, fills the title if no title view is cached, and starts the
     * once-a-second updater while playing. The change listener seeks only for user drags and only
     * while the playlist still matches, but updates the time text for any user drag. Otherwise the
     * bar is disabled.
     */
    private void initSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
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
                    
                    // A duration of -1 shows 0:00 as total time.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar){}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar){}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
    }
    
    /**
     * Places the activity's playlist in the manager's static slot, then sends SAVE with the JSON
     * file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.action.SAVE", null, this, Audio289621_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289621_playlist.json");
        Audio289621_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back; groups 1 to 3 also become the permission request codes.
     * The ringtone entry is added only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Audio289621_activity_title);
        return activityTitle;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";
        return activityType;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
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
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request code 50 comes back from the system settings-write screen. The result code is not
     * used: the permission is checked again, and if granted the stored sound request continues to
     * the storage check; if not, it is dropped. Every result is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1))
                    checkSaveStoragePermission(permissionRequestCode, pendingItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles the player controls. Play gives the service the playlist and starts at the
     * activity's current index (0 without a playlist); pause and stop forward service actions.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the activity's selection and redraw the list. Shuffle toggles and repeat cycles through its
     * three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play request carries the activity's selected row, so a track picked with
                    // prev or next while another list played starts here.
                    int currentIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", currentIndex);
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
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on another playlist, only the local selection moves and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // The mode is read from preferences, which setShuffleMode writes, so toggling
                // works with no playlist or service.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                
                // Cycle order: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
    
    /**
     * The item id is the row position set when the menu was built; NO_POSITION goes to the
     * superclass. The group id picks the action, and any group not listed also goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isItemHandled = false;
        int itemIndex = item.getItemId();
        
        if (itemIndex == RecyclerView.NO_POSITION)
            isItemHandled = super.onContextItemSelected(item);
        else
        {
            int groupId = item.getGroupId();
            isItemHandled = true;
            
            switch (groupId)
            {
                // Info: remembers the item and shows the progress dialog; onPrepareDialog for id 3
                // then starts the fetch.
                case 6:
                    AudioItem selectedItem = null;
                    
                    if (playlist != null)
                        selectedItem = playlist.getItem(itemIndex);
                    
                    if (selectedItem != null)
                    {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                    break;
                    
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                // Pause only acts when the row is the current track of the playlist the service
                // holds.
                case 16:
                    boolean pause = false;
                    
                    if ((audioService != null) && (playlist != null))
                        pause = ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)));
                    
                    if (pause)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                // Stop uses the same test as pause: the service's playlist must match and the row
                // must be its current track.
                case 17:
                    boolean stop = false;
                    
                    if ((audioService != null) && (playlist != null))
                        stop = ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)));
                    
                    if (stop)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                // Reset: for the current track of the service's playlist it seeks to 0 and clears
                // the cached progress; for any other row it only clears the cached progress, and
                // only when the cache service is bound. The list is redrawn when something was
                // reset.
                case 18:
                    boolean reset = false;
                    
                    if ((audioService != null) && (playlist != null))
                    {
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            
                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            reset = true;
                        }
                    }
                    
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                    
                // Share: uses describeItem's text, or "listening to" with the app name when that
                // text is empty, and offers it as plain text to any app that accepts ACTION_SEND.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            
                            if (shareItem != null)
                            {
                                String shareText = describeItem(shareItem);
                                
                                if (shareText.length() == 0)
                                {
                                    String themeName = AppNameHelper.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, themeName);
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    
                // Sound actions check the settings-write permission first and the storage
                // permission second; both paths end in setAsSound with the same code and row.
                case 1:
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings())
                            checkSaveStoragePermission(1, itemIndex);
                        else
                            checkWriteSettingsPermission(1, itemIndex);
                    break;
                    
                case 2:
                    if (notificationMenuEnabled)
                        if (canWriteSettings())
                            checkSaveStoragePermission(2, itemIndex);
                        else
                            checkWriteSettingsPermission(2, itemIndex);
                    break;
                    
                case 3:
                    if (alarmMenuEnabled)
                        if (canWriteSettings())
                            checkSaveStoragePermission(3, itemIndex);
                        else
                            checkWriteSettingsPermission(3, itemIndex);
                    break;
                    
                // Download with autoplay: only downloadable, non-live items; the bound cache
                // service is called directly, otherwise a DOWNLOAD intent is sent to
                // AudioCacheService. The third argument of the direct call and the AUTOPLAY extra
                // carry the same value.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem itemToDownload = playlist.getItem(itemIndex);
                        
                        if ((itemToDownload != null) && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(itemToDownload.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                    
                // Download without autoplay, with the same item checks and the same
                // bound-or-intent choice as group 11.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem itemToDownload = playlist.getItem(itemIndex);
                        
                        if ((itemToDownload != null) && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(itemToDownload.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                // Cancelling a download needs the bound cache service; with no binding the request
                // is dropped.
                case 13:
                    
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem itemToDownload = playlist.getItem(itemIndex);
                        
                        if (itemToDownload != null)
                            cacheService.cancelDownload(itemToDownload.uri);
                    }
                    
                    break;
                    
                // Delete of a cached item goes to the bound cache service, or as a DELETE intent
                // when it is not bound.
                case 19:
                    
                    if (playlist != null)
                    {
                        AudioItem itemToDelete = playlist.getItem(itemIndex);
                        
                        if (itemToDelete != null)
                            if (cacheService != null)
                                cacheService.deleteItem(itemToDelete.uri);
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            }
                    }
                    
                    break;
                    
                default:
                    isItemHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        
        return isItemHandled;
    }
    
    /**
     * Builds the screen: inflates the player controls, wires buttons and the list, and restores
     * saved dialog and title state. If the playlist manager is idle, an expandable playlist is
     * loaded through the manager and any other playlist is built from resource arrays and shown at
     * once. If the manager is busy, only the flags are set and the spinner resumes during an
     * expansion. Finally it sets the volume stream, attaches ads, records the display rotation and
     * applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio289621_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated controls keep the id from their
            // own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
            musicControlStub.setInflatedId(-1);
            
            if (musicControlStub.inflate() == null)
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
        
        ImageButton pressedButton = (ImageButton) findViewById(R.id.prev);
        
        if (pressedButton != null)
            pressedButton.setOnClickListener(this);
        
        pressedButton = (ImageButton) findViewById(R.id.next);
        
        if (pressedButton != null)
            pressedButton.setOnClickListener(this);
        
        pressedButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (pressedButton != null)
            pressedButton.setOnClickListener(this);
        
        pressedButton = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (pressedButton != null)
            pressedButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The -1 value is the not-yet-chosen marker, so a value already set is kept.
        if (appNameResId == (-1))
            appNameResId = AppNameHelper.getAppNameResId(this);
        
        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;
        
        // Keys here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open dialog both count, so the playlist reload below can
            // be told to accept no cached age.
            trackInfoPending = (pendingTrackInfoItem != null) || showingTrackInfo;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Autoplay is off on each creation, so a restored or new activity does not start a track
        // by itself.
        autoPlayPending = false;
        
        if (!Audio289621_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio289621_track_types, R.array.Audio289621_track_files);
            
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is being restored,
                // 0 is passed instead.
                long maxAgeMillisecs = ((!showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A playlist that needs no expansion is built here from the four resource arrays
                // and shown without any round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289621/playlist_772900_703316_289621";
                expander = expander.withResources(this, R.array.Audio289621_track_files, R.array.Audio289621_track_titles, R.array.Audio289621_track_descriptions, R.array.Audio289621_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh launch the flags are computed here; after recreation they come from the
            // bundle read above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio289621_track_types, R.array.Audio289621_track_files);
                needRefresh = playlistExpandable;
            }
            
            // Resumes the spinner while an expansion is running; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING stops it.
            if (Audio289621_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }
    
    /**
     * Managed dialogs: id 2 is the track info dialog, whose OK and cancel both clear
     * showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel stops the fetch.
     * Each is built once per id until removeDialog, and onPrepareDialog runs before each showing
     * to fill it or start the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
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
                }).create();
                break;
                
            case 3:
                
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // With no running task the progress dialog is simply dismissed and the pending
                    // item stays set.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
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
     * Builds the options menu: share is either shown as an action with its icon or removed, and
     * refresh is kept only when needRefresh, with a spinner requested earlier started now. The
     * superclass overload receives the inflater and menu with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareOptionEnabled)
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
            menu.removeItem(R.id.share);
        
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Cancels any info fetch, drops the pending item and the service reference, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        audioService = null;
        
        if (blinkTimer != null)
            blinkTimer.stop();
    }
    
    /**
     * Repeat choices need a playlist, else they go to the superclass. Share prefers the service's
     * now-playing text plus a remote URI, then the activity's selected row, then the app name.
     * Stop forwards to the service, refresh saves the list position and starts an expansion, and
     * go-to-current shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isItemHandled = true;
        int itemId = item.getItemId();
        
        if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isItemHandled = true;
            }
            else
                isItemHandled = false;
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isItemHandled = true;
            }
            else
                isItemHandled = false;
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isItemHandled = true;
            }
            else
                isItemHandled = false;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isItemHandled = false;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isItemHandled = false;
        }
        else if (itemId == R.id.share)
        {
            String shareText = "";
            
            // A track loaded in the service takes precedence over the activity's selected row.
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                
                // The no-track placeholder is not worth sharing, so it leaves the text empty.
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                    shareText = getString(R.string.listening_to, nowPlaying);
                
                AudioItem currentItem = audioService.getCurrentItem();
                
                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    
                    shareText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = describeItem(currentItem);
            }
            
            if (shareText.length() == 0)
            {
                String themeName = AppNameHelper.getAppName(this, appNameResId);
                shareText = getString(R.string.listening_to, themeName);
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            
            isItemHandled = true;
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            isItemHandled = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isItemHandled = true;
        }
        else
            isItemHandled = false;
        
        return isItemHandled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the list position and current track each time the activity leaves the foreground, and
     * clears the retained flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainedForConfigChange = false;
    }
    
    /**
     * For dialog 2 it fills the title (or a no-title text) and shows each heading, divider and
     * text trio for artist, album, year, stream status and description only when that value is
     * non-empty. For dialog 3 it starts the fetch for pendingTrackInfoItem: live streams use
     * MetadataTask, assets AssetInfoTask on a descriptor, other items FileInfoTask on the URI.
     * With no pending item an error notifier is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (titleView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        // Posted so the scroll runs after the new text is laid out; before that
                        // the content is not yet tall enough to reach the saved offset.
                        if (scrollView != null)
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
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
            if (pendingTrackInfoItem != null)
            {
                AudioItem trackInfoItem = pendingTrackInfoItem;
                
                if (trackInfoItem.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the network and shows the dialog with empty
                    // metadata.
                    if (isNewBadHtml(trackInfoItem.uri))
                    {
                        pendingTrackInfoItem = trackInfoItem;
                        AudioTrackLoadCallback metadataCallback = new AudioTrackLoadCallback(this, trackInfoItem);
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackInfoItem.uri);
                    }
                    else
                        showTrackInfo(trackInfoItem, TrackMetadata.empty());
                }
                else
                {
                    pendingTrackInfoItem = trackInfoItem;
                    TrackInfoLoadedCallback trackInfoCallback = new TrackInfoLoadedCallback(this, trackInfoItem);
                    
                    if (trackInfoItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        
                        try
                        {
                            String assetPath = trackInfoItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                                assetPath = (assetFolder + "/" + assetPath);
                            
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(fileDescriptor);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (handler != null)
                            {
                                TrackInfoDefaultsTask defaultsTask = new TrackInfoDefaultsTask(this, trackInfoItem);
                                handler.post(defaultsTask);
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(trackInfoItem.uri);
                    }
                }
            }
            else if (handler != null)
                handler.post(new TrackInfoErrorNotifier(this));
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences,
     * each time the menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                        
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem subMenuItem = subMenu.findItem(itemId);
                
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 match those passed by checkSaveStoragePermission; an empty grantResults means
     * the request was cancelled. The pending request is cleared for every code, including ones
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                
                break;
                
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                
                break;
                
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    /**
     * On returning from the stopped state, an expandable playlist reacts to the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio289621_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillisecs = 1000 * 60 * 60 * 24; // 1 day in milliseconds
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the dialog state, title and menu flags under the keys onCreate reads back. The
     * dialog's scroll offset is measured only while dialog 2 is showing; otherwise the last stored
     * value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if ((showingTrackInfo) && (trackInfoView != null))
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Reads the default play mode, binds the audio service with the START action unless a bind is
     * already made or requested, binds the cache service, and registers the service, ringtone and
     * playlist receivers. onStop sets each receiver back to null, so each registers once per
     * start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        if ((!audioServiceBound) && (!serviceStartRequested))
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start without a check; onStop unbinds it on each stop, keeping the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        
        initSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters the receivers, clears cached views so the next start
     * finds them again, and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && (!Audio289621_PlaylistManager.isSaving(this)))
            savePlaylist();
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // do we still have anything bound to our service?
        if (audioServiceBound || serviceStartRequested)
        {
            unbindService(playerConnection);
            audioServiceBound = false;
            serviceStartRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * A background color of -1 means no swatch and leaves the controls bar as it was; the text
     * color is passed on, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {}
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Registered in onStart for the two result broadcasts of SetRingtoneService, success and
     * error.
     */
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
     * Reconciles cache records with files on disk and with the player, on a background thread; the
     * activity field must be set before execute because doInBackground reads through it. With a
     * service it clears download flags whose file cannot be confirmed, starts queued downloads
     * when allowed, stops PLAYING or STREAMING marks on non-current rows, and marks the current
     * row STREAMING, PLAYING or PAUSED. Without a service only the download flags are checked. The
     * loops test isCancelled on each row, so cancel(true) in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio289621 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Boolean doInBackground(Object[] nothings)
        {
            boolean needsUpdate = false;
            
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean ready = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioItem currentItem;
                
                if (activity.audioService != null)
                {
                    boolean equalsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's track.
                    currentItem = (equalsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                
                                // a downloaded item is reset unless its file can be confirmed
                                if (cacheItem.downloaded && !(ready && activity.hasCachedFile(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsUpdate = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    if ((!equalsCurrent) || (!isCurrent))
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                            }
                            
                            // The current row's mark follows the service: streaming or local
                            // playback while playing, PAUSED while paused, and no change
                            // otherwise.
                            if (equalsCurrent && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String uri = item.uri;
                            
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded && !(ready && activity.hasCachedFile(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(needsUpdate);
        }
        
        @Override
        protected final void onPostExecute(Boolean needsUpdate)
        {
            // The adapter is redrawn only when some record changed and the task was not cancelled.
            if (!isCancelled() && needsUpdate && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Ignores service broadcasts unless the service holds this activity's playlist. State changes
     * update the seek bar, buttons, blink timer and title, and then redraw the list so rows show
     * the new state; position, now-playing and error broadcasts update the bar, time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // The state arrives as an enum name; a name that is not a PlaybackState makes
                    // valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    
                    switch (playbackState)
                    {
                        case Playing:
                            // Reinitialising the seek bar restarts the once-a-second updater for
                            // the new playback.
                            initSeekBar();
                            updatePlayPauseButtons(true);
                            
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                            
                        case Paused:
                            updatePlayPauseButtons(false);
                            
                            if (blinkTimer != null)
                                blinkTimer.start();
                            
                            break;
                            
                        case Stopped:
                            
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            // Example: title "Song" is cleared to "" on stop, while the no-track
                            // placeholder is left as it is.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            
                            break;
                            
                        case Preparing:
                            
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            
                            updatePlayPauseButtons(true);
                            
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            
                            setCurrentTimeText("0:00");
                            break;
                            
                        default:
                            break;
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    
                    if ((text == null) || (text.length() == 0))
                        text = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        String defaultTrackTitle = getString(R.string.no_track);
                        
                        if ((statusText != null) && (!statusText.equals(defaultTrackTitle)))
                            text = "";
                    }
                    
                    setTrackTitle(text);
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(action))
                {
                    String text = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    
                    if (text != null)
                        setTrackTitle(text);
                }
            }
        }
    }
    
    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync it with the service, refresh the list and indicators, and hand it to the
     * service if the service had no list or matched the old one; LOADED also saves it back and
     * sets up the seek bar and blink timer. NOT_LOADED starts an expansion, and ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old activity list.
                boolean sameAsActivePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.matches(playlist)))
                        sameAsActivePlaylist = true;
                }

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289621_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist, now carrying the saved modes, is written back to the
                    // JSON file.
                    savePlaylist();

                    if ((sameAsActivePlaylist) && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    initSeekBar();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }

                }
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAsActivePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.matches(playlist)))
                        sameAsActivePlaylist = true;
                }

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio289621_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if ((sameAsActivePlaylist) && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cymelia.gsdcysdvcytccft.Audio289621.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                
                if (message != null)
                {
                    // The status arrives as an enum name; a name that is not a PlaylistStatus
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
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
}
