/*
 * Runs one audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for download state, and asks Audio289649_PlaylistManager to load, expand or save the playlist.
 * Three broadcast receivers keep the seek bar, time labels, play/pause buttons and list rows in
 * step with the service. A playlist arrives through PLAYLIST_LOADED or PLAYLIST_EXPANDED into the
 * playlist field, then goes to the RecyclerView adapter and, when the service holds a matching
 * playlist, to the service as well. Services are bound and receivers registered in onStart and
 * released in onStop, so service fields can be null outside that window or before the connections
 * report back. Ringtone, notification and alarm actions pass through a write-settings step and a
 * storage-permission step, keeping their request in pendingRequestCode and pendingRequestResult
 * until a callback finishes or clears it.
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. Taps on controls therefore land in onClick, row taps in onItemClick, and
 * long presses in onCreateItemContextMenu followed by onContextItemSelected, all on this instance.
 */
public class Audio289649 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is the only
     * method here that consults it.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Yields the string "audio_event" built from the lowercased prefix.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /* Track info dialog. */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it and onPrepareDialog reapplies it, so a recreated dialog reopens at the same place;
     * showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Title line of the info dialog. For a live stream whose metadata carries a song title it is
     * the item title, two line separators and the song title; otherwise just the item title.
     */
    String trackInfoTitle;
    /**
     * Album, artist and year come from the TrackInfo tags of a file or asset and stay blank for
     * streams; each blank value hides its heading, rule and text rows in onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status built by showTrackInfo from stream metadata (online state, listeners,
     * bitrate). It is empty for files and for streams without metadata, which hides that section
     * of the dialog.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's own description field, not from any fetched data, so it is the same
     * whether or not a fetch succeeds.
     */
    String trackInfoDescription;

    /* Status: the current status text.  This can be the track title or any other status message. */
    private String statusText;

    /* The current audio service player type. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only when onToolbarSwatchReady receives a value other than -1; it paints the music
     * controls background.
     */
    private int swatchColor;
    /**
     * -1 means not resolved yet. onCreate() fills it from AppNameHelper.
     */
    int appNameResId = -1;
    /**
     * Tint for play, pause, prev, next and the title and time labels, and the active tint of the
     * shuffle and repeat indicators. applyToolbarColors replaces this starting value when a swatch
     * colour is given or the toolbar theme attribute resolves.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Inactive tint for the shuffle and repeat indicators, derived from toolbarColor through the
     * toolbar theme's inactive colour. SEQUENTIAL shuffle and OFF repeat use it, so the user can
     * tell the modes apart.
     */
    private int iconTint = 0xDFFFFFFF;

    /* Task that gets track info. */
    TrackInfoTask infoTask;

    /* Last URL that had no usable metadata. */
    volatile String lastBadHtml;

    /* Can the playlist be expanded from the string arrays in resources? */
    private boolean playlistExpandable;

    /* Pending start of the first track once the playlist and the service are ready. */
    private boolean pendingScrollToStart;

    /* Handler. */
    private final Handler handler = new Handler();

    /* Playlist adapter view. */
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout. savePreferences reads the first fully visible position from it, and
     * refreshAdapter scrolls back to that saved position.
     */
    protected LinearLayoutManager layoutManager;

    /* Refresh action bar item. */
    private MenuItem refreshItem;

    /* Do we need to show the refresh progress when the refresh item becomes available? */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
     * entirely.
     */
    private boolean needRefreshAction;

    /* Track whether track info is being shown and which item it is being fetched for. */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, a cancelled progress dialog, an asset read error or onDestroy.
     * onSaveInstanceState parcels it so the fetch can start again after recreation.
     */
    AudioItem pendingItem;

    /* Save the pending permission request based on request code. */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item the pending sound action applies to, -1 when none. Both pending
     * fields are reset together whenever the permission flow ends, whether granted, denied or
     * cancelled.
     */
    private int pendingRequestResult = -1;

    /* Display rotation when the activity was created. */
    private int rotation = -1;

    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * stop a receiver from being registered twice, and onStop nulls each after unregistering it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Task that syncs the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * null check.
         */
        Audio289649 activity;

        @Override
        protected final void onPostExecute(Object booleanObj)
        {
            // Unboxes the Boolean from doInBackground. The redraw is skipped when the task was
            // cancelled, nothing changed or the list view is gone.
            boolean changed = ((Boolean)booleanObj).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    // A full rebind is used because the task does not record which rows changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Manage the cache on a background thread.
         * @param params Object array of parameters (currently ignored)
         * @return Boolean object whether we made any changes
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Until both the playlist and the bound cache service exist, the pass does nothing and
            // reports false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Two NetworkState flags are read once per pass: wifi decides whether a downloaded
                // flag can be kept, and queueAllowed decides whether QUEUED entries are started
                // again.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean queueAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The service's current item counts only when the service plays this playlist.
                    // Otherwise the comparison item is AudioItem.empty(), so isServiceCurrentItem
                    // is false for real rows and play states get reset.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem serviceCurrentItem = isSamePlaylist?
                        activity.audioService.getCurrentItem():
                        AudioItem.empty();

                    /* Process the whole playlist. */
                    int i;
                    int playlistSize = activity.playlist.size();
                    // isCancelled is rechecked on every step so the cancel(true) from onStop ends
                    // a long pass early instead of touching a half-torn-down activity.
                    for (i = 0; i < playlistSize && !isCancelled(); i ++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isServiceCurrentItem = item.isSameAs(serviceCurrentItem);

                            if (activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                /* An item marked as downloaded whose file is missing is not downloaded. */
                                if (cacheItem.downloaded)
                                {
                                    // deletedItem is true only when caching is allowed, the URI is
                                    // non-empty and the cached file exists. Any other case clears
                                    // the downloaded flag; for example, with wifi false the flag
                                    // is cleared even if the file is on disk.
                                    boolean deletedItem = (wifi && activity.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getFilePath(itemUri)).exists());
                                    if (!deletedItem)
                                    {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }

                                /* Start queued downloads again when queueing is allowed. */
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries go back to download only when the item is
                                // downloadable and not a live stream; the two false arguments
                                // match the plain download of context-menu group 12.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row left in PLAYING or STREAMING that the service is not
                                    // actually on, for instance after the service moved to another
                                    // playlist, is reset to STOPPED.
                                    if (!isSamePlaylist || !isServiceCurrentItem)
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING according to
                            // the streaming flag, or PAUSED; a stopped service leaves its status
                            // as it was. Each of these writes marks the pass as changed even if
                            // the status was already the same.
                            if (isSamePlaylist && isServiceCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    /* Process the whole playlist. */
                    int i;
                    // Without a bound audio service only the missing-file check runs; play states
                    // in the cache are left untouched because there is nothing to compare them
                    // with.
                    int playlistSize = activity.playlist.size();
                    for (i = 0; i < playlistSize && !isCancelled(); i ++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                /* An item marked as downloaded whose file is missing is not downloaded. */
                                if (cacheItem.downloaded)
                                {
                                    boolean deletedItem = (wifi && activity.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getFilePath(itemUri)).exists());
                                    if (!deletedItem)
                                    {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // The flag is boxed into a Boolean because the raw AsyncTask signature passes Object;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

    }  // CacheSyncTask

    /**
     * Extract a readable string to describe the item.
     * @param item Audio item to describe
     * @return String to describe it
     */
    private String describeItem(
        AudioItem item)
    {
        // Builds the share text for one item. For example, title "Song", artist "A", no album,
        // year "1999" and a remote URI "u" give "Song (A, 1999) u", which is then wrapped in the
        // listening_to format.
        String s = "";

        if (item != null)
        {
            String itemTitle = item.title;
            // The parenthesised details and the URL suffix need a title; an item without one falls
            // back to its raw URI alone.
            if (itemTitle != null && itemTitle.length() > 0)
            {
                /* Show title in title string. */
                s = itemTitle;

                /* Append artist, album and year in parentheses. */
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Commas join only the parts that are present, so album "B" and year "2001"
                // without an artist give " (B, 2001)", and no parts at all add no parentheses.
                if (haveArtist || haveAlbum || haveYear)
                {
                    s += " (";
                    if (haveArtist)
                    {
                        s += artist;
                        if (haveAlbum)
                        {
                            s += ", " + album;
                        }
                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        s += album;
                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        s += year;
                    }
                    s += ")";
                }

                /* Show URL in title string if item has one. */
                if (item.isRemote())
                {
                    // Remote items get their URI appended after a space, so the receiving app can
                    // link to the stream or file.
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    /* Show URL in title string if there is no title. */
                    s = item.uri;
                }
            }
        }

        // The format is applied even when s is empty, so the returned text always carries the
        // listening_to wording around whatever was built.
        s = getString(R.string.listening_to, s);

        return s;

    }  // describeItem()

    /**
     * Apply action with permission.
     * This is called after permission should be granted.
     * @param requestCode Original request code
     * @param result Result from item context menu
     */
    private void applyWithPermission(
        int requestCode,
        int result)
    {
        // The pending pair is stored before anything else because the rationale dialog and
        // onRequestPermissionsResult read these fields later rather than the parameters.
        this.pendingRequestCode = requestCode;
        this.pendingRequestResult = result;

        /* Check if we have the permission to write to external storage. */
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Callers reach this only after write-settings access is confirmed; this step adds the
        // storage permission the ringtone service needs to place the file.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system reports that a rationale should be shown, a confirm dialog explains
            // first and the permission request starts only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                /* Show an explanation to the user asynchronously, then request the permission. */
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            // pendingRequestCode (1, 2 or 3) is reused as the permission request
                            // code, so onRequestPermissionsResult can map the answer back to a
                            // sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                /* Request permission.  See onRequestPermissionsResult() for what action is performed upon completion. */
                                ActivityCompat.requestPermissions(
                                        Audio289649.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            // Cancel, any other button or dismissing the dialog drops the pending
                            // action so a later callback does not replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestResult = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestResult = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }

            else
            {
                /* No explanation is necessary, just request the permission.
                 * See onRequestPermissionsResult() for what to do when the request completes.
                 */
                String permissions[] = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // requestCode here equals the pendingRequestCode just stored, so the callback's
                // switch finds the same value.
                ActivityCompat.requestPermissions(
                            this,
                            permissions,
                            requestCode
                    );
            }
        }
        else
        {
            // Permission has already been granted

            switch (requestCode)
            {
                // Request codes match the context-menu group ids: 1 ringtone, 2 notification, 3
                // alarm; result is the playlist index carried as the menu item id.
                case 1:

                    setAsSound(result, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:

                    setAsSound(result, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    setAsSound(result, RingtoneManager.TYPE_ALARM);

                    break;

                default:
                    break;
            }

            // Cleared after a direct apply so a later onActivityResult or permission callback
            // finds nothing pending.
            pendingRequestCode = -1;
            pendingRequestResult = -1;

        }

    }  // applyWithPermission()

    /**
     * Ask the Playlist Manager to load the playlist.
     * @param maxAgeMillis Playlist cache timeout in milliseconds.  This can be set to zero to ignore the cache.
     */
    private void requestPlaylistLoad(
        long maxAgeMillis)
    {
        // Asks the manager to read the named JSON file, accepting a cached copy up to maxAgeMillis
        // old. Callers pass 86400000 ms, which is one day, or 0 to skip the cache.
        // PlaylistManagerReceiver handles the outcome broadcasts.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.LOAD", null, this, Audio289649_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289649_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * Show track info of a track.
     * @param item Audio item
     * @param metadata Metadata for item
     */
    private void showTrackInfo(
        final AudioItem item,
        final TrackMetadata metadata, final TrackInfo info)
    {
        /* Post the result of the task to a dialog in the UI thread. */
        infoTask = null;
        // Clearing infoTask and pendingItem first means onSaveInstanceState no longer asks for a
        // refetch, and the progress dialog's cancel listener finds no task to cancel.
        pendingItem = null;
        if (handler != null)
        {
            // The callbacks that call this can come from background task completion, and dialogs
            // must be shown on the UI thread, so the work is posted to the handler.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is removed, not merely dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String description;
                    // Identity check against TrackMetadata.empty(), the value the file and asset
                    // paths and the known-bad-URL path pass in.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        // The platform line separator puts each metadata field on its own line in
                        // the dialog.
                        String dash = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                    dash + dash +
                                    metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate, each on its own line; the numeric fields are passed to the
                        // string formats unchanged.
                        description =
                            ((metadata.online != 0)?
                                getString(R.string.metadata_status_online):
                                getString(R.string.metadata_status_offline)) + dash +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + dash +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + dash +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + dash +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are the file's tags. A stream, or tags that could not
                    // be read, leave them blank, and onPrepareDialog hides those rows.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = description;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy these fields into the inflated
                    // view, so every field must be assigned before this call.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }

    }  // showTrackInfo()

    /**
     * Update shuffle indicator.
     * @param mode New shuffle mode
     */
    private void updateShuffleIndicator(
        Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current icon and tints it with toolbarColor to mark it active;
        // SEQUENTIAL and any other value reset the icon and use the inactive iconTint.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set playlist mode.
     * @param mode New shuffle mode
     * @param message Message to show when mode is set
     */
    private void setPlaylistMode(
        Playlist.ShuffleMode mode,
        String message)
    {
        if (this.playlist != null)
        {
            // The local playlist is reshuffled every time SHUFFLE is chosen, even if it was
            // already in shuffle mode.
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist activePlaylist = (audioService != null)?audioService.getPlaylist():null;
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the local
                // one or there is no local playlist. A service that shares the local order, such
                // as the same object just shuffled above, is not shuffled a second time.
                if ((this.playlist != null)? (!activePlaylist.hasSameOrder(this.playlist)):true)
                {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE by enum name in the shared AudioActivity file.
        // getPlaylistMode reads it back with valueOf, so a renamed ShuffleMode constant would make
        // stored values fail to parse.
        SharedPreferences preferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the mode is on disk before
                // the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update repeat indicator.
     * @param mode New repeat mode
     */
    private void updateRepeatIndicator(
        Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // OFF uses iconTint; ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the
            // plain repeat icon. Both active modes end up tinted with toolbarColor.
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(Audio289649.this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set repeat mode.
     * @param mode New repeat mode
     * @param message Message to show when mode is set
     */
    private void setRepeatMode(
        Playlist.RepeatMode mode,
        String message)
    {
        // The new mode is pushed to the service, the local playlist and preferences so all three
        // agree. A missing service or playlist only skips that target.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Key REPEAT_MODE holds the enum name that getRepeatMode parses with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Show a confirmation dialog.
     * @param message Message to prompt the user with
     * @param listener Click listener for the dialog buttons
     * @param cancelListener Cancel listener if the dialog is cancelled
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button id (BUTTON_POSITIVE
        // or BUTTON_NEGATIVE); back-press or outside-touch dismissal goes to cancelListener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Update controls visibility.
     * @param isPlaying Whether the audio service is currently playing
     *
     * We change the visibility of the Pause and Play imagebuttons depending on the audio playing state.
     */
    private void updateControlsVisibility (
        boolean isPlaying)
    {
        /* Determine whether the playing is currently in this playlist. */
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        /* Initialize the Play button. */
        if (playButton == null)
        {
            // Play and pause buttons are looked up lazily and cached. Exactly one is visible:
            // pause while this playlist is playing, play otherwise, including when the service is
            // playing some other playlist.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        /* Initialize the Pause button. */
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether the URL differs from the last one that had no usable metadata.
     * @param uri Metadata URL
     * @return True if the URL is worth checking for metadata
     */
    private boolean hasNewHtml(
        String uri)
    {
        /* First make sure we have a URL string. */
        if (uri != null)
        {
            // A null URI or the one recorded in lastBadHtml gives false. For example, after
            // onError with code -1 stores "u", hasNewHtml("u") is false and onPrepareDialog shows
            // empty metadata without a new fetch.
            if (!uri.equals(lastBadHtml))
            {
                return true;
            }
            else
            {
                /* We already checked this URL and it's a bad one. */
                return false;
            }
        }

        /* Without the URL we can't do anything, so return false. */
        return false;
    }

    /**
     * Request write settings permission then apply it.
     * @param requestCode Original request code
     * @param result Result from item context menu
     */
    private void requestWriteSettingsAndApply(
        final int requestCode,
        final int result)
    {
        // Stored first because the outcome arrives later in onActivityResult, which replays
        // applyWithPermission with these values.
        this.pendingRequestCode = requestCode;
        this.pendingRequestResult = result;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package
                        // write-settings access; request code 50 is the one onActivityResult
                        // checks.
                        String android_manage_write_settings = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(android_manage_write_settings);
                        intent.setData(Uri.parse("package:com.cymelia.gsdcysdvcytccft"));
                        startActivityForResult(intent, 50);
                        // See onActivityResult() for what to do when the task completes, and
                        // applyWithPermission() for the operation that requested this permission.
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestResult = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestResult = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Show short info toast.
     * @param message Message to pop up
     */
    private void showToast(
        String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created and reused with new text, so rapid messages replace each other
            // instead of queueing one after another.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply toolbar colors.
     * @param swatchColor Toolbar color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(
        int swatchColor)
    {
        // -1 means take the text colour of the toolbar theme. If that theme attribute does not
        // resolve, toolbarColor keeps its previous value.
        if (swatchColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(Audio289649.this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            this.toolbarColor = swatchColor;
        }

        /* Determine the proper icon tint. */
        this.iconTint = toolbarColor;
        // iconTint starts equal to toolbarColor and becomes the theme's inactive variant of it
        // when the toolbar theme resolves.
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
        }
        // Play, pause, prev, next and the three text labels take toolbarColor, while shuffle and
        // repeat take iconTint until their update methods apply the mode tint. Any view not
        // present in the layout is skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.track_title);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarColor);
        }
        currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        currentTime = (TextView)findViewById(R.id.time_total);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarColor);
        }
    }

    /**
     * Set audio item as a ringtone, alarm, notification tone, etc.
     * @param result Menu result ID (zero-based index)
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setAsSound(
            int result,
            int ringtoneType)
    {
        /* Check first that there's an external storage. */
        String external = Environment.getExternalStorageState();
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream,
        // telephony for ringtones. The first failure shows a long toast naming the problem and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(external))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An index outside the current playlist is treated like a missing item and gets
                // the could-not-get-item toast.
                if (playlist.isValidIndex(result))
                {
                    item = playlist.getItem(result);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        /* Show a message that it won't work for a stream type item. */
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        /* Make sure we have telephony on the device. */
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            /* Show a message that it won't work if no telephony. */
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            /* Use the ringtone and set it. */
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // sound type as extras; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR actions.
                            ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }

    }  // setAsSound()

    /**
     * Set the total time label.
     * @param timeString String to directly set
     */
    private void setTotalTime(
        String timeString)
    {
        // Cached lookup of the total-time label; a layout without that view makes this a no-op.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            /* Set the time. */
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Play a track at nth position.
     * @param n Zero-based track position
     */
    private void playTrackAt(
        int n)
    {
        if (playlist != null)
        {
            // The index is set on the playlist before the service receives it, so the service and
            // the list agree on the current row.
            playlist.setCurrentIndex(n);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; nothing plays when the adapter returns no item for n
        // or has not been created yet.
        AudioItem newAudioItem = (adapter != null)?(AudioItem)adapter.getItem(n):null;
        if (newAudioItem != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist with startIndex 0 and autoplay off; the play
                // intent then names the track explicitly through TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", n);
                startService(startIntent);
                // Clearing titleView makes the next updateSeekBar look it up again and reapply the
                // now-playing text.
                titleView = null;

                // An unbound service is bound again with the same intent, and serviceStarting
                // keeps onStart from binding a second time meanwhile. A bound service gets an
                // immediate seek bar refresh instead.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Set the current time label.
     * @param timeString String to directly set
     */
    private void setCurrentTime(
        String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            /* Set the time. */
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Get the sound type name based on the ringtone type.
     * @param ringtoneType Ringtone type to decode
     * @return Sound type name
     */
    private String getSoundTypeName(
        int ringtoneType)
    {
        String soundTypeName = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types that setAsSound uses are valid; any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;

    }  // getSoundTypeName()

    /**
     * Set the status text to show in place of the track title.
     * @param statusText Status text to show instead of the track title
     */
    private void setStatusText(
        String statusText)
    {
        /* First remember the status text to show later. */
        this.statusText = statusText;

        // The text is remembered even if no view exists, so onSaveInstanceState keeps it and the
        // Stopped and now-playing handlers can compare it with the no_track string.
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(statusText);
        }

    }  // setStatusText()

    /**
     * Expand the playlist.
     */
    private void expandPlaylist()
    {
        // Builds a playlist shell with the stored shuffle and repeat modes and this class name,
        // registers it as the manager's current playlist, then sends EXPAND. The manager is given
        // the four resource array ids, the JSON file name and SAVE_AFTER_EXPANDING.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio289649_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio289649/playlist_772900_703316_289649";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // Registered before the intent is sent, so the shell is in place when the manager handles
        // the EXPAND request.
        Audio289649_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio289649_track_files);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio289649_track_titles);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio289649_track_descriptions);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio289649_track_types);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289649_playlist.json");
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, which hideRefreshItem stops on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status or in onStop.
        showRefreshItem();

    }  // expandPlaylist()

    /**
     * Refresh the adapter view.
     *
     * Any code that modifies the playlist array or selective state will
     * need to call this.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity for its listener and context
            // arguments; later calls swap the playlist into the existing adapter so its listeners
            // stay in place.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio289649));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            /* Restore the saved list position. */
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            /* If we had a pending start then play the first track. */
            if (pendingScrollToStart && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
                pendingScrollToStart = false;
            }

        }

    }  // refreshAdapter()

    /**
     * Return current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; without a stored value the default OFF is used. The fallback chain below
            // runs only when getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Return current shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = this.getSharedPreferences("com.cymelia.gsdcysdvcytccft.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Same pattern as getRepeatMode: the stored PLAYLIST_MODE name wins, SEQUENTIAL is the
            // default, and the playlist, service and constant fallbacks apply only when no
            // preferences object is returned.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save preferences.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            /* Save the first fully visible list position. */
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // instance with an empty list, and that is stored as 0.
            if (currentTrack == -1)
            {
                currentTrack = 0;
            }

            // getPreferences uses this activity's private file, separate from the shared
            // AudioActivity file that holds the shuffle and repeat modes.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentTrack);
                    if (playlist != null)
                    {
                        // playerState and currentTrack are written alongside the list position; in
                        // this class refreshAdapter reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }  // savePreferences()

    /**
     * Get whether the audio service has this activity's playlist.
     * @return True if the audio service's playlist matches the current playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Checks only that the bound service holds a playlist matching this one; it is true while
        // paused or stopped as well, not just while audio is running.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Get whether this app can write settings or not.
     * @return True if this app can write settings
     */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) write-settings access is granted at install, so the check
        // always passes there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this):true;
    }

    /**
     * Get whether the device has telephony or not.
     * @return True if the device has telephony
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Show the refresh progress on the refresh action bar item.
     * (If the menu has not been inflated then set a flag to do just that later on.)
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            // Progress is shown by expanding the refresh item's action view; hideRefreshItem
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu is not inflated yet, so onCreateOptionsMenu checks this flag and calls back
            // here once the item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress on the refresh action bar item.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item so a deferred start request is cancelled as well.
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar, the time labels and the controls from the audio service.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop nulls seekBar. The bar is enabled only while the
        // bound service holds this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean currentPlaylist = isPlayingCurrentPlaylist();
            if (audioService != null && currentPlaylist)
            {
                seekBar.setEnabled(true);

                /* Set the progress. */
                if (audioService.hasTrack())
                {
                    // Max comes from the service duration and progress from its position; a
                    // position or duration of -1 shows as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    /* Set the title if there's no title view yet. */
                    if (titleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    /* Start the progress updater. */
                    if (audioService.isPlaying())
                    {
                        // Starts progressUpdater, which then reposts itself every 1000 ms while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replaced on every update. A user drag seeks the service only while it holds this
                // playlist, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {

                    }
                });

                // Reached only with a bound service holding this playlist, so its playing flag
                // decides between showing play and pause.
                updateControlsVisibility(audioService.isPlaying());
            }
            else
            {
                // Disabled so the thumb cannot be dragged while the service is unbound or playing
                // some other playlist.
                seekBar.setEnabled(false);
            }
        }

    }  // updateSeekBar()

    /**
     * Save playlist for the current activity.
     */
    private void savePlaylist()
    {
        // Hands this.playlist to the manager through setCurrentPlaylist before the SAVE intent,
        // using the same JSON file name that requestPlaylistLoad reads.
        Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.action.SAVE", null, this, Audio289649_PlaylistManager.class);
        intent.putExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.FILENAME", "Audio289649_playlist.json");
        Audio289649_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /* The activity's toast. */
    private Toast toast = null;

    /* Playlist info. */
    private Playlist playlist;

    /* Cache service and audio service. */
    private AudioCacheService cacheService;
    /**
     * Both service fields are filled from the binders' serviceRef in the connection callbacks.
     * audioService is nulled in onDestroy but kept on disconnect, so serviceBound is the field
     * that tracks the binding itself.
     */
    private AudioService audioService;

    /* Cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /* Service bound flag and starting flag. */
    private boolean cacheBound = false;
    /**
     * serviceStarting is set when bindService is called and stays set until onStop. Together with
     * serviceBound it keeps onStart and playTrackAt from binding twice and tells onStop whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /* Cache session. */
    private CacheLoader cacheLoader;

    /* Progress view. */
    private SeekBar seekBar;

    /* Time views and the buttons that let you play/pause. */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Preferences. */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Blinker timer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        // State to apply on the next tick; starting false makes the first tick hide the label.
        private boolean visible = false;

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (visible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });

    /**
     * AudioServiceReceiver.
     * (Broadcast receiver.)
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcast Receiver's callback method
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            /* Only proceed if the audio service has this activity's playlist. */
            if (isPlayingCurrentPlaylist())
            {
                if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    /* The playback state has changed, so update the controls. */
                    String stateString = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.STATE");
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Stopped resets the bar and time, shows play, stops blinking and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControlsVisibility(false);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            /* Clear the status text unless it shows "no track". */
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;

                        // Preparing shows pause right away and resets progress, so the previous
                        // track's position is not left showing while the next one loads.
                        case Preparing:
                            if (audioService != null)
                            {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updateControlsVisibility(true);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Playing rereads duration and position through updateSeekBar, which also
                        // restarts the once-per-second progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updateControlsVisibility(true);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts blinking the time label; the bar keeps its
                        // last position.
                        case Paused:
                            updateControlsVisibility(false);
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    /* Refresh the recycler view to account for the new playback state. */
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }

                else if ("com.cymelia.gsdcysdvcytccft.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    /*
                     * Here we update the seek bar.
                     */
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra gives position 0.
                        int position = intent.getIntExtra("com.cymelia.gsdcysdvcytccft.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                }

                else if ("com.cymelia.gsdcysdvcytccft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    String nowPlaying = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows no_track. A non-empty text that arrives while
                    // the service is stopped is blanked, unless the status already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = Audio289649.this.getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setStatusText(nowPlaying);

                }

                else if ("com.cymelia.gsdcysdvcytccft.broadcast.TRACK_CHANGED".equals(intentAction))
                {

                }

                else if ("com.cymelia.gsdcysdvcytccft.broadcast.ERROR".equals(intentAction))
                {
                    // The error text replaces the title, while the buttons and the seek bar keep
                    // their current state.
                    String message = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setStatusText(message);
                    }

                }

            }

        }  // onReceive()

    }  // class AudioServiceReceiver

    /**
     * Cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcast Receiver's callback method
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }  // AudioCacheServiceReceiver

    /**
     * SetRingtoneReceiver.
     * (Broadcast receiver.)
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Broadcast Receiver's callback method
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {

            }
            else if ("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR".equals(intentAction))
            {

            }

        }

    }  // class SetRingtoneReceiver

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track and playback state in sync.
     * @param newPlaylist Playlist that replaces the current one
     */
    private void syncServicePlaylist(
        Playlist newPlaylist)
    {
        // Needs both a bound service and a new playlist; without either nothing changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            // A service with no playlist skips the recovery steps and simply receives the new
            // playlist below.
            if (oldPlaylist != null)
            {
                Playlist.reset();

                // When the service already holds a playlist equal to this activity's, the current
                // index is left as it is and only the playback state is copied over.
                if (!oldPlaylist.equals(playlist))
                {
                    /* Only take over a playlist that matches the one the service has. */
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    /* Recover the current track in the new playlist. */
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched in the new playlist with indexOf, then
                    // by URI. Example: old index 4 is stale and the current item is found by URI
                    // at 2, so the new playlist's index becomes 2.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                /* Recover the playback state. */
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The handoff follows the pattern used throughout this class: setPlaylist, then
            // startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * PlaylistManagerReceiver.
     * (Broadcast receiver.)
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Broadcast Receiver's callback method
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Decided before the playlist field is replaced: the service counts as using this
                // playlist if it has none or holds one matching the old playlist.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                /*
                 * First make sure to retain the repeat and shuffle mode.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over its result through its static current playlist, not
                // through the broadcast intent.
                Playlist newPlaylist = Audio289649_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    /*
                     * Set the repeat and shuffle mode.
                     */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    /* This will either set up the recycler view or update it if the adapter is already created. */
                    refreshAdapter();

                    /* Update the repeat and shuffle indicators. */
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writing back at once stores the adopted playlist, with the modes and index
                    // just applied, in the JSON file.
                    savePlaylist();

                    // A second handoff based on the check made before the swap; a service that had
                    // no playlist or a matching one ends up holding the new playlist either way.
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After a reload while paused, the time label resumes blinking, since the
                    // receiver's Paused branch will not fire again.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }

                }

            }  // PLAYLIST_LOADED
            else if ("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                /* There is no saved playlist, so expand it from the resources. */
                expandPlaylist();

            }  // PLAYLIST_NOT_LOADED
            else if ("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // The same adoption steps as PLAYLIST_LOADED, without savePlaylist, because the
                // expand request already asked the manager to save, and without the seek bar
                // refresh.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                /*
                 * First make sure to retain the repeat and shuffle mode.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio289649_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    /*
                     * Set the repeat and shuffle mode.
                     */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    /* This will either set up the recycler view or update it if the adapter is already created. */
                    refreshAdapter();

                    /* Update the repeat and shuffle indicators. */
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                /* Stop the refresh progress. */
                hideRefreshItem();

            }  // PLAYLIST_EXPANDED
            else if ("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {

            }  // PLAYLIST_SAVED
            else if ("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // Only ERROR_EXPANDING has a visible effect: it stops the spinner started by
                // expandPlaylist, while other statuses are ignored. valueOf throws for a status
                // name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            /* Stop the refresh progress. */
                            hideRefreshItem();

                            break;

                        default:
                            break;
                    }
                }

            }  // ERROR

        }  // onReceive()

    }  // class PlaylistManagerReceiver

    /**
     * Audio service connection.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        /**
         * ServiceConnection callback when service is connected.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceInstance)
        {
            // Unwraps the service instance from the binder's serviceRef and marks the binding as
            // live.
            audioService = (AudioService)((ServiceBinder)serviceInstance).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            /* Give the service our playlist, or take over the service's matching one. */
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service adopts this playlist without playing. A service already on a
                // matching playlist wins instead, and the activity and adapter switch to the
                // service's object so both share one instance and its current index.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A start that was deferred until the service connected plays track 0 now.
                if (pendingScrollToStart)
                {
                    playTrackAt(0);
                    pendingScrollToStart = false;
                }
            }

            /* Update the shuffle and repeat indicators. */
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * ServiceConnection callback when service is disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }

    };  // playlistConnection

    /**
     * Cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * ServiceConnection callback when service is connected.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceInstance)
        {
            // Selects the cache file by name on each bind, so state lookups after connecting use
            // this activity's file.
            cacheService = (AudioCacheService)((ServiceBinder)serviceInstance).serviceRef.get();
            cacheBound = true;

            String cacheFileName = "Audio289649_cache.dat";
            cacheService.setCurrentCacheFile(cacheFileName);
        }

        /**
         * ServiceConnection callback when service is disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }

    };  // cacheConnection

    /*
     * A runnable to update the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service position. A value of -1 shows 0:00 and is passed to setProgress,
            // which clamps it to 0.
            int position = -1;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    /* If the audio is currently playing, then update again in a second. */
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Select an item.
     * @param position Item position
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }  // onTrackSelected()

    /**
     * Create the context menu for a list item.
     * @param menu Menu container
     * @param position Zero-based adapter list position of the item that is being tapped
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        /* Create the audio track-specific menu. */
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Each entry's item id is the list position and its group id names the action: 6 track
            // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches
            // on the group and uses the id as the playlist index.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item at a valid index still gets the sound and share entries under a
                // generic header, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, the same condition
            // setAsSound checks again.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }  // onCreateTrackContextMenu()

    /**
     * Get the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio289649_activity_title);
    }

    /**
     * Get the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Get parent class names array.
     */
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handle the result of the write settings request.
     * @param requestCode Request code
     * @param resultCode Result code
     * @param intent Result intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used by requestWriteSettingsAndApply. The decision comes from
        // canWriteSettings rather than resultCode.
        if (requestCode == 50)
        {
            /* Check whether we're able to write settings. */
            if (canWriteSettings())
            {
                /* Apply the pending action. */
                if (pendingRequestCode != -1 && pendingRequestResult != -1)
                {
                    applyWithPermission(pendingRequestCode, pendingRequestResult);
                }

            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestResult = -1;

            }

        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the player controls.
     * @param v View for the control that we clicked
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play hands the service this playlist and starts the current index, or 0 without
                // a playlist; with no bound service the tap does nothing.
                if (audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex():0);
                    // PLAYER_TYPE 0 is the same value onStart binds with.
                    startIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, Audio289649.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio289649.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Prev and next go to the service while it holds this playlist. Otherwise they
                // only move the local current index and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio289649.this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    /* Move to the previous position. */
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio289649.this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    /* Move to the next position. */
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                /* Toggle shuffle state. */
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                /* Toggle repeat state. */
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }

        }

    }  // onClick()

    /**
     * A context menu item was selected.
     * @param item Menu item selected
     * @return Whether the selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = false;
        int result = item.getItemId();
        // The item id carries the playlist index set by onCreateItemContextMenu; -1 skips local
        // handling and goes straight to super.
        if (result != -1)
        {
            AudioItem audioItem;

            switch (item.getGroupId())
            {
                // Group 6 remembers the item and shows dialog 3, whose onPrepareDialog starts the
                // background fetch; the result comes back through showTrackInfo as dialog 2.
                case 6:

                    /* Track info. */
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(result);
                        if (audioItem != null)
                        {

                            /* Show the "getting track info" dialog. */
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    success = true;
                    break;

                // Groups 1 to 3 share one flow: with write-settings access the storage permission
                // step runs at once; otherwise the settings screen is requested first and
                // onActivityResult continues. The group id doubles as the request code.
                case 1:

                    if (ringtoneEnabled)
                    {
                        /* Check whether we're able to write settings. */
                        if (canWriteSettings())
                        {
                            applyWithPermission(1, result);
                        }
                        else
                        {
                            requestWriteSettingsAndApply(1, result);
                        }
                    }
                    success = true;
                    break;

                case 2:

                    if (notificationEnabled)
                    {
                        /* Check whether we're able to write settings. */
                        if (canWriteSettings())
                        {
                            applyWithPermission(2, result);
                        }
                        else
                        {
                            requestWriteSettingsAndApply(2, result);
                        }
                    }
                    success = true;
                    break;

                case 3:

                    if (alarmEnabled)
                    {
                        /* Check whether we're able to write settings. */
                        if (canWriteSettings())
                        {
                            applyWithPermission(3, result);
                        }
                        else
                        {
                            requestWriteSettingsAndApply(3, result);
                        }
                    }
                    success = true;
                    break;

                case 4:

                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        /*
                         * Share this item with another app.
                         */
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(result);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                {
                                    /* Show that we're listening to the app. */
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                                }

                                // A plain-text ACTION_SEND hands the description to whichever app
                                // the user picks.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    success = true;
                    break;

                // Groups 11 and 12 download only downloadable, non-live items. The third download
                // argument is the autoplay choice, also sent as the AUTOPLAY extra when the cache
                // service is not bound and the request goes by intent.
                case 11:

                    /* Download and play. */
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(result);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    success = true;
                    break;

                case 12:

                    /* Download without playing. */
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(result);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;

                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case 13:

                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            audioItem = playlist.getItem(result);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    success = true;
                    break;

                // Deleting falls back to a DELETE intent when the cache service is not bound.
                case 19:

                    /* Delete the cached file. */
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(result);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;

                // Groups 14 and 15 both play the chosen index.
                case 14:

                    playTrackAt(result);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;

                case 15:

                    playTrackAt(result);
                    getEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;

                // Resetting the service's current track on this playlist also seeks the player to
                // 0. Any other track only clears its saved progress in the cache, which needs the
                // cache service.
                case 18:

                    /* Reset the item's progress. */
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(result))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(result), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(result), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    success = true;
                    break;

                // Pause and stop apply only when the chosen row is the service's current track on
                // this playlist; other rows are ignored but still reported as handled.
                case 16:

                    /* Pause the item. */
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(result))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, Audio289649.this, audioService.getClass());
                        startService(startIntent);
                    }
                    success = true;
                    break;

                case 17:

                    /* Stop the item. */
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(result))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio289649.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    success = true;
                    break;

            }

        }
        // Unknown groups, and the -1 id, fall through to the superclass.
        if (!success)
        {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Create what happens when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio289649_activity_title);

        /* Get views. */
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated once. setInflatedId(View.NO_ID) keeps the inflated
        // layout's own root id instead of the stub's id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control routes its clicks to onClick; views missing from the layout are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null)
        {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        /*
         * Create the recycler view.
         */
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // adapter updates need no full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once and kept; both share paths use it to name the app.
        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        /*
         * Restore any track info state.
         */
        boolean gettingOrShowingTrackInfo;
        // Restores dialog state, the status text and the menu flags. gettingOrShowingTrackInfo is
        // true when a fetch was in progress or the info dialog was open.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            /*
             * See if we're in the middle of still getting track info.
             */
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingOrShowingTrackInfo = (pendingItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied through setStatusText so the restored text reaches the title view.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else
        {
            gettingOrShowingTrackInfo = false;
        }

        // A fresh activity never auto-starts playback from here.
        this.pendingScrollToStart = false;
        // Three cases: the manager is idle and the playlist is expandable, so a load is requested;
        // the manager is idle and the playlist is not expandable, so it is built from resources
        // now; the manager is busy, so its broadcast is awaited.
        if (!Audio289649_PlaylistManager.isLoading(this))
        {
            /* If the playlist manager is not loading, check whether the playlist is expandable. */
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289649_track_types, R.array.Audio289649_track_files);

            if (this.playlistExpandable)
            {
                /* Request the playlist (saved or expanded) from the PlaylistManager. */
                needRefreshAction = true;
                // The cache age is 86400000 ms (one day), or 0 when track info was being shown or
                // fetched, so a recreated info dialog sees a freshly loaded playlist.
                requestPlaylistLoad(!showingTrackInfo && !gettingOrShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                /* Just load the local playlist. */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio289649/playlist_772900_703316_289649";
                expander = expander.withResources(this, R.array.Audio289649_track_files, R.array.Audio289649_track_titles, R.array.Audio289649_track_descriptions, R.array.Audio289649_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                this.refreshAdapter();
            }
        }

        else
        {
            /* The playlist manager is loading the playlist. */
            if (savedInstanceState == null)
            {
                // The flags are computed only on a cold start; after recreation they already came
                // from the saved bundle.
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio289649_track_types, R.array.Audio289649_track_files);
            }

            // If the busy manager is expanding, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio289649_PlaylistManager.isExpanding(this))
            {
                this.showRefreshItem();
            }

        }

        /* Force this activity to use the media volume by default. */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Load the ad into the content ad layout.
         */
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdLayout);

        /*
         * Remember the display rotation.
         */
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Kept at -1 when no display is returned.
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }

        /* Initialize the colors. */
        applyToolbarColors(-1);

    }  // onCreate()

    /**
     * Create the dialog for the specified id.
     *
     * @param id Identifier for a dialog that is to be shown
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 inflates a fresh track info view each time it is created and keeps it in
            // trackInfoView for onPrepareDialog and onSaveInstanceState.
            case 2:

                /* Track info dialog. */
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // OK and cancel both clear showingTrackInfo, so a later onCreate does not
                        // treat the dialog as still open.
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            /* Clear the flag that we're showing track info. */
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            /* Clear the flag that we're showing track info. */
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Dialog 3 is an indeterminate spinner. Cancelling it cancels the running info task,
            // forgets pendingItem and removes the dialog so its next use is rebuilt.
            case 3:

                /* "Getting track info" dialog. */
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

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
     * Create the menu options.
     *
     * @param menu Options menu
     * @return True if the menu is created without errors
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* Populate the menu. */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Configure the share item. */
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        /* Configure the refresh action. */
        if (this.needRefreshAction)
        {
            /* Start the progress if we're waiting for the playlist to load. */
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.showRefreshItem();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }  // onCreateOptionsMenu()

    /**
     * Destroy the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops blinking, cancels any info fetch and drops pendingItem and the service reference;
        // unbinding already happened in onStop.
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        /* Cancel the track info task if we're destroying this activity. */
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

    }  // onDestroy()

    /**
     * Handle an options menu item.
     *
     * @param item Menu item that was selected
     * @return True if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        int itemId = item.getItemId();
        boolean locallyHandled = false;
        switch (itemId)
        {
            case R.id.stop:

                // Stop is sent as an intent to the service's stop action; nothing happens without
                // a bound service.
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                locallyHandled = true;
                break;

            case R.id.share:

                String text = "";

                /*
                 * Show the title of what we're playing.
                 */
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    /* Show that we're listening to the app. */
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameResId));
                }

                /* Share this item with another app. */
                intent = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT, text);
                startActivity (intent);

                locallyHandled = true;
                break;

            // Shuffle menu choices leave locallyHandled false, so super also receives the item
            // after the mode is applied.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices need a playlist; without one the item goes to super unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    locallyHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    locallyHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    locallyHandled = true;
                }
                break;

            // Saves the list position first, then expands again from resources; the new playlist
            // replaces the current one when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                /* Save the current preferences. */
                savePreferences();

                /* Expand the playlist again. */
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                locallyHandled = true;
                break;

            case R.id.goto_current_track:
                // goto_current_track always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                locallyHandled = true;
                break;

        }

        /* Did we handle the result locally?  (If not then get the parent to handle the result.) */
        if (!locallyHandled)
        {
            locallyHandled = super.onOptionsItemSelected(item);
        }

        return locallyHandled;

    }  // onOptionsItemSelected()

    /**
     * onPause
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here captures the list position and current track before the activity can be
        // stopped or killed.
        this.savePreferences();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // system keeps state for a configuration change.
        configurationChanging = false;

    }  // onPause()

    /**
     * Prepare the track info dialogs.
     * @param id Dialog id
     * @param dialog Dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of artist, album, year, stream status and description shows its
        // heading, rule and text only when non-empty, and the title falls back to
        // track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // scrolling at once would clamp against the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            /* Restore the saved scroll position. */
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            /* Start getting the track info. */
            final AudioItem audioItem = this.pendingItem;
            // Dialog 3 starts the fetch chosen by item kind: live streams use MetadataTask unless
            // the URL is known bad, assets use AssetInfoTask on an opened file descriptor, and
            // anything else uses FileInfoTask on the URI. Each success path ends in showTrackInfo.
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    boolean hasNewHtml = hasNewHtml(audioItem.uri);
                    if (hasNewHtml)
                    {
                        this.pendingItem = audioItem;
                        MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener()
                        {
                            @Override
                            public final void onError(String html, int code)
                            {
                                // Codes -1 and -3 record the URL in lastBadHtml so it is not
                                // fetched again; other codes leave it eligible for a retry.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }

                            @Override
                            public final void onMetadataLoaded(TrackMetadata trackMetadata)
                            {
                                showTrackInfo(audioItem, trackMetadata, null);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(callback);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        // A known-bad URL skips the network and shows the dialog with empty
                        // metadata.
                        showTrackInfo(audioItem, TrackMetadata.empty(), null);
                    }
                }
                else
                {
                    this.pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty(), info);
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.infoTask = assetInfoTask;
                        try
                        {
                            String audioUri = audioItem.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            String assetFolderFile = null;
                            // Assets live under the playlist folder when one is set, so folder "f"
                            // and URI "a.mp3" open "f/a.mp3"; otherwise the URI itself is the
                            // asset path.
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetFolderFile = audioFolder + "/" + audioUri;
                            }
                            else
                            {
                                assetFolderFile = audioUri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFolderFile)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, TrackMetadata.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        this.infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }

            /* There is no item to get the info for. */
            else
            {
                // Posted, so the dialog is removed after the current showDialog call finishes,
                // followed by the could-not-get-item toast.
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            Toast.makeText(
                                Audio289649.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    });
                }
            }

        }

    }  // onPrepareDialog()

    /**
     * Get the menu options prepared.
     *
     * @param menu Options menu
     * @return Whether the menu should be shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleModeItem = shuffleMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // Repeat modes without a menu entry show as off.
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the callback for permissions response.
     * @param requestCode Request code
     * @param permissions Array of permissions
     * @param grantResults Array of grant results
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingRequestResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingRequestResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingRequestResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                /* Perform the super operation for all others. */
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        /* Clear the saved request code and result. */
        this.pendingRequestCode = -1;
        this.pendingRequestResult = -1;
    }

    /**
     * onRestart
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status triggers a fresh expansion
        // and a SAVED status a load with a one-day cache age, while other statuses leave the list
        // as is.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            /*
             * Check the playlist manager's status.
             */
            PlaylistStatus status = Audio289649_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }

    }  // onRestart()

    /**
     * Restore instance state.
     * @param savedInstanceState Instance state
     */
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        /* Set a flag to see that the activity is being recreated from configuration changes. */
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Flag that tells us that the configuration is changing.
     */
    private boolean configurationChanging;

    /**
     * Save the current state.
     *
     * @param outState Bundle to store the saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch runs, so after recreation onPrepareDialog can
        // fetch again for the same item if dialog 3 is shown.
        if (this.pendingItem != null)
        {
            /* If we're still getting track info, then we'll have to get it again. */
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the last stored value is kept in the field.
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
        // Menu and expandability flags are saved so onCreate can skip recomputing them while the
        // manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }  // onSaveInstanceState()

    /**
     * Start the activity.
     * onStart
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        /*
         * Get the default player type.
         */
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        /*
         * Bind with the audio service.
         */
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent bindIntent = new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        /*
         * Set up the broadcast receivers.
         */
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
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cymelia.gsdcysdvcytccft.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cymelia.gsdcysdvcytccft.Audio289649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        /*
         * Update the seek bar to show where the media is.
         */
        this.updateSeekBar();

    }  // onStart()

    /**
     * Stop the activity.
     * onStop
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        /* Save the playlist. */
        if (playlistExpandable && !Audio289649_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        /* Cancel the cache task if it is pending. */
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Unbind from the audio service. */
        if (serviceBound || serviceStarting)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        /* Unregister the broadcast receivers. */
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

        // Views cached by the lazy lookups are dropped; updateSeekBar and setStatusText look them
        // up again.
        this.titleView = null;
        this.seekBar = null;

        /* Stop the refresh progress. */
        hideRefreshItem();

    }  // onStop()

    /**
     * When the swatch is ready, we store the swatch and apply the toolbar colors.
     * @param swatchColor Swatch color, or -1 if there is none
     * @param toolbarColor Toolbar color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        // -1 means no swatch: the controls keep their background, but the toolbar colour is still
        // applied. A toolbarColor of -1 makes applyToolbarColors fall back to the theme.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * onUserLeaveHint
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set the content view for this activity.
     */
    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which supplies the recycler, the music_controls stub and the other
        // view ids this class looks up.
        this.setContentView(R.layout.audio_main);
    }

}  // class Audio289649
